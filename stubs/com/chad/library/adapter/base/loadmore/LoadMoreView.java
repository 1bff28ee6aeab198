// Stand-in for BaseRecyclerViewAdapterHelper 2.x: see ../BaseViewHolder.java.
package com.chad.library.adapter.base.loadmore;

import android.view.View;

/**
 * The last row of a list that loads more: loading, failed (a tap tries again) or the end.
 */
public abstract class LoadMoreView {
    public static final int STATUS_DEFAULT = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_FAIL = 3;
    public static final int STATUS_END = 4;

    private int status = STATUS_DEFAULT;

    public int getLoadMoreStatus() {
        return status;
    }

    public void setLoadMoreStatus(int status) {
        this.status = status;
    }

    public void convert(View row) {
        row.findViewById(getLoadingViewId()).setVisibility(status == STATUS_LOADING || status == STATUS_DEFAULT ? View.VISIBLE : View.GONE);
        row.findViewById(getLoadFailViewId()).setVisibility(status == STATUS_FAIL ? View.VISIBLE : View.GONE);
        row.findViewById(getLoadEndViewId()).setVisibility(status == STATUS_END ? View.VISIBLE : View.GONE);
    }

    public abstract int getLayoutId();

    protected abstract int getLoadingViewId();

    protected abstract int getLoadFailViewId();

    protected abstract int getLoadEndViewId();
}
