package com.obroro.piaoyang.controller.callcenter;

import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.quickadapter.BaseRvViewHolder;

import java.util.List;

/**
 * Shows one picture slot per URL string; an empty string means the slot is still unfilled.
 */
public class ImgAdapter extends BaseQuickAdapter<String, BaseRvViewHolder> {

    public ImgAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected BaseRvViewHolder createBaseViewHolder(View view) {
        return new BaseRvViewHolder(view);
    }

    @Override
    protected void convert(BaseRvViewHolder holder, String s) {
        // Empty or null shows the choose-picture drawable, with no picture left from an earlier
        // row; otherwise the URL is loaded into the same view.
        if (TextUtils.isEmpty(s)) {
            holder.setBackgroundRes(R.id.iv_choose, R.drawable.img_choose);
            holder.setImageResource(R.id.iv_choose, 0);
        } else {
            holder.setHeaderImageURL(R.id.iv_choose, s);
        }
    }
}
