package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;

/**
 * Stand-in for the host engine's module base class. It has one window: views go over the whole
 * window, or into the web view when they are not fixed, so fixedOn (a frame's name) changes nothing.
 */
public class UZModule {

    protected Activity mContext;
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
        mContext = (Activity) webView.getContext();
        UZUtility.appContext = mContext.getApplicationContext();
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        insertViewToCurWindow(view, params, null, true);
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
        ViewGroup parent = fixed ? (ViewGroup) mContext.getWindow().getDecorView() : webView;
        parent.addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /** widget:// is the app's widget in its assets, fs:// the app's own file folder. */
    public String makeRealPath(String path) {
        if (path.startsWith("widget://")) {
            return "file:///android_asset/widget/" + path.substring("widget://".length());
        }
        if (path.startsWith("fs://")) {
            return new File(mContext.getFilesDir(), path.substring("fs://".length())).getAbsolutePath();
        }
        return path;
    }

    /** The engine calls this when the page goes. */
    protected void onClean() {
    }
}
