/*
 * Gives the quick adapter's load-more footer its layout, and the ids of the three views inside it
 * that the adapter switches between: loading, failed and end of list.
 */
package com.obroro.piaoyang.common.quickadapter;

import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.obroro.piaoyang.R;

/**
 * The lists' last row while they load more.
 */
public class CustomLoadMoreView extends LoadMoreView {
    @Override
    public int getLayoutId() {
        return R.layout.layout_load_more;
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.load_more_loading;
    }

    @Override
    protected int getLoadFailViewId() {
        return R.id.load_more_fail;
    }

    @Override
    protected int getLoadEndViewId() {
        return R.id.load_more_end;
    }
}
