/*
 * Tests SyncCounter, which keeps a per-report sync count and a total, records each sync in the
 * shared preferences and restarts the per-report count from its messaging callback. The counter
 * and the preferences are process-wide singletons shared by all tests, so totals are checked
 * relative to a value read at the start of each test rather than against fixed numbers.
 */
package com.talnolio.jrebel.remoting.metrics;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class SyncCounterTest {

    private final SyncCounter counter = SyncCounter.getInstance();
    private final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();

    /** Sends a report as the reporting side does, so the per-report count starts at zero. */
    @Before
    public void report() {
        counter.getMessagingCallback().intercept(new ReportMessage(), () -> { });
    }

    @Test
    public void increaseSyncCountRaisesBothCountsAndRecordsTheSync() {
        int total = counter.getTotalSyncCount();
        long start = System.currentTimeMillis();
        counter.increaseSyncCount();
        counter.increaseSyncCount();
        Map<String, Object> props = counter.getProps();
        assertEquals(2, props.get("remote.sync-count"));
        assertEquals(total + 2, props.get("remote.sync-count-total"));
        assertEquals(total + 2, counter.getTotalSyncCount());
        // getLong falls back to 0 when the key is absent, so this only passes if increaseSyncCount
        // stored a time no earlier than the test's start.
        assertTrue(prefs.getLong("ide.remote.last-sync-time", 0) >= start);
        assertEquals("remote", prefs.get("startup-mode"));
    }

    @Test
    public void getPropsListsTheMetricsInOrderAndLeavesOutAMissingTime() {
        // Removed so the first getProps call below runs with no recorded sync time.
        prefs.remove("ide.remote.last-sync-time");
        // Comparing the key sets as lists checks order too, so getProps must return an
        // insertion-ordered map.
        assertEquals(Arrays.asList("remote.sync-count", "remote.sync-count-total"),
            Arrays.asList(counter.getProps().keySet().toArray()));
        counter.increaseSyncCount();
        Map<String, Object> props = counter.getProps();
        assertEquals(Arrays.asList("remote.sync-count", "remote.sync-count-total", "remote.last-sync-time"),
            Arrays.asList(props.keySet().toArray()));
        // The time is expected as text to the second, like 2024-01-31T12:00:00, with no zone or
        // milliseconds.
        assertTrue(((String) props.get("remote.last-sync-time")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void callbackAfterSendingResetsThePerReportCountOnly() {
        counter.increaseSyncCount();
        int total = counter.getTotalSyncCount();
        boolean[] sent = {false};
        counter.getMessagingCallback().intercept(new ReportMessage(), () -> sent[0] = true);
        // The callback must run the given send action itself, not just reset the count.
        assertTrue(sent[0]);
        assertEquals(0, counter.getProps().get("remote.sync-count"));
        counter.increaseSyncCount();
        assertEquals(1, counter.getProps().get("remote.sync-count"));
        // The per-report count starts again at 1 while the total keeps growing.
        assertEquals(total + 1, counter.getTotalSyncCount());
    }
}
