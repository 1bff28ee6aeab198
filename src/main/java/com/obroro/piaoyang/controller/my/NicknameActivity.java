/*
 * Edits the user's nickname. A clear button is shown only while the field has text. Saving sends
 * the field's text to the server. On code "10000" it writes the new name into the cached
 * "user_info", returns the name to the caller as the "nickname" extra with RESULT_OK, and closes.
 */
package com.obroro.piaoyang.controller.my;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.UserInfoModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_nickname)
public class NicknameActivity extends BaseBackActivity {

    @ViewById(R.id.et_nickname)
    EditText mEtNickname;
    @ViewById(R.id.iv_clean)
    ImageView mIvClean;
    private ACache mACache;
    /**
     * Read once from ACache at start-up and sent with the change request.
     */
    private String userId;

    @AfterViews
    void initUI(){
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        StatusUtil.setStatus(this,"#FFFFFF",true);
        // Keeps the clear button in step with the field: hidden when the text is empty and shown
        // otherwise, whether the text was typed or set in code.
        mEtNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String keyword = editable.toString();
                if (TextUtils.isEmpty(keyword)){
                    mIvClean.setVisibility(View.GONE);
                }else {
                    mIvClean.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Click({R.id.tv_conserve,R.id.iv_clean})
    void Click(View view) {
        switch (view.getId()) {
            case R.id.tv_conserve:
                // final because the callback reads it after this method has returned.
                final String nickname = mEtNickname.getText().toString();
                // An empty name is refused locally with a toast and no request is sent. A name
                // made only of spaces is not empty and is sent as is.
                if (TextUtils.isEmpty(nickname)){
                    toast("昵称不能为空");
                    return;
                }
                apiHelper.changeNickname(userId, nickname, getHttpUIDelegate(), "提交中", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);
                        // A failed response or any other code leaves the page open with no
                        // message.
                        if (response.isSuccessful()){
                            if (data.code.equals("10000")){
                                //修改成功更新本地缓存
                                UserInfoModel.Data userInfo = (UserInfoModel.Data) mACache.getAsObject("user_info");
                                // The cache lacks "user_info" until a profile has been loaded. In
                                // that case only the result Intent carries the new name.
                                if (userInfo != null) {
                                    userInfo.getR1_User().setNickname(nickname);
                                    mACache.put("user_info",userInfo);
                                }
                                //设置返回结果
                                Intent intent = new Intent();
                                // PersonalDataActivity reads this extra under its nickname request
                                // code and updates its label without reloading the profile.
                                intent.putExtra("nickname",nickname);
                                setResult(RESULT_OK,intent);
                                //销毁页面
                                finish();
                            }
                        }
                    }
                });
                break;
            case R.id.iv_clean:
                mEtNickname.setText("");
                mIvClean.setVisibility(View.GONE);
                break;
        }
    }
}
