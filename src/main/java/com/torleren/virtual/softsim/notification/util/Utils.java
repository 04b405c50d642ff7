package com.torleren.virtual.softsim.notification.util;

import android.util.Log;

import com.google.gson.Gson;
import com.torleren.virtual.softsim.notification.NotificationBootstrap;
import com.torleren.virtual.softsim.notification.model.PlanModel;

import java.lang.reflect.Method;
import java.util.List;

public class Utils {

    private static final ThreadLocal<Gson> gsonLocal = new GsonThreadLocal();

    /**
     * Each calling thread gets its own Gson instance, created on that thread's first call and never
     * shared.
     */
    public static Gson getGson() {
        return gsonLocal.get();
    }

    // Reads the MCC system property through the hidden SystemProperties API; "00" counts as no MCC.
    public static String readSystemMcc() {
        // Stays "" if reflection fails, so callers see a failure the same way as a missing MCC.
        String mcc = "";
        try {
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method getMethod = spClass.getDeclaredMethod("get", String.class, String.class);
            // The method is static, so the target passed to invoke is ignored; "" is returned when
            // the property is unset.
            Object object = getMethod.invoke(spClass, "persist.radio.vivo.mcc", "");
            if (!object.toString().equals("00")) {
                Log.d("Utils", "Current Mcc:" + object.toString());
                mcc = object.toString();
            } else {
                mcc = "";
            }
        } catch (Exception e) {
            Log.e("Utils", "Reflect exception", e);
        }

        return mcc;
    }

    /**
     * True only for a non-null plan whose MCC list holds an entry equal to currentMcc; a null
     * plan returns false without logging.
     */
    public static boolean isInServiceArea(PlanModel plan) {
        boolean isInServiceArea = false;
        if (plan != null) {
            Log.d("Utils", "current mcc:" + NotificationBootstrap.currentMcc);
            List<String> mcc = plan.getMcc();
            if (mcc != null && !mcc.isEmpty()) {
                for (String aMcc : mcc) {
                    // equals is called on currentMcc, so it must be non-null whenever the plan
                    // has MCCs.
                    if (NotificationBootstrap.currentMcc.equals(aMcc)) {
                        isInServiceArea = true;
                        Log.d("Utils", "在服务区");
                        break;
                    }
                }
            }

            if (!isInServiceArea) {
                Log.d("Utils", "不在服务区");
            }
        }

        return isInServiceArea;
    }
    
}
