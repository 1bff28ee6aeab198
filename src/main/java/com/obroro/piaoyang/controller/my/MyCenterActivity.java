/*
 * Builds the user center screen as a two-page vertical pager: page 0 is an inflated profile or
 * login view, page 1 is an instruction list built from two string arrays. Whether a token sits in
 * ACache under "access_token" decides what page 0 shows, and showView redraws it. The status and
 * refundType fields pick the credit label text and the screen a photo tap opens. They are filled
 * from the cache, from the server through getUserStatus, or reset after the settings and login
 * screens return. A LoginModel.Data event posted on EventBus starts server loads of the user info
 * and the status.
 */
package com.obroro.piaoyang.controller.my;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.common.viewpager.VerticalViewPager;
import com.obroro.piaoyang.controller.callcenter.UserServiceActivity_;
import com.obroro.piaoyang.controller.login.LoginActivity_;
import com.obroro.piaoyang.controller.wallet.MyWalletActivity_;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.LoginModel;
import com.obroro.piaoyang.model.MsgListModel;
import com.obroro.piaoyang.model.UserInfoModel;
import com.obroro.piaoyang.model.UserStatusModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.DisplayUtil;
import com.obroro.piaoyang.util.ImageLoaderManager;
import com.obroro.piaoyang.util.StatusUtil;
import com.obroro.piaoyang.util.StringUtils;
import com.obroro.piaoyang.util.WindowInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EActivity(R.layout.activity_mycenter)
public class MyCenterActivity extends BaseBackActivity {
    CircleImageView mIvPhoto;
    LinearLayout mLayNickName;
    TextView mTvRide; // 骑行

    TextView mTvSave;// 节能

    Button mBtnLogin;

    String token;
    String userId;
    /**
     * Read by showView from cache key "user_phone"; the loadUser callback hands it to showInfo,
     * which shows it masked when the nickname is empty.
     */
    String phone;
    private ACache mACache;
    View setting;
    /**
     * Request codes matched in onActivityResult. Both are compile-time constants (a static final
     * and a final field with a literal), which lets them serve as switch case labels.
     */
    static final int requestSetting = 0;
    private final int requestLogin = 1;
    MsgListModel.Data msgData = null;
    /**
     * Cleared on logout; when not null it is handed to the wallet screen under keyUserData.
     */
    UserStatusModel.Data userData = null;
    View msgDot;
    View defaultView = null;
    TextView mTvNickName = null;
    TextView mTvCredit = null;
    View instructions = null;
    View skipToInstruction;
    View layoutRidingInfo;

    VerticalViewPager centerViewPager = null;
    View centerView = null ;
    public static final String keyUserData = "0";
    /**
     * Status values compared are "1", "2" and "3"; refundType is only read when status is "1",
     * where "2" or "3" counts as authorized.
     */
    private String status, refundType;
    /**
     * Credit from the last showInfo call, kept so the getUserStatus callback can draw the label
     * again with it.
     */
    private int credit;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
        mACache = ACache.get(this);
        token = mACache.getAsString("access_token");
        centerViewPager = (VerticalViewPager) findViewById(R.id.center_view_pager);
        centerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.i("mTag", "onPageScrolled: position off set "+ positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 holds the profile view and shows the settings icon; any other page hides
                // it.
                if (position == 0) {
                    defaultView.setFocusable(true);
                    if (setting.getVisibility() != View.VISIBLE) {
                        setting.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (setting.getVisibility() == View.VISIBLE) {
                        setting.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        centerView = findViewById(R.id.center_view);
        setting = findViewById(R.id.iv_setting);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSetting();
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent, so it is attached to the pager by hand further down rather
        // than by the adapter.
        defaultView = inflater.inflate(R.layout.layout_login, null);
        mIvPhoto = (CircleImageView) defaultView.findViewById(R.id.iv_photo);
        mLayNickName = (LinearLayout) defaultView.findViewById(R.id.layout_nickname);
        mTvNickName = (TextView) defaultView.findViewById(R.id.tv_nickname);
        mTvCredit = (TextView) defaultView.findViewById(R.id.tv_status);

        mBtnLogin = (Button) defaultView.findViewById(R.id.btn_login);
        mTvRide = (TextView) defaultView.findViewById(R.id.tv_ride);
        mTvSave = (TextView) defaultView.findViewById(R.id.tv_save);
        defaultView.findViewById(R.id.layout_my_wallet).setOnClickListener(layoutLoginListener);
        defaultView.findViewById(R.id.layout_my_route).setOnClickListener(layoutLoginListener);
        defaultView.findViewById(R.id.layout_my_msg).setOnClickListener(layoutLoginListener);
        defaultView.findViewById(R.id.layout_invitation).setOnClickListener(layoutLoginListener);
        defaultView.findViewById(R.id.layout_guide).setOnClickListener(layoutLoginListener);
        msgDot = defaultView.findViewById(R.id.msg_dot);
        msgDot.setVisibility(View.GONE);
        mTvCredit.setOnClickListener(layoutLoginListener);
        skipToInstruction = defaultView.findViewById(R.id.skip_to_login);
        // Moves the pager to the instructions page.
        skipToInstruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerViewPager.setCurrentItem(1);
            }
        });

        layoutRidingInfo = defaultView.findViewById(R.id.layout_riding_info);
        // Sets the first visibility from the cached token; showView below applies the same rule
        // again and also fills in the user data.
        if(checkLogin()) {
            layoutRidingInfo.setVisibility(View.VISIBLE);
            skipToInstruction.setVisibility(View.GONE);
        }

        mBtnLogin.setOnClickListener(layoutLoginListener);
        mIvPhoto.setOnClickListener(layoutLoginListener);
        WindowInfo info = new WindowInfo(MyCenterActivity.this);

        int height = (info.getHeight() - DisplayUtil.dip2px(MyCenterActivity.this, 45f));
        int width = info.getWidth();
        instructions = inflater.inflate(R.layout.layout_instruction, null);
        // The button on the instructions page goes back to the profile page.
        instructions.findViewById(R.id.skip_to_login_p).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerViewPager.setCurrentItem(0);
            }
        });
        // Pairs each title with the detail at the same index, so the detail array must have at
        // least as many entries as the titles array or get throws ArrayIndexOutOfBoundsException.
        final ArrayList<String[] > list = new ArrayList<String[]>();
        String [] titles = getResources().getStringArray(R.array.explain_title);
        String [] details = getResources().getStringArray(R.array.explain_detail);
        for(int i = 0; i<titles.length;i++){
            list.add(new String[]{titles[i],details[i]});
        }

        RecyclerView rv = ( RecyclerView) instructions.findViewById(R.id.rv_explain);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        // Adds mSpace pixels below every item and no other offset, giving even gaps in the list.
        class MyDecoration extends RecyclerView.ItemDecoration{

            int mSpace;

            MyDecoration( int space){
                mSpace = space;
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = mSpace;
            }
        }
        // 29.4dp turned into pixels for the current screen density.
        rv.addItemDecoration(new MyDecoration(DisplayUtil.dip2px(this, 29.4f)));

        rv.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
               // Uses the inflater from initUI, which an inner class may capture because it is
               // never reassigned.
               return new MyViewHolder(inflater.inflate(R.layout.explain, null));
            }



            @Override
            public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int i) {
                ((MyViewHolder)viewHolder).setInfo(list.get(i));
            }


            @Override
            public int getItemCount() {
                return list.size();
            }

            class MyViewHolder extends RecyclerView.ViewHolder{

                TextView title;
                TextView detail;

                MyViewHolder(View itemView) {
                    super(itemView);
                    title = (TextView) itemView.findViewById(R.id.explain_title);
                    detail = (TextView) itemView.findViewById(R.id.explain_detail);
                }
                void setInfo(String[] info){
                    title.setText(info[0]);
                    detail.setText(info[1]);
                }
            }
        });
        // instantiateItem only returns the two views and never adds them, so they are added to the
        // pager directly here, in page order.
        MyAdapter adapter = new MyAdapter();
        centerViewPager.setAdapter(adapter);
        centerViewPager.addView(defaultView);
        centerViewPager.addView(instructions);
        adapter.notifyDataSetChanged();
        showView();
        Intent intent = getIntent();
        // The "page" extra is used only when it is 0 or 1; any other value leaves the pager on its
        // first page.
        if (intent.hasExtra("page")) {
            int page = intent.getIntExtra("page", 0);
            if (page == 1 || page == 0) {
                centerViewPager.setCurrentItem(page);
            }
        }

    }

    void goToSetting(){
        startActivityForResult(new Intent(MyCenterActivity.this, SettingActiviy_.class), requestSetting);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen reports logout with keyLogin "0"; every cached user field kept here
        // is cleared, and showView then checks the cache token again to pick the logged-out
        // layout.
        switch (requestCode) {
            case requestSetting: {
                if (resultCode == RESULT_OK && data != null && data.hasExtra(SettingActiviy.keyLogin)) {
                    String result = data.getStringExtra(SettingActiviy.keyLogin);
                    if ("0".equals(result)) {
                        // 退出登录
                        token = null;
                        userId = null;
                        userData = null;
                        status = null;
                        refundType = null;
                        showView();
                    }
                }
            }
            break;
            // A login result of "1" reloads token, user id and status from the cache; the refund
            // type is only kept for status "1", matching how setStatusImg reads it.
            case requestLogin: {
                if (resultCode == RESULT_OK && data.hasExtra(SettingActiviy.keyLogin)) {
                    String result = data.getStringExtra(SettingActiviy.keyLogin);
                    if ("1".equals(result)) {
                        // 登录成功
                        token = mACache.getAsString("access_token");
                        userId = mACache.getAsString("user_id");
                        status = mACache.getAsString("0");
                        if ("1".equals(status)) {
                            refundType = mACache.getAsString("refund_type");
                        } else {
                            refundType = null;
                        }
                        showView();
                    }
                }
            }
            break;
        }
    }

    /**
     * Runs on the main thread for each posted LoginModel.Data; both requests go out together, so
     * the order their callbacks arrive in is not fixed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUserInfo(LoginModel.Data dat) {
        loadUser(dat.getR1_UserId());
        getUserStatus(dat.getR1_UserId());
    }
    /**
     * An empty id sends no request; only a successful response with code "10000" updates the
     * views.
     */
    private void loadUser(String userId){
        if (!TextUtils.isEmpty(userId)) {
            apiHelper.getUserInfo(userId, getHttpUIDelegate(),"", new ApiCallback<UserInfoModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, UserInfoModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && (data!=null)) {
                        if(data.code.equals("10000")){
                            showInfo(data.getData(), phone);

                        }
                    }
                }
            });
        }
    }

    /**
     * Checks the cache on every call rather than the token field, so it follows logins and logouts
     * made by other screens.
     */
    boolean checkLogin(){
        return checkLogin(false);
    }

    /**
     * With isGoToLogin true a missing token also shows a toast and opens the login screen for a
     * requestLogin result; SINGLE_TOP reuses that screen if it is already on top.
     */
    private boolean checkLogin(boolean isGoToLogin) {
        String acccessToken = mACache.getAsString("access_token");
        if (TextUtils.isEmpty(acccessToken)) {
            if(isGoToLogin) {
                toast(R.string.not_login);
                startActivityForResult(new Intent(this, LoginActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), requestLogin);
            }
            return false;
        }
        return true;
    }

    /**
     * One listener shared by every clickable row, the login button, the photo and the credit
     * label, dispatching on the view id.
     */
    View.OnClickListener layoutLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // 登录界面
                case R.id.btn_login: {
                    startActivityForResult(new Intent(MyCenterActivity.this, LoginActivity_.class), requestLogin);
                }
                break;
                case R.id.iv_photo:{
                    // With no status the login screen is started without a request code, so
                    // onActivityResult is not called when it closes.
                    if (status == null) {
                        startActivity(new Intent(MyCenterActivity.this, LoginActivity_.class));
                        break;
                    }
                    // Every branch below returns or throws, so this case never falls through into
                    // the wallet case.
                    switch (status) {
                        case "3":
                            startActivity(new Intent(MyCenterActivity.this, PersonalDataActivity_.class));
                            return;
                        case "1":
                            // Status "1": refund type "2" or "3" opens personal data, "1" opens
                            // the deposit screen, and any other value does nothing.
                            if ("2".equals(refundType                      ) || "3".equals(refundType)) {
                                // 充值过押金，进入到个人信息界面
                                startActivity(new Intent(MyCenterActivity.this, PersonalDataActivity_.class));
                                return;
                            }
                            if ("1".equals(refundType)){
                                // 充值过金额，进入到押金界面
                                startActivity(new Intent(MyCenterActivity.this, DepositActivity_.class));
                                return;
                            }
                            return;
                        case "2":
                            // 需要填写认证信息，进入到身份认证界面
                            startActivity(new Intent(MyCenterActivity.this, IdentityVerifyActivity_.class));
                            return;
                        // Any other non-null status, for example "4", throws and ends the
                        // activity.
                        default:
                            throw new RuntimeException("un known status");
                    }



                }
                // The wallet screen gets the status data as an extra only when it has been kept.
                case R.id.layout_my_wallet: {
                    if (userData == null)
                        startActivity(new Intent(MyCenterActivity.this, MyWalletActivity_.class));
                    else {
                        startActivity(new Intent(MyCenterActivity.this, MyWalletActivity_.class).putExtra(keyUserData, userData));
                    }
                }
                break;
                case R.id.layout_my_route:
                    startActivity(new Intent(MyCenterActivity.this, MyRouteActivity_.class));
                    break;
                case R.id.layout_my_msg:
                    startActivity(new Intent(MyCenterActivity.this, MyMsgActivity_.class).putExtra(MyMsgActivity.keyMsg, msgData));
                    break;
                case R.id.layout_invitation:
                    startActivity(new Intent(MyCenterActivity.this, InviteFriendActivity_.class));

                    break;
                case R.id.layout_guide:
                    startActivity(new Intent(MyCenterActivity.this, UserServiceActivity_.class));
                    break;
                case R.id.tv_status:
                    startActivity(new Intent(MyCenterActivity.this, CreditActivity_.class));
                break;
            }
        }
    };


    /**
     * On code "10000" the status and, for status "1", the refund type of this activity are
     * updated and the credit label drawn again. The balance is read but not kept.
     */
    private void getUserStatus(String userid){
        if (!TextUtils.isEmpty(userid)) {
            apiHelper.getUserStatus(userid, getHttpUIDelegate(), "", new ApiCallback<UserStatusModel>() {
                @Override
                public void onApiCallback(HttpResponse response, UserStatusModel data, boolean isCached) {
                    super.onApiCallback(response, data, isCached);
                    if (response.isSuccessful() && data != null) {
                        if (data.code.equals("10000")) {
                            MyCenterActivity.this.status = data.getData().getR1_Status();
                            if ("1".equals(status)){
                                MyCenterActivity.this.refundType = data.getData().getR2_RefundType();
                            }
                            data.getData().getR3_Balance();
                            // The credit label is drawn with the credit shown last.
                            setStatusImg(credit);
                        }
                    }
                }
            });
        }
    }

    /**
     * When logged in, cached user info is shown at once if present; otherwise a default photo and
     * the masked phone are shown until loadUser fills them in. When logged out, status is cleared
     * so a photo tap opens the login screen.
     */
    private void showView() {
        if (checkLogin()) {
            mLayNickName.setVisibility(View.VISIBLE);
            mBtnLogin.setVisibility(View.GONE);
            phone = mACache.getAsString("user_phone");
            // This local shadows the userData field and has a different type; the field is left
            // unchanged.
            UserInfoModel.Data  userData = (UserInfoModel.Data) mACache.getAsObject("user_info");
            if(userData != null)
                showInfo(userData, phone);
            else {
                mIvPhoto.setImageResource(R.drawable.headphoto);
                mTvNickName.setText(StringUtils.getBarrierPhone(phone));
                loadUser(mACache.getAsString("user_id"));
            }
            if(skipToInstruction.getVisibility() == View.VISIBLE)
                skipToInstruction.setVisibility(View.GONE);
            if(layoutRidingInfo.getVisibility() != View.VISIBLE)
                layoutRidingInfo.setVisibility(View.VISIBLE);

        } else {
            mLayNickName.setVisibility(View.GONE);
            mBtnLogin.setVisibility(View.VISIBLE);
            mIvPhoto.setImageResource(R.drawable.headphoto);
            status = null;
            if(skipToInstruction.getVisibility() != View.VISIBLE)
                skipToInstruction.setVisibility(View.VISIBLE);
            if(layoutRidingInfo.getVisibility() == View.VISIBLE)
                layoutRidingInfo.setVisibility(View.GONE);
        }
    }
    /**
     * Sets the nickname, photo, ride and save counts, then takes status and refund type from the
     * cache, overwriting any values fetched earlier by getUserStatus.
     */
    void showInfo(UserInfoModel.Data data, String phone){
        String name = data.getR1_User().getNickname();
        mTvNickName.setText(TextUtils.isEmpty(name)? StringUtils.getBarrierPhone(phone): name);
        String imageUrl = data.getR1_User().getImageUrl();
        if(!TextUtils.isEmpty(imageUrl)){
            // The regex matches a backslash followed by a slash, so an escaped URL such as
            // "a\/b.png" becomes "a/b.png".
            String url = imageUrl.replaceAll("\\\\/", "/");
            ImageLoaderManager.setLoadPhoto(url,mIvPhoto);
        }
        mTvRide.setText(String.valueOf(data.getR5_Riding()));
        mTvSave.setText(String.valueOf(data.getR3_Save()));
        this.status = mACache.getAsString("0");
        this.refundType = mACache.getAsString("refund_type");
        this.credit = data.getR4_Credit();
        // The credit label is drawn when the status is cached and, for status "1", the refund type
        // too. Otherwise the status is fetched from the server first.
        if (!TextUtils.isEmpty(status) && (!"1".equals(status) || !TextUtils.isEmpty(refundType))){
            setStatusImg(data.getR4_Credit());
        }else {
            getUserStatus(mACache.getAsString("user_id"));
        }
    }

    /**
     * Writes the authorization text, then appends the credit: status "1", refund type "2" and
     * credit 80 give the authorized text followed by "80". A null status leaves the label as it
     * was.
     */
    private void setStatusImg( int r4_credit) {
        if (status == null) return;
        if (status.equals("3")) {
            mTvCredit.setText(getString(R.string.autherized));
        } else if (status.equals("1")) {
            if ("3".equals(refundType) || "2".equals(refundType)){
                mTvCredit.setText(getString(R.string.autherized));
            }else
                mTvCredit.setText(getString(R.string.un_autherized));
        } else
                mTvCredit.setText(getString(R.string.un_autherized));
        mTvCredit.append(String.valueOf(r4_credit));
    }

    /**
     * Serves the two fixed views; instantiateItem does not add them to the container, relying on
     * the direct addView calls in initUI, and returns null for any position past 1.
     */
    class MyAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes only the view that belongs to the position being destroyed.
            if (position == 0) {
                container.removeView(defaultView);
            }else if (position == 1){
                container.removeView(instructions);
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches its key because instantiateItem returns the view itself as the key.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem( ViewGroup container, int position) {

            return position ==0?defaultView:position==1?instructions:null;
        }
    }

}
