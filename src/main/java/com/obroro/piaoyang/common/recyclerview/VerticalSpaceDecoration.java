/*
 * Sets only the bottom offset of each row to space and leaves the other sides at zero, so rows are
 * space pixels apart and the last row also has that gap below it.
 */
package com.obroro.piaoyang.common.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A gap below each row of a list.
 */
public class VerticalSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public VerticalSpaceDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
    }
}
