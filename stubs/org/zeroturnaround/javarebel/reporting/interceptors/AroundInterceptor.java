/* Stand-in for the host plug-in platform's API, which cannot be had: only what this project calls. */
package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public abstract class AroundInterceptor implements MessageInterceptor {

    public void intercept(ReportMessage message, Runnable send) {
        send.run();
        afterSending(message);
    }

    protected void afterSending(ReportMessage message) {
    }
}
