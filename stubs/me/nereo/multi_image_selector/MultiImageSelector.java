// Stand-in for multi-image-selector (me.nereo.multi_image_selector), which no registry here
// serves: a picker of the pictures in the device's camera and pictures folders, answering with
// their paths under EXTRA_RESULT. See README.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class MultiImageSelector {
    private boolean showCamera;
    private boolean single;
    private ArrayList<String> origin;

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    public MultiImageSelector showCamera(boolean show) {
        showCamera = show;
        return this;
    }

    public MultiImageSelector single() {
        single = true;
        return this;
    }

    public MultiImageSelector origin(ArrayList<String> images) {
        origin = images;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class)
                .putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, showCamera)
                .putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE,
                        single ? MultiImageSelectorActivity.MODE_SINGLE : MultiImageSelectorActivity.MODE_MULTI);
        if (origin != null) {
            intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, origin);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
