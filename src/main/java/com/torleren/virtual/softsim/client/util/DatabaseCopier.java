/*
 * Copies an asset into a database file. copyDatabase starts a thread running a ConfigRunnable
 * built from this copier and its arguments, then joins it, so the caller blocks until that thread
 * ends. execute streams the asset in 4096-byte chunks and logs failures instead of throwing.
 */
package com.torleren.virtual.softsim.client.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a database packaged in the app's assets into a databases directory. The copy runs on its
 * own thread and is waited for, so it is complete before the caller's first query.
 */
public class DatabaseCopier {
    private static final String TAG = DatabaseCopier.class.getSimpleName();

    private final Context context;

    public DatabaseCopier(Context context) {
        this.context = context;
    }

    public void copyDatabase(String assetName, String dbName, String dbDirectory) {
        Thread thread = new Thread(new ConfigRunnable(this, assetName, dbName, dbDirectory));
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and is only logged; the copy thread keeps running.
            Log.e(TAG, "Interrupted while copying " + assetName, e);
        }
    }

    /**
     * An existing file of the same name is overwritten. Failures are logged.
     */
    void execute(String assetName, String dbName, String dbDirectory) {
        File dbFile = new File(dbDirectory, dbName);
        // Creates the target directory if it is missing. The result is ignored, so a failure shows
        // up only as an IOException when the file is opened.
        dbFile.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(dbFile);
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of stream, and each pass writes only the bytes actually read.
            // For example, a 10000-byte asset is written as 4096, 4096 and 1808 bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to copy " + assetName, e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to close " + assetName, e);
            }
        }
    }
}
