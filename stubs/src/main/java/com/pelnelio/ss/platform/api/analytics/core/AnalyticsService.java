// Stand-in for the host platform: the analytics service, which hands performance events to the registered uploaders.
package com.pelnelio.ss.platform.api.analytics.core;

import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.platform.api.rcp.core.analytics.route.BuiltInAnalyticsRoutes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each performance event is sent at once, as one packet {"studio":{"os":..,"java":..},"version":1,"events":[{"name":..,
 * "start":epoch ms,"duration_ms":..}]}, on the performance route to every uploader the host's registry lists, the
 * highest priority first.
 */
public final class AnalyticsService {

    /** The uploaders (IAnalyticsContentUpload) the host's registry lists; those not on the class path are left out. */
    public static final List<String> UPLOADERS =
            List.of("com.pelnelio.uc.cli.internal.analytics.uploader.SlcCliFileBasedPerformanceUploader");

    /** Version of the packet format */
    public static final int PACKET_VERSION = 1;

    private static List<IAnalyticsContentUpload> uploaders;

    private AnalyticsService() {
    }

    /** Sends the performance event of something that started at startMillis (epoch ms) and took durationMillis. */
    public static void performanceEvent(String name, long startMillis, long durationMillis) {
        JSONObject event = new JSONObject().put("name", name).put("start", startMillis).put("duration_ms", durationMillis);
        JSONObject studio = new JSONObject()
                .put("os", System.getProperty("os.name"))
                .put("java", System.getProperty("java.version"));
        String packet = new JSONObject()
                .put("studio", studio)
                .put("version", PACKET_VERSION)
                .put("events", new JSONArray().put(event))
                .toString();
        for (IAnalyticsContentUpload uploader : uploaders()) {
            try {
                uploader.sendContent(packet, BuiltInAnalyticsRoutes.performance());
            } catch (Exception e) {
                Log.warning("Analytics: an uploader failed: " + e, e);
            }
        }
    }

    private static synchronized List<IAnalyticsContentUpload> uploaders() {
        if (uploaders == null) {
            List<IAnalyticsContentUpload> found = new ArrayList<>();
            for (String name : UPLOADERS) {
                try {
                    found.add((IAnalyticsContentUpload) Class.forName(name).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    Log.info("Analytics: uploader " + name + " is not installed");
                }
            }
            found.sort(Comparator.comparingInt(IAnalyticsContentUpload::priority).reversed());
            uploaders = found;
        }
        return uploaders;
    }
}
