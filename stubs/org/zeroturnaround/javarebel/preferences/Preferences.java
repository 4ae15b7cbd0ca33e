/* Stand-in for the host plug-in platform's API, which cannot be had: only what this project calls. */
package org.zeroturnaround.javarebel.preferences;

import java.util.HashMap;
import java.util.Map;

/** An in-memory preferences store. */
public class Preferences {

    private final Map<String, String> values;

    public Preferences() {
        this(new HashMap<String, String>());
    }

    private Preferences(Map<String, String> values) {
        this.values = values;
    }

    public synchronized String get(String key) {
        return values.get(key);
    }

    public synchronized int getInt(String key, int def) {
        String value = get(key);
        return value == null ? def : Integer.parseInt(value);
    }

    public synchronized long getLong(String key, long def) {
        String value = get(key);
        return value == null ? def : Long.parseLong(value);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }

    /** An independent copy of the current values. */
    public synchronized Preferences snapshot() {
        return new Preferences(new HashMap<String, String>(values));
    }

    /** Applies all the transaction's puts at once. */
    public synchronized void run(PreferencesTransaction transaction) {
        values.putAll(transaction.puts);
    }
}
