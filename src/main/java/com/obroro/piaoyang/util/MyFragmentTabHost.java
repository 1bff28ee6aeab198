package com.obroro.piaoyang.util;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The home screen's bottom tabs, each showing a fragment.
 */
public class MyFragmentTabHost extends FragmentTabHost {
    public MyFragmentTabHost(Context context) {
        super(context);
    }

    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
