/*
 * Serves views that already exist as the pager's pages, so each page's key object is the view
 * itself. A view is added to the container when the pager asks for its position and removed when
 * the pager lets it go.
 */
package com.obroro.piaoyang.common.quickadapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages that are ready-made views.
 */
public class ViewPagerAdapter extends PagerAdapter {
    private List<View> list = new ArrayList<>();

    public void setList(List<View> list) {
        // Replaces the list rather than copying it; notifying makes the pager read getCount again.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = list.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
