/*
 * Extends the quick adapter's row holder with two chained setters. Each finds the ImageView by id
 * and hands it, with the URL, to ImageLoaderManager: one for small header photos and one for large
 * pictures.
 */
package com.obroro.piaoyang.common.quickadapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.piaoyang.util.ImageLoaderManager;

/**
 * A row that also loads pictures from URLs.
 */
public class BaseRvViewHolder extends BaseViewHolder {
    public BaseRvViewHolder(View view) {
        super(view);
    }

    public BaseRvViewHolder setHeaderImageURL(int viewId, String url) {
        ImageLoaderManager.setLoadPhoto(url, (ImageView) getView(viewId));
        return this;
    }

    public BaseRvViewHolder setBigImageURL(int viewId, String url) {
        ImageLoaderManager.setLoadBigImg(url, (ImageView) getView(viewId));
        return this;
    }
}
