package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the host engine's class: the page's web view that the engine hands to a module. It
 * shows no page; views put into it scroll with it.
 */
public class UZWebView extends FrameLayout {

    public UZWebView(Context context) {
        super(context);
    }
}
