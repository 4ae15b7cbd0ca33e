/* Stand-in for the host plug-in platform's API, which cannot be had: only what this project calls. */
package org.zeroturnaround.jrebel.client.logger;

public class ConsoleLog extends Log {

    private ConsoleLog(Class<?> cls) {
        super(cls);
    }

    public static ConsoleLog getInstance(Class<?> cls) {
        return new ConsoleLog(cls);
    }

    public void info(String message) {
        write("INFO", message);
    }
}
