/* Stand-in for the host plug-in platform's API, which cannot be had: only what this project calls. */
package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/** Called by the reporting side when it sends a message; send does the sending. */
public interface MessageInterceptor {
    void intercept(ReportMessage message, Runnable send);
}
