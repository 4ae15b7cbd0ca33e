/* Stand-in for the host plug-in platform's API, which cannot be had: only what this project calls. */
package org.zeroturnaround.jrebel.client.preferences;

import org.zeroturnaround.javarebel.preferences.Preferences;

/** Holds the one live preferences store. */
public class PreferencesWrapper {

    private static final PreferencesWrapper instance = new PreferencesWrapper();

    private final Preferences prefs = new Preferences();

    public static PreferencesWrapper getInstance() {
        return instance;
    }

    public Preferences getPrefs() {
        return prefs;
    }
}
