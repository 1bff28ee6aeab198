/*
 * Collects a scanned bike number, up to four photos and an optional note, then submits them with
 * coordinates taken from the launching intent. Tapping a grid slot stores its index, runs the
 * storage-permission flow and opens a single-image picker. The picked file is compressed to a
 * Base64 JPEG and uploaded, and the returned URL replaces the tapped slot in urlList. Submit
 * requires a scanned number and sends the non-empty URLs joined with '|'. A global layout listener
 * scrolls the form down, and a TextWatcher keeps the note counter current.
 */
package com.obroro.piaoyang.controller.callcenter;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseActivity;
import com.obroro.piaoyang.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.UserImgModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelector;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 违规停车界面
 */
@EActivity(R.layout.activity_illegallypark)
public class IllegallyParkActivity extends BaseActivity implements TextWatcher {

    @ViewById(R.id.tv_bikeno) TextView mTvBikeNo;
    @ViewById(R.id.et_note) EditText mEtNote;
    @ViewById(R.id.tv_text_count) TextView mTvCount;
    @ViewById(R.id.sv_park) ScrollView mSvPark;
    @ViewById(R.id.rv_img) RecyclerView mRvImg;
    @ViewById(R.id.btn_commit_park) Button mBtnCommit;

    /**
     * Request code that routes the picker's result in onActivityResult; the scanner uses the
     * literal 1 instead.
     */
    private static final int REQUEST_IMAGE = 5;
    /**
     * Limit shown in the note counter; afterTextChanged rewrites the counter only while the note
     * is at most this long.
     */
    private static final int MAX_LENGTH = 140;
    /**
     * Paths from the last pick; null until the first pick, and handed back to the picker as its
     * preselection.
     */
    private ArrayList<String> mSelectPath;
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    private ImgAdapter mImgAdapter;
    /**
     * One entry per picture slot, where an empty string means no picture; its order is the order
     * the URLs are sent in.
     */
    private ArrayList<String> urlList;
    /**
     * Index of the slot last tapped; the upload callback writes the returned URL at whatever index
     * this holds when the response arrives.
     */
    private int mPosition = 0;

    private ACache mACache;
    /**
     * Set only from a scan result; submit is refused while it is null or empty.
     */
    private String bikeNo;
    private String userId;

    /**
     * Installs an empty VM policy, so that the picture picker's file URIs may be handed on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    @AfterViews void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        // userId is read once here for the submit; the upload reads it again from the cache at
        // call time.
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        mEtNote.addTextChangedListener(this);
        listenerSoftInput();
        initSelectImg();
    }

    @Override
    protected CharSequence getBarTitle() {
        return getString(R.string.illegally_park);
    }

    private void initSelectImg() {
        mRvImg.setLayoutManager(new GridLayoutManager(this, 4));
        // Four empty strings give four placeholder slots, which ImgAdapter draws with the
        // choose-picture drawable.
        urlList = new ArrayList<>();
        urlList.add("");
        urlList.add("");
        urlList.add("");
        urlList.add("");
        mImgAdapter = new ImgAdapter(R.layout.layout_img_item, urlList);
        mImgAdapter.addFooterView(getFootView());
        mRvImg.setAdapter(mImgAdapter);
        mRvImg.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                // The tapped position is stored before picking so that the later upload result
                // lands in this slot.
                mPosition = i;
                pickImage();
            }
        });
    }

    private View getFootView() {
        View view = getLayoutInflater().inflate(R.layout.layout_foot, null);
        view.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private void listenerSoftInput() {
        final View mRootView = findViewById(R.id.activity_root);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Fires on every layout pass, so a scroll is scheduled each time the whole window
                // is more than 200 pixels taller than this root view.
                if (mRootView.getRootView().getHeight() - mRootView.getHeight() > 200) {
                    scrollToBottom();
                }
            }
        });
    }

    protected void scrollToBottom() {
        // The scroll runs 100 ms later from the view's message queue, after the layout pass that
        // triggered it.
        mSvPark.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSvPark.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 100);
    }

    @Click({R.id.iv_back, R.id.layout_bike_no, R.id.btn_commit_park})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_bike_no:
                Intent intent = new Intent(this, MipcaCaptureActivity.class);
                // Request code 1 marks the scanner's result in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_commit_park:
                // A toast asks for the bike number until one has been scanned.
                if (TextUtils.isEmpty(bikeNo)) toast("请获取单车编号");
                else faultRepair();
                break;
        }
    }

    /**
     * 提交违章停车信息
     */
    private void faultRepair() {
        String note = "";
        // An empty note is sent as an empty string.
        if (!TextUtils.isEmpty(mEtNote.getText().toString()))
            note = mEtNote.getText().toString();
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);
        // Coordinates come from the launching intent with 0 as the default; when both are 0, as on
        // a launch without these extras, nothing is sent and no message appears.
        if (latitude != 0 || longitude != 0) {
            // The picture argument is the '|'-joined list of upload URLs; the fixed string
            // arguments are passed as they stand.
            apiHelper.faultRepair(userId, bikeNo, "", getImgUrl(), note, "2", String.valueOf(latitude),
                    String.valueOf(longitude), "0", getHttpUIDelegate(), "提交中", new ApiCallback<BaseDTOModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                            super.onApiCallback(response, data);
                            if (response.isSuccessful()) {
                                // Only the compared code shows the success toast and closes the
                                // screen; any other code shows the server's codeMsg, and an
                                // unsuccessful HTTP response shows nothing here.
                                if (data.code.equals("10000")) {
                                    toast("提交成功");
                                    finish();
                                } else {
                                    toast(data.codeMsg);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * 获取图片链接
     */
    @NonNull
    private String getImgUrl() {
        StringBuilder imgUrls = new StringBuilder();
        if (urlList != null && urlList.size() > 0) {
            for (int i = 0; i < urlList.size(); i++) {
                // Empty slots are skipped and each URL is followed by '|'; the slots "", "a", "",
                // "b" build "a|b|".
                if (!urlList.get(i).equals("")) {
                    imgUrls.append(urlList.get(i));
                    imgUrls.append("|");
                }
            }
            // The trailing '|' is removed, giving "a|b"; with no pictures the result stays an
            // empty string.
            if (!TextUtils.isEmpty(imgUrls))
                imgUrls.deleteCharAt(imgUrls.length() - 1);
        }
        Log.i("Debug", "Img:" + imgUrls.toString());
        return imgUrls.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String str = data.getStringExtra("bikeNo");
            // When the scanned text carries '&deviceid=', everything after it (10 characters past
            // its start) becomes the number, so "...&deviceid=ABC" gives "ABC"; otherwise the
            // whole text is used.
            if (str.contains("&deviceid=")) {
                bikeNo = str.substring(str.indexOf("&deviceid=") + 10, str.length());
            } else {
                bikeNo = str;
            }
            mTvBikeNo.setText(bikeNo);
            Log.i("Debug", "str:" + bikeNo);
            // The commit button turns red once a non-empty number is present; nothing here resets
            // it.
            if (!TextUtils.isEmpty(bikeNo)) {
                mBtnCommit.setBackgroundColor(Color.parseColor("#ff584b"));
            }
        }
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // The picker runs in single mode, so only the first path is read.
            mSelectPath = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
            Uri uri = Uri.fromFile(new File(mSelectPath.get(0)));
            updataImg(uri);
            Log.i("Debug", mSelectPath.get(0));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String content = mEtNote.getText().toString();
        // Past 140 characters the counter keeps the last value it showed.
        if (content.length() <= MAX_LENGTH)
            mTvCount.setText("(" + content.length() + "/" + MAX_LENGTH + ")");
    }

    /**
     * 上传图片
     */
    private void updataImg(Uri uri) {
        // If the picture cannot be decoded, the Base64 string is null and is still sent.
        String resultStr = getBase64Str(uri);
        String userId = mACache.getAsString("user_id");
        apiHelper.updateRepairImg(userId, resultStr, getHttpUIDelegate(), "图片上传中", new ApiCallback<UserImgModel>() {
            @Override
            protected void onApiCallback(HttpResponse httpResponse, UserImgModel data) {
                super.onApiCallback(httpResponse, data);
                if (httpResponse.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        toast("上传成功");
                        // Escaped slashes are undone, so "a\/b" becomes "a/b"; the URL replaces
                        // the slot at mPosition, and the whole list is handed back to the adapter
                        // to redraw.
                        String newUrl = data.getData().getR1_ImageUrl().replaceAll("\\\\/", "/");
                        urlList.set(mPosition, newUrl);
                        mImgAdapter.setNewData(urlList);
                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }

    /**
     * 获取base64
     */
    private String getBase64Str(Uri uri) {
        Bitmap bitmap;
        String result = null;
        if (uri != null) {
            bitmap = getBitmapFromUri(uri);
            if (bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG at quality 40 shrinks the upload; Base64.DEFAULT output wraps lines every
                // 76 characters.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
                byte[] bytes = bos.toByteArray();
                result = Base64.encodeToString(bytes, Base64.DEFAULT);
                Log.i("Debug", "result:" + result);
            }
        }
        return result;
    }

    private Bitmap getBitmapFromUri(Uri uri) {
        Bitmap bitmap = null;
        try {
            // Any decoding failure is caught and logged, and null is returned.
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void pickImage() {
        // From Jelly Bean on, the storage read permission is checked first; older versions open
        // the picker directly with the camera entry shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int hasReadExternalStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasReadExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                // Without the permission, the request flow runs instead of the picker;
                // onRequestPermissionsResult reopens the picker if the permission is granted.
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale),
                        REQUEST_STORAGE_READ_ACCESS_PERMISSION);
            } else {
                MultiImageSelector selector = MultiImageSelector.create(this);

                // The camera entry is hidden from Android N on; on those versions file URIs cannot
                // be handed to the camera app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    selector.showCamera(false);
                } else {
                    selector.showCamera(true);
                }

                // Single mode limits the result to one path, which onActivityResult relies on when
                // it reads index 0.
                selector.single();
                selector.origin(mSelectPath);
                selector.start(this, REQUEST_IMAGE);
            }
        } else {
            MultiImageSelector selector = MultiImageSelector.create(this);
            selector.showCamera(true);
            selector.single();
            selector.origin(mSelectPath);
            selector.start(this, REQUEST_IMAGE);
        }
    }

    private void requestPermission(final String permission, String rationale, final int requestCode) {
        // When a rationale is due, a dialog explains it first and only its positive button issues
        // the request; cancelling leaves the picker closed.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mis_permission_dialog_title)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(IllegallyParkActivity.this, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(R.string.mis_permission_dialog_cancel, null)
                    .create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
            // A grant re-runs pickImage, which now passes the check; a denial or an empty result
            // ends the flow silently.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            }
        } else {
            // Other request codes go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
