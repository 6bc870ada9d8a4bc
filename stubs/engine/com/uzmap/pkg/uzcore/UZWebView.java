// Stand-in for the APICloud engine's web view, which no registry serves: it only holds the
// Activity that the page runs in, which becomes the module's context.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZWebView {
    private final Activity mActivity;

    public UZWebView(Activity activity) {
        mActivity = activity;
    }

    public Activity getContext() {
        return mActivity;
    }
}
