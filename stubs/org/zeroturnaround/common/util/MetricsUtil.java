/* Stand-in for the host plug-in platform's API, which cannot be had: only what this project calls. */
package org.zeroturnaround.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MetricsUtil {

    /** The time as yyyy-MM-dd'T'HH:mm:ss in UTC. */
    public static String toMixPanelDateFormat(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
