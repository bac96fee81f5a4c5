/*
 * Adds nothing to LinearLayoutManager; its one constructor passes the context on, giving a
 * vertical list.
 */
package com.syvovik.mobile.launcher.util;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LinearLayoutManagerWrapper extends LinearLayoutManager {
    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }
}
