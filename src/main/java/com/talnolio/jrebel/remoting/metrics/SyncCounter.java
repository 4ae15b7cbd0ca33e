/*
 * Counts remote synchronisations in the shared preferences store and turns the counts into report
 * metrics. Each sync calls increaseSyncCount, which raises both a per-report count and a running
 * total, records the sync time and sets "startup-mode" to "remote". getProps reads these values
 * into a metrics map. The callback from getMessagingCallback deletes the per-report count after a
 * report is sent, so that count restarts at zero for the next report while the total keeps
 * growing.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SyncCounter {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(SyncCounter.class);

    /**
     * Keys under which the values are stored in preferences; the metrics keys below are the names
     * used in the report map.
     */
    private static final String PREF_SYNC_COUNT_TOTAL = "ide.remote.sync-count-total";
    private static final String PREF_SYNC_COUNT = "ide.remote.sync-count";
    private static final String PREF_LAST_SYNC_TIME = "ide.remote.last-sync-time";

    private static final String METRICS_KEY_REMOTE_LAST_SYNC_TIME = "remote.last-sync-time";
    private static final String METRICS_KEY_REMOTE_SYNC_COUNT_TOTAL = "remote.sync-count-total";
    private static final String METRICS_KEY_REMOTE_SYNC_COUNT = "remote.sync-count";

    /**
     * Created eagerly when the class loads, so getInstance always returns this one object.
     */
    private static final SyncCounter instance = new SyncCounter();

    private SyncCounter() {
    }

    public static SyncCounter getInstance() {
        return instance;
    }

    /**
     * Prepares metrics data for a report.
     * @return Metrics data.
     */
    Map<String,Object> getProps() {
        // A LinkedHashMap keeps the entries in the order they are put: sync count, total, then
        // last sync time.
        Map<String,Object> result = new LinkedHashMap<String, Object>();
        Preferences prefs = prefs().snapshot();
        int sync = prefs.getInt(PREF_SYNC_COUNT, 0);
        result.put(METRICS_KEY_REMOTE_SYNC_COUNT, sync);
        int totalSync = prefs.getInt(PREF_SYNC_COUNT_TOTAL, 0);
        result.put(METRICS_KEY_REMOTE_SYNC_COUNT_TOTAL, totalSync);
        long lastSync = prefs.getLong(PREF_LAST_SYNC_TIME, 0);
        // A stored time of 0, which is also the default when no sync was ever recorded, leaves the
        // time out of the report instead of sending a zero date.
        if (lastSync > 0) {
            result.put(METRICS_KEY_REMOTE_LAST_SYNC_TIME,
                       MetricsUtil.toMixPanelDateFormat(lastSync));
        }
        return result;
    }

    /**
     * Returns a callback which is invoked after sending data to metrics server.
     * It resets the per-report sync count.
     */
    MessageInterceptor getMessagingCallback() {
        return new AroundInterceptor() {
            @Override
            protected void afterSending(ReportMessage message) {
                log.trace("SyncCounter callback");
                // Once the key is removed, getProps and increaseSyncCount read the default 0
                // again, so the next sync stores 1.
                prefs().remove(PREF_SYNC_COUNT);
            }
        };
    }

    /**
     * Increments the sync counters and records the time of the sync.
     */
    public void increaseSyncCount() {
        Preferences prefs = prefs().snapshot();
        // All writes are collected in the transaction and applied together by the run call below.
        PreferencesTransaction trans = new PreferencesTransaction();
        // A missing key reads as 0, so the first sync stores 1; a stored count of 4 becomes 5.
        int count = prefs.getInt(PREF_SYNC_COUNT, 0) + 1;
        trans.putInt(PREF_SYNC_COUNT, count);
        count = prefs.getInt(PREF_SYNC_COUNT_TOTAL, 0) + 1;
        trans.putInt(PREF_SYNC_COUNT_TOTAL, count);
        trans.putLong(PREF_LAST_SYNC_TIME, System.currentTimeMillis());
        trans.put("startup-mode", "remote");

        prefs().run(trans);
    }

    private Preferences prefs() {
        return PreferencesWrapper.getInstance().getPrefs();
    }

    /**
     * Reads the live preferences directly rather than a snapshot.
     */
    int getTotalSyncCount() {
        return prefs().getInt(PREF_SYNC_COUNT_TOTAL, 0);
    }
}
