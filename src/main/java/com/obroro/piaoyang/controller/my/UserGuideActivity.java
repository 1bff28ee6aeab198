/*
 * Shows one web page inside the app under a back bar, with both the page address and the bar title
 * taken from the intent.
 */
package com.obroro.piaoyang.controller.my;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * A web page of the app (help, agreements, messages): "url" is opened under the title "title".
 */
@EActivity(R.layout.activity_user_guide)
public class UserGuideActivity extends BaseBackActivity {
    @ViewById(R.id.web_view)
    WebView mWebView;

    @Override
    protected CharSequence getBarTitle() {
        CharSequence title = getIntent().getCharSequenceExtra("title");
        // Uses the base class's title when the caller sends none.
        return title != null ? title : super.getBarTitle();
    }

    @AfterViews
    void initUI() {
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }
}
