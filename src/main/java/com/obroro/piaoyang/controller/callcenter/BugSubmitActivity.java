/*
 * Collects a bike fault report and sends it to the server. Once the views are injected, the
 * activity reads the cached user id and fetches the fault list into a two-column checklist. It
 * takes the bike number from the launching intent or a later scan, starts a one-shot location fix
 * and lays out four empty photo slots. Tapping a slot records its index, asks for storage
 * permission if needed and opens a single-image picker; the chosen file is compressed,
 * Base64-encoded and uploaded, and the returned URL fills that slot. Submitting requires a bike
 * number and at least one checked fault, then sends the checked ids, filled URLs, note and
 * coordinates.
 */
package com.obroro.piaoyang.controller.callcenter;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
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
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseActivity;
import com.obroro.piaoyang.common.recyclerview.SpaceItemDecoration;
import com.obroro.piaoyang.controller.map.LocationTask;
import com.obroro.piaoyang.controller.map.MyCustomDialog;
import com.obroro.piaoyang.controller.map.OnLocationGetListener;
import com.obroro.piaoyang.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.Bug;
import com.obroro.piaoyang.model.FaultModel;
import com.obroro.piaoyang.model.PositionEntity;
import com.obroro.piaoyang.model.UserImgModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.DisplayUtil;
import com.obroro.piaoyang.util.StatusUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The activity is also the note field's TextWatcher; only afterTextChanged does any work.
 */
@EActivity(R.layout.activity_submitbug)
public class BugSubmitActivity extends BaseActivity implements TextWatcher {

    @ViewById(R.id.et_note)
    EditText mEtNote;

    @ViewById(R.id.rv_check)
    RecyclerView mRvCheck;

    @ViewById(R.id.rv_img)
    RecyclerView mRvImg;

    @ViewById(R.id.btn_commit)
    Button mBtnCommit;

    @ViewById(R.id.tv_bikeno)
    TextView mTvBikeNo;

    @ViewById(R.id.tv_text_count)
    TextView mTvCount;

    @ViewById(R.id.sv_bug)
    ScrollView mSvBug;

    /**
     * Stays null until the fault list response arrives, because it is created inside that
     * callback.
     */
    private BugSubmitAdapter mAdapter;

    private ImgAdapter mImgAdapter;

    /**
     * Fault choices with their checked flags; null until the fault list request succeeds, which
     * keeps checkChooseBug false and so blocks submission.
     */
    private ArrayList<Bug> mList;

    /**
     * Bike number from the intent extra or the last scan result; submission is refused while it is
     * null or empty.
     */
    private String bikeNo;

    private ACache mACache;

    private String userId;

    /**
     * Note length up to which the character counter label is refreshed.
     */
    private static final int MAX_LENGTH = 140;

    public static final String BIKE_NUMBER = "bike_number";

    // 地理位置的经纬度
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    /**
     * REQUEST_IMAGE tags the picker result in onActivityResult and the other code tags the storage
     * permission result; the scanner uses the literal 1.
     */
    private static final int REQUEST_IMAGE = 5;
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    private ArrayList<String> mSelectPath;

    /**
     * Index of the photo slot tapped last; it is read when an upload completes, so a tap on
     * another slot before then changes which slot gets the URL.
     */
    private int mPosition = 0;

    /**
     * Coordinates from the one-shot location fix, 0.0 until the listener fires; used only when the
     * intent carries no coordinates.
     */
    double mlatitude = 0.0;
    double mlongitude = 0.0;

    /**
     * Four photo slots, each either an empty string or an uploaded image URL; the size stays at
     * four because uploads replace entries by index.
     */
    private ArrayList<String> urlList;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    @AfterViews
    void initUI() {

        StatusUtil.setStatus(this, "#FFFFFF", true);

        mEtNote.addTextChangedListener(this);

        // The user id is read once here and sent with the fault list and fault report requests;
        // updataImg reads it again from the cache.
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        // The network request started by initData is asynchronous, so the checklist appears later,
        // while the bike number and location request are handled at once.
        initData();
        initSelectImg();
        listenerSoftInput();
    }

    @Override
    protected CharSequence getBarTitle() {
        return getString(R.string.bug_submit);
    }

    private void initSelectImg() {

        // Four columns with four placeholders give one row of empty slots, followed by the footer
        // view.
        mRvImg.setLayoutManager(new GridLayoutManager(this, 4));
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

                mPosition = i;
                pickImage();

            }
        });
    }

    private View getFootView() {

        // Inflated without a parent, so no layout params come from the XML root; the explicit
        // params make the footer match the parent's width.
        View view = getLayoutInflater().inflate(R.layout.layout_foot, null);
        view.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private void initData() {

        apiHelper.getFaultList(userId, getHttpUIDelegate(), "查询中", new ApiCallback<FaultModel>() {

            @Override
            protected void onApiCallback(HttpResponse response, FaultModel data) {
                super.onApiCallback(response, data);

                // Code "10000" marks success here and in the other responses handled below; on any
                // other result the checklist is never built.
                if (response.isSuccessful() && data.code.equals("10000")) {

                    List<FaultModel.Data.R1_FaultList> faultList = data.getData().getR1_FaultList();

                    mList = new ArrayList<Bug>();

                    for (int i = 0; i < faultList.size(); i++) {
                        // Fault ids arrive as strings and are parsed to int; a non-numeric id
                        // would throw NumberFormatException and abort the loop.
                        mList.add(new Bug(Integer.parseInt(faultList.get(i).getFaultId()), faultList.get(i).getFaultName(), false));
                    }
                    mRvCheck.setLayoutManager(new GridLayoutManager(BugSubmitActivity.this, 2));
                    mRvCheck.addItemDecoration(new SpaceItemDecoration(DisplayUtil.dip2px(BugSubmitActivity.this, 20.0F)));
                    mAdapter = new BugSubmitAdapter(R.layout.bug_item, mList);
                    mRvCheck.setAdapter(mAdapter);

                    mRvCheck.addOnItemTouchListener(new OnItemClickListener() {
                        @Override
                        public void onSimpleItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {

                            // Toggles the tapped fault and redraws the whole list.
                            Bug item = (Bug) baseQuickAdapter.getItem(i);
                            if (item.isCheck()) {
                                item.setCheck(false);
                            } else {
                                item.setCheck(true);
                            }
                            mAdapter.notifyDataSetChanged();

                            // The button colour only tracks readiness once a bike number exists:
                            // app colour when at least one fault is checked, grey otherwise.
                            // Without a bike number the colour is left unchanged.
                            if (!TextUtils.isEmpty(bikeNo)) {
                                if (checkChooseBug()) {
                                    mBtnCommit.setBackgroundColor(getResources().getColor(R.color.app_style));
                                } else {
                                    mBtnCommit.setBackgroundColor(Color.parseColor("#cccccc"));
                                }
                            }
                        }
                    });
                }
            }
        });

        // Runs right after the request is queued, not inside its callback.
        bikeNo = getBikeNumber();
        if (bikeNo != null) {
            mTvBikeNo.setText(bikeNo);
        }

        getCurrentPosition();
    }

    /**
     * Returns null when the extra is absent, which leaves the bike number label as laid out.
     */
    private String getBikeNumber() {
        Intent intent = getIntent();
        if (intent.hasExtra(BIKE_NUMBER)) {
            return intent.getStringExtra(BIKE_NUMBER);
        }
        return null;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Reads the field rather than the Editable argument; the counter updates only while the
        // text fits, so typing one character past 140 leaves it showing (140/140).
        String content = mEtNote.getText().toString();
        if (content.length() <= MAX_LENGTH) {
            mTvCount.setText("(" + content.length() + "/" + MAX_LENGTH + ")");
        }
    }

    private void listenerSoftInput() {

        final View mRootView = findViewById(R.id.activity_root);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Difference between the window's root height and this view's height; for example,
                // a 1920 px root and a 1100 px view give 820, which is above the 200 px threshold.
                int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();
                // 如果屏幕的高度与控件的高度相差大于200像素就说明有输入键盘
                if (heightDiff > 200) {

                    // Fires on every layout pass while the keyboard is up, so several scrolls can
                    // be queued.
                    scrollToBottom();
                }
            }
        });



    }

    protected void scrollToBottom() {
        // Posting with a 100 ms delay runs the scroll in a later main-thread message, after the
        // current layout pass has finished.
        mSvBug.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSvBug.fullScroll(View.FOCUS_DOWN);
            }
        }, 100);
    }

    /**
     * Binds each fault's name and a check icon that reflects its flag.
     */
    public class BugSubmitAdapter extends BaseQuickAdapter<Bug, BaseViewHolder> {
        public BugSubmitAdapter(@LayoutRes int layoutResId, List<Bug> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, Bug bug) {

            baseViewHolder.setText(R.id.tv_bug, bug.getBug());
            // The icon mirrors the flag toggled by the checklist item click listener.
            if (bug.isCheck()) {
                baseViewHolder.setImageResource(R.id.iv_check, R.drawable.check_pressed);
            } else {
                baseViewHolder.setImageResource(R.id.iv_check, R.drawable.check_normal);
            }
        }
    }

    @Click({R.id.iv_back, R.id.layout_bike_no, R.id.btn_commit})
    void onClick(View view) {

        switch (view.getId()) {

            case R.id.iv_back:
                finish();
                break;

            case R.id.layout_bike_no:

                Intent intent = new Intent(this, MipcaCaptureActivity.class);
                // Request code 1 is matched in onActivityResult, which reads the scanned bike
                // number.
                startActivityForResult(intent, 1);

                break;

            case R.id.btn_commit:

                // Checks run in order: bike number first, then at least one checked fault.
                if (TextUtils.isEmpty(bikeNo)) {
                    toast("请获取单车编号");
                } else {

                    if (!checkChooseBug()) {
                        toast("请选择故障原因");
                    } else {

                        faultRepair();
                    }

                }

                break;
        }
    }

    private void faultRepair() {

        // An empty note is sent as an empty string.
        String note = "";
        if (!TextUtils.isEmpty(mEtNote.getText().toString())) {

            note = mEtNote.getText().toString();
        }

        double latitude = 0.0;
        double longitude = 0.0;

        // Coordinates passed by the caller take priority; only when both are exactly 0.0 is the
        // stored location fix used, and that is still 0.0 if no fix has arrived.
        latitude = getIntent().getDoubleExtra(LATITUDE, 0.0);
        longitude = getIntent().getDoubleExtra(LONGITUDE, 0.0);

        if (latitude == 0.0 && longitude == 0.0) {

            latitude = mlatitude;
            longitude = mlongitude;
        }

        // Checked fault ids go as a comma-joined string and filled photo URLs as a pipe-joined
        // string. Success closes the screen, a server-side failure shows its codeMsg, and a failed
        // response shows a fixed message.
        apiHelper.faultRepair(userId, bikeNo, getRepair(), getImgUrl(),
                note, "1", String.valueOf(latitude), String.valueOf(longitude), "0", getHttpUIDelegate(),
                "提交中", new ApiCallback<BaseDTOModel>() {

                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);

                        if (response.isSuccessful()) {

                            if (data.code.equals("10000")) {

                                BugSubmitActivity.this.toast("提交成功");
                                finish();
                            } else {

                                BugSubmitActivity.this.toast(data.codeMsg);
                            }
                        } else {

                            BugSubmitActivity.this.toast(getText(R.string.faile_commit_bug).toString());
                        }
                    }
                });
    }

    @NonNull
    private String getRepair() {
        StringBuilder repair = new StringBuilder();
        if (mList != null && mList.size() > 0) {

            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).isCheck()) {

                    // For example, checked ids 3 and 7 build "3,7," and the trailing comma is then
                    // removed, giving "3,7"; with nothing checked the result is empty.
                    repair.append(mList.get(i).getId());
                    repair.append(",");
                }
            }

            if (!TextUtils.isEmpty(repair)) {
                repair.deleteCharAt(repair.length() - 1);
            }
        }
        return repair.toString();
    }

    @NonNull
    private String getImgUrl() {

        StringBuilder imgUrl = new StringBuilder();
        if (urlList != null && urlList.size() > 0) {
            for (int i = 0; i < urlList.size(); i++) {

                // Empty placeholders are skipped, so slots ["a", "", "b", ""] yield "a|b" once the
                // trailing pipe is removed.
                if (!urlList.get(i).equals("")) {

                    imgUrl.append(urlList.get(i));
                    imgUrl.append("|");
                }
            }

            if (!TextUtils.isEmpty(imgUrl)) {
                imgUrl.deleteCharAt(imgUrl.length() - 1);
            }
        }
        Log.i("Debug", "Img:" + imgUrl.toString());
        return imgUrl.toString();
    }

    private boolean checkChooseBug() {
        // Returns false while the list is still null, that is, before the fault list response
        // arrives.
        if (mList != null) {
            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).isCheck()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The marker "&deviceid=" has 10 characters, so the substring starts right after it:
        // "x=1&deviceid=AB12" yields "AB12". A scan without the marker is used whole.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            String str = data.getStringExtra("bikeNo");
            if (str.contains("&deviceid=")) {
                bikeNo = str.substring(str.indexOf("&deviceid=") + 10, str.length());
            } else {
                bikeNo = str;
            }

            mTvBikeNo.setText(bikeNo);
            Log.i("Debug", "str:" + bikeNo);

            // Same readiness colouring as in the checklist click listener.
            if (!TextUtils.isEmpty(bikeNo)) {
                if (checkChooseBug()) {
                    mBtnCommit.setBackgroundColor(getResources().getColor(R.color.app_style));
                } else {
                    mBtnCommit.setBackgroundColor(Color.parseColor("#cccccc"));
                }
            }
        }

        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {

            // The picker runs in single mode, so only the first path is used; the list is also
            // handed back to the picker as its preselection.
            mSelectPath = data.getStringArrayListExtra("select_result");
            Uri uri = Uri.fromFile(new File(mSelectPath.get(0)));

            updataImg(uri);
            Log.i("Debug", mSelectPath.get(0));
        }
    }

    private void updataImg(Uri uri) {

        // Converts the picked image to Base64 and uploads it; the slot that receives the URL is
        // chosen by mPosition when the callback runs.
        String resultStr = getBase64Str(uri);
        String userId = mACache.getAsString("user_id");
        apiHelper.updateRepairImg(userId, resultStr, getHttpUIDelegate(), "图片上传中",
                new ApiCallback<UserImgModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, UserImgModel data) {
                        super.onApiCallback(response, data);

                        if (response.isSuccessful()) {

                            if (data.code.equals("10000")) {
                                BugSubmitActivity.this.toast("上传成功");

                                // The regex \\/ matches a backslash followed by a slash, turning
                                // an escaped "a\/b.jpg" into "a/b.jpg" before it is stored in the
                                // tapped slot.
                                String newUrl = data.getData().getR1_ImageUrl().replaceAll("\\\\/", "/");
                                urlList.set(mPosition, newUrl);
                                mImgAdapter.setNewData(urlList);

                            } else {
                                BugSubmitActivity.this.toast(data.codeMsg);
                            }
                        }
                    }
                });
    }

    /**
     * Returns null when the Uri is null or the bitmap cannot be loaded; otherwise it compresses to
     * JPEG at quality 40 and encodes with Base64.DEFAULT, which wraps lines.
     */
    private String getBase64Str(Uri uri) {

        String resultStr = null;

        if (uri != null) {

            Bitmap bitmap = getBitmapFromUri(uri);

            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                byte[] byteArray = baos.toByteArray();
                resultStr = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }
        }

        return resultStr;
    }

    /**
     * Any exception while loading, such as a missing file, is printed and results in a null
     * bitmap.
     */
    private Bitmap getBitmapFromUri(Uri uri)
    {
        Bitmap bitmap = null;
        try
        {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        return  bitmap;
    }

    private void pickImage() {

        // The permission check applies from API 16 on; without the grant a request is made, and
        // onRequestPermissionsResult calls this method again once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            //请求外部存储卡的权限
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale),
                    REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            //打开图片选择器
            MultiImageSelector selector = MultiImageSelector.create(this);
            // The camera entry is offered only below API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                selector.showCamera(false);
            } else {
                selector.showCamera(true);
            }
            selector.single();
            selector.origin(mSelectPath);
            selector.start(this, REQUEST_IMAGE);
        }
    }

    //请求某个权限，和相应的说明
    private void requestPermission(final String permission, String rationale, final int requestCode) {
        // When the system says a rationale should be shown, a dialog explains it first and only
        // its confirm button triggers the request; otherwise the request is made directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

            MyCustomDialog mDialog = new MyCustomDialog(
                    this,
                    new String[]{getString(R.string.mis_permission_dialog_cancel), getString(R.string.mis_permission_dialog_ok)},
                    getString(R.string.mis_permission_dialog_title),
                    rationale,
                    new MyCustomDialog.OnCustomDialogListener() {
                        @Override
                        public void back(View view) {
                            // Any button id other than the confirm button does nothing here.
                            switch (view.getId()) {
                                case R.id.btn_confirmd:
                                    ActivityCompat.requestPermissions(BugSubmitActivity.this, new String[]{permission}, requestCode);
                                    break;
                            }
                        }
                    }
            );

            mDialog.show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }

    }

    // 回调函数，对请求回来的权限判断，如果允许执行跳转
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
            // Only a grant restarts picking; a denial or an empty result array does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            }
        } else {
            // Other request codes go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void getCurrentPosition(){

        // The listener stores the coordinates asynchronously, so a report submitted before the fix
        // arrives falls back to 0.0 when the intent has no coordinates either.
        LocationTask locationTask = new LocationTask(getApplicationContext());
        locationTask.setOnLocationGetListener(new OnLocationGetListener() {

            @Override
            public void onLocationGet(PositionEntity entity) {

                mlatitude = entity.latitue;
                mlongitude =entity.longitude;

            }

            @Override
            public void onRegecodeGet(PositionEntity entity) {
            }
        });

        locationTask.startSingleLocate();
    }
}
