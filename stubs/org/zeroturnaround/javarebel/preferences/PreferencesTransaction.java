/* Stand-in for the host plug-in platform's API, which cannot be had: only what this project calls. */
package org.zeroturnaround.javarebel.preferences;

import java.util.HashMap;
import java.util.Map;

/** Collects puts that Preferences.run applies together. */
public class PreferencesTransaction {

    final Map<String, String> puts = new HashMap<String, String>();

    public void putInt(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, String value) {
        puts.put(key, value);
    }
}
