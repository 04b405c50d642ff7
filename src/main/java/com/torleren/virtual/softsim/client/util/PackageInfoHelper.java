/*
 * Answers package questions through the package manager. It gives a SHA-1 hex digest of this app's
 * first signing certificate, computed once and cached, numeric uids for package names, and the
 * version code of a fixed bridge package. Lookups of packages that are not found are logged and
 * give an empty string or 0.
 */
package com.torleren.virtual.softsim.client.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PackageInfoHelper {
    private static final String logTag = PackageInfoHelper.class.getSimpleName();

    private final PackageManager packageManager;
    private final String packageName;
    private String cachedSignature;

    public PackageInfoHelper(Context context) {
        this.packageManager = context.getPackageManager();
        this.packageName = context.getPackageName();
    }

    private String computeSignature() {
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "Unable to find package info", e);
            // getSignature caches this empty string too, so a failed lookup is not retried for
            // this instance.
            return "";
        }

        if (packageInfo.signatures.length == 0) {
            Log.e(logTag, "Unable to find valid signature");
        }

        // The first signature's bytes are hashed into 40 lowercase hex characters.
        return com.google.common.hash.Hashing.sha1()
                .hashBytes(packageInfo.signatures[0].toByteArray())
                .toString();
    }

    public String getSignature() {
        if (cachedSignature == null) {
            cachedSignature = computeSignature();
        }
        return cachedSignature;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getUidsForPackages(List<String> packages) {
        List<String> result = new ArrayList<>();

        if (packages == null || packages.isEmpty()) {
            return result;
        }

        for (String aPackage : packages) {
            String uid = getUid(aPackage);
            // Packages that are missing or have empty names are dropped, so the result can be
            // shorter than the input and no longer lines up with it by index.
            if (!TextUtils.isEmpty(uid)) {
                result.add(uid);
            }
        }

        return result;
    }

    public String getUid(String packageName) {
        String uid = "";
        if (!TextUtils.isEmpty(packageName)) {
            try {
                ApplicationInfo applicationInfo = packageManager
                        .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                // The uid becomes decimal text, e.g. 10123 gives "10123".
                uid = String.valueOf(applicationInfo.uid);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(logTag, String.format("Unable to find package(%s) info", packageName));
            }
        }
        return uid;
    }

    public int getBridgeVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo bridgeInfo = packageManager
                    .getPackageInfo("com.android.vendors.bridge.softsim", 0);
            if (bridgeInfo == null) {
                Log.e(logTag, "getBridgeVersionCode: PackageInfo empty");
            } else {
                // A result of 0 means the package was not found or no info came back.
                versionCode = bridgeInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "getBridgeVersionCode: PM package not found", e);
        }
        return versionCode;
    }
}
