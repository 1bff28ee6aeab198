/*
 * Shows and edits the user's profile: picture, nickname, id card and phone. getUserInfo fills the
 * views and caches the reply data under "user_info", which NicknameActivity and the picture upload
 * read back to patch single fields. The rows open NicknameActivity or ChangePhoneActivity for a
 * result, or open the image picker. onActivityResult handles each answer by request code: a new
 * nickname is shown directly, a phone change reloads the profile, and a picked picture is
 * compressed, Base64-encoded and uploaded. Picking needs read-storage permission, which is
 * requested first and, once granted, restarts the pick.
 */
package com.obroro.piaoyang.controller.my;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.UserImgModel;
import com.obroro.piaoyang.model.UserInfoModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.ImageLoaderManager;
import com.obroro.piaoyang.util.StatusUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_personaldata)
public class PersonalDataActivity extends BaseBackActivity {
    private ACache mACache;
    /**
     * Result codes that onActivityResult uses to tell the three answers apart. The permission
     * reply uses REQUEST_STORAGE_READ_ACCESS_PERMISSION instead.
     */
    private static final int REQUEST_IMAGE = 5;
    private static final int REQUEST_NICKNAME = 1;
    private static final int REQUEST_PHONE = 2;
    /**
     * Paths returned by the picker. They are passed back to it as the earlier selection on the
     * next pick.
     */
    private ArrayList<String> mSelectPath;
    private String userId;
    @ViewById(R.id.iv_photo)
    ImageView mIvPhoto;
    @ViewById(R.id.tv_nickname)
    TextView mTvNickName;
    @ViewById(R.id.tv_identity_card)
    TextView mTvIdCard;
    @ViewById(R.id.tv_phone)
    TextView mTvPhone;

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        StatusUtil.setStatus(this, "#FFFFFF", true);
        getUserInfo(userId);
    }

    /**
     * Only a successful reply with code "10000" is used. An empty nickname or phone shows "未填写".
     * An empty id card leaves the label as the layout set it, and an empty URL leaves the picture
     * unchanged.
     */
    private void getUserInfo(String userId) {
        apiHelper.getUserInfo(userId, getHttpUIDelegate(), "获取中", new ApiCallback<UserInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserInfoModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        UserInfoModel.Data userData = data.getData();
                        if (userData != null) {
                            String url = userData.getR1_User().getImageUrl();
                            String nickname = userData.getR1_User().getNickname();
                            String phone = userData.getR1_User().getPhone();
                            String idCard = userData.getR1_User().getIdCard();
                            if (!TextUtils.isEmpty(url)) {
                                // The regex matches a backslash before a slash, so an escaped
                                // "a\/b.jpg" becomes "a/b.jpg" before loading.
                                String newUrl = url.replaceAll("\\\\/", "/");
                                ImageLoaderManager.setLoadPhoto(newUrl, mIvPhoto);
                                Log.i("Debug", "newUrl:" + newUrl);
                            }
                            if (!TextUtils.isEmpty(idCard)) {
                                mTvIdCard.setText(idCard);
                            }
                            mTvNickName.setText(TextUtils.isEmpty(nickname) ? "未填写" : nickname);
                            mTvPhone.setText(TextUtils.isEmpty(phone) ? "未填写" : phone);
                        }
                        // Stored even when the data is null. NicknameActivity and updataImg read
                        // this entry back to change single fields.
                        mACache.put("user_info", userData);
                    }
                }

            }
        });

    }

    @Override
    @Click({R.id.layout_nickname, R.id.layout_phone, R.id.layout_photo})
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.layout_nickname:
                Intent intent = new Intent(this, NicknameActivity_.class);
                startActivityForResult(intent, REQUEST_NICKNAME);
                break;
            case R.id.layout_phone:
                startActivityForResult(new Intent(this, ChangePhoneActivity_.class), REQUEST_PHONE);
                break;
            case R.id.layout_photo:
                pickImage();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker runs in single mode, so only the first path in "select_result" is uploaded.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            mSelectPath = data.getStringArrayListExtra("select_result");
            Uri uri = Uri.fromFile(new File(mSelectPath.get(0)));
            updataImg(uri);
            Log.i("Debug", mSelectPath.get(0));
        }
        if (requestCode == REQUEST_NICKNAME && resultCode == RESULT_OK) {
            String nickname = data.getStringExtra("nickname");
            mTvNickName.setText(nickname);
        }
        // No extra is read for a phone change; the whole profile is fetched again to show the new
        // number.
        if (requestCode == REQUEST_PHONE && resultCode == RESULT_OK){
            getUserInfo(userId);
        }
    }

    /**
     * Uploads the picture as a Base64 string with the cached user id. On code "10000" the reply's
     * new URL is written into the cached "user_info" and loaded into the photo view, after the
     * same slash unescaping as in getUserInfo. Other codes show the server's codeMsg.
     */
    private void updataImg(Uri uri) {
        String resultStr = getBase64Str(uri);
        // A picture that cannot be read is not uploaded.
        if (resultStr == null) {
            toast("上传失败");
            return;
        }
        String userId = mACache.getAsString("user_id");
        apiHelper.updateImg(userId, resultStr, getHttpUIDelegate(), "图片上传中", new ApiCallback<UserImgModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserImgModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        toast("上传成功");
                        //本地更新
                        UserInfoModel.Data userInfo = (UserInfoModel.Data) mACache.getAsObject("user_info");
                        if (userInfo != null) {
                            userInfo.getR1_User().setImageUrl(data.getData().getR1_ImageUrl());
                            mACache.put("user_info",userInfo);
                        }
                        String newUrl = data.getData().getR1_ImageUrl().replaceAll("\\\\/", "/");
                        ImageLoaderManager.setLoadPhoto(newUrl, mIvPhoto);
                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });


    }
    @Nullable
    private String getBase64Str(Uri uri) {
        Bitmap bitmap = getBitmapFromUri(uri);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG quality 40 keeps the Base64 upload small.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, output);
        byte[] bytes = output.toByteArray();
        String result = Base64.encodeToString(bytes, Base64.DEFAULT);
        Log.i("Debug", "result:" + result);
        return result;
    }

    /**
     * Any exception from MediaStore decoding, such as an unreadable file, is logged and turned
     * into null.
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;

    /**
     * select image from album
     */
    private void pickImage() {
        // On API 16 and above the read permission is checked first. Without it a request is made,
        // and onRequestPermissionsResult calls this method again once the permission is granted.
        // Otherwise the picker opens without a camera entry, in single-select mode, and answers
        // with REQUEST_IMAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.mis_permission_rationale),
                    REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            MultiImageSelector selector = MultiImageSelector.create(this);
            selector.showCamera(false);
            selector.single();
            selector.origin(mSelectPath);
            selector.start(this, REQUEST_IMAGE);
        }
    }

    /**
     * request permission
     */
    private void requestPermission(final String permission, String rationale, final int requestCode) {
        // If the permission was denied before, a dialog explains why first. Its OK button sends
        // the request, while Cancel sends nothing and the pick stops there.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mis_permission_dialog_title)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PersonalDataActivity.this, new String[]{permission}, requestCode);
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
        // A denied or empty result does nothing further. Other request codes are left to the
        // superclass.
        if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
