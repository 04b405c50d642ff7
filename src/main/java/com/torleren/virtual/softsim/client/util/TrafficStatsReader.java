/*
 * Reads total mobile data bytes for one subscriber by reflection on the system network-stats
 * service. The constructor looks up the needed classes, service and methods once and stores the
 * service and method handles in static fields, shared by every instance. A network template per
 * IMSI is built and cached in the instance map. getMobileTrafficBytes2 forces an update, opens a
 * session, asks for the device summary under that template, reads the total and closes the
 * session. Failed lookups and calls are logged and leave the result at 0.
 */
package com.torleren.virtual.softsim.client.util;

import android.net.TrafficStats;
import android.util.Log;

import com.google.common.base.Optional;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class TrafficStatsReader {
    private static final String logTag = TrafficStatsReader.class.getSimpleName();

    /**
     * Caches templates per instance, keyed by IMSI; only non-null templates are stored, so a
     * failed build is retried on the next call.
     */
    private final Map<String, Object> templateCache = new HashMap<>();

    private Class networkStatsServiceClass;
    private Class networkStatsSessionClass;
    private Class networkTemplateClass;
    private Class networkStatsClass;

    /**
     * These fields are static, so each new instance overwrites them and all instances use the
     * latest values; statsSession and networkStats hold only the objects from the last read.
     */
    private static Object statsService;
    private static Object statsSession;
    private static Object networkStats;
    private static Method forceUpdateMethod;
    private static Method openSessionMethod;
    private static Method getSummaryMethod;
    private static Method closeSessionMethod;
    private static Method getTotalBytesMethod;

    public TrafficStatsReader() {
        try {
            networkStatsServiceClass = Class.forName("android.net.INetworkStatsService");
            networkStatsSessionClass = Class.forName("android.net.INetworkStatsSession");
            networkTemplateClass = Class.forName("android.net.NetworkTemplate");
            networkStatsClass = Class.forName("android.net.NetworkStats");
        } catch (ClassNotFoundException e) {
            // Without the classes there is nothing to reflect on, and every count stays 0.
            Log.e(logTag, "Reflect error", e);
            return;
        }

        //write all reflected function here
        try {
            // getStatsService is looked up on TrafficStats itself and made accessible before it is
            // called statically.
            Method getStatsService = TrafficStats.class.getDeclaredMethod("getStatsService");
            getStatsService.setAccessible(true);
            statsService = getStatsService.invoke(null);
            forceUpdateMethod = networkStatsServiceClass.getMethod("forceUpdate");
            openSessionMethod = networkStatsServiceClass.getMethod("openSession");
            getSummaryMethod = networkStatsSessionClass.getMethod(
                    "getDeviceSummaryForNetwork", networkTemplateClass, long.class, long.class);
            closeSessionMethod = networkStatsSessionClass.getMethod("close");
            getTotalBytesMethod = networkStatsClass.getMethod("getTotalBytes");
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
             // If a lookup here fails, the fields assigned before it stay set, and the rest stay
             // null or keep the values from an earlier instance.
             Log.e(logTag, "Reflect error because of not support");
        }

    }

    private Optional<Object> getTemplate2(String imsi) {
        Log.i(logTag, String.format("getTemplate(imsi: %s)", imsi));

        Object template = templateCache.get(imsi);
        if (template == null) {
            template = buildTemplate(imsi);

            if (template != null) {
                templateCache.put(imsi, template);
            }
        }

        return Optional.fromNullable(template);
    }

    private Object buildTemplate(String subscriberId) {
        Object template = null;
        // The template class is null when the constructor could not load the classes.
        if (networkTemplateClass == null) {
            return null;
        }

        try {
            template = networkTemplateClass
                    .getMethod("buildTemplateMobileAll", String.class)
                    .invoke(null, subscriberId);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            Log.e(logTag, "Reflect error with configureTemplate()");
        }

        return template;
    }

    public long getMobileTrafficBytes2(String imsi) {
        long bytes = 0L;

        Optional<Object> template = getTemplate2(imsi);
        if (template.isPresent()) {
            try {
                // The update runs before the session opens, so the summary is read after it.
                forceUpdateMethod.invoke(statsService);
                statsSession = openSessionMethod.invoke(statsService);

                // Asks for the whole range from 0 up to a fixed end bound under the template.
                networkStats = getSummaryMethod.invoke(
                        statsSession,
                        template.get(), 0L, 2145887953541L);

                Object object = getTotalBytesMethod.invoke(networkStats);
                // A result that is not a Long leaves bytes at 0.
                if (object != null && object instanceof Long) {
                    bytes = (long) object;
                }

                closeSessionMethod.invoke(statsSession);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.e(logTag, "Reflect error with getMobileTrafficBytes()");
            } catch (Exception e) {
                    Log.e(logTag, "System OS or hardware not support");
            }
        } else {
            Log.e(logTag, "Configure template failure");
        }

        return bytes;
    }
}
