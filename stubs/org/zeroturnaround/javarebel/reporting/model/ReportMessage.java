/* Stand-in for the host plug-in platform's API, which cannot be had: only what this project calls. */
package org.zeroturnaround.javarebel.reporting.model;

/** A report message that the reporting side sends. */
public class ReportMessage {
}
