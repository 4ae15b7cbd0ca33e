/* Stand-in for the host plug-in platform's API, which cannot be had: only what this project calls. */
package org.zeroturnaround.jrebel.client.logger;

/** Writes one line per call to stderr, filling the {} placeholders with the arguments in order. */
public class Log {

    private final String name;

    public Log(Class<?> cls) {
        name = cls.getSimpleName();
    }

    public void debug(String format, Object... args) {
        write("DEBUG", format, args);
    }

    public void error(String message, Throwable t) {
        write("ERROR", message + " - " + t);
    }

    public void trace(String message) {
        write("TRACE", message);
    }

    protected void write(String level, String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        System.err.println(level + " [" + name + "] " + sb.append(format.substring(from)));
    }
}
