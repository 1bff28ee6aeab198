/*
 * Fetches pictures over HTTP on a shared pool and shows them in image views. load records the URL
 * in the view's tag and queues download on the pool. When a bitmap arrives, it is posted back to
 * the view's thread and shown only if the tag still holds the same URL, so a later request wins.
 */
package com.obroro.piaoyang.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from their URLs into image views, off the main thread.
 */
public class ImageLoaderManager {
    /**
     * Two threads: at most two downloads run at once, and the rest wait in the pool's queue.
     */
    private static final ExecutorService loader = Executors.newFixedThreadPool(2);

    /**
     * A large picture (start-up pages, messages), scaled to fill its view.
     */
    public static void setLoadBigImg(String url, ImageView view) {
        // Set before loading, so a big picture is cropped to fill its view; setLoadPhoto leaves
        // the layout's scale type.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        load(url, view);
    }

    /**
     * A user's photo.
     */
    public static void setLoadPhoto(String url, ImageView view) {
        load(url, view);
    }

    private static void load(final String url, final ImageView view) {
        // An empty URL leaves the view's picture and tag alone, so an earlier queued load for this
        // view can still land.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The tag is set before queuing, so the check after download compares against the latest
        // URL requested for this view.
        view.setTag(url);
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap == null) {
                    return;
                }
                // Posting moves the bitmap back onto the view's thread before it touches the view.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // the view may have been given another picture meanwhile
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        try {
            // Any failure, a bad URL, network error or undecodable data, ends in null and the view
            // keeps its current picture.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
