package com.uzmap.pkg.uzkit;

import android.content.Context;
import android.content.res.Resources;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the host engine's utility class.
 */
public class UZUtility {

    private static final String ASSET = "file:///android_asset/";

    /** The app, whose assets back file:///android_asset/ paths; the engine sets it. */
    public static Context appContext;

    public static int dipToPix(int dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density);
    }

    public static InputStream guessInputStream(String path) throws IOException {
        if (path.startsWith(ASSET)) {
            return appContext.getAssets().open(path.substring(ASSET.length()));
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return new FileInputStream(path);
    }
}
