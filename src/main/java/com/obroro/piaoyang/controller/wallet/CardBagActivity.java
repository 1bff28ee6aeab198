/*
 * Shows the user's card page: the ride count read from an intent extra, a list of usage notes from
 * a string array, and a button whose tag chooses between buying and renewing. Buying opens
 * BuyCardActivity for a result. initCardStatus reads the count both from the intent that started
 * this screen and from any successful result intent. When the screen is left, a positive count is
 * sent back to the caller under the same extra key.
 */
package com.obroro.piaoyang.controller.wallet;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_card_bag)
public class CardBagActivity extends BaseBackActivity {

    /**
     * Extra key used both to read the ride count and to return it to the caller.
     */
    public static String keyCardSituation = "3";

    TextView cardStatus; // 卡余额展示
    TextView tvCardSituation; // 卡状态(续卡,购卡)

    /**
     * Tag values stored on the situation button; its click handler compares the current tag with
     * them to choose buy or renew.
     */
    String tagBuy = "0";
    String tagRenew = "1";

    String TAG = " CardBagActivity ";

    /**
     * Request codes matched in onActivityResult; both kinds of result update the count in the same
     * way.
     */
    final int requestBuy = 0;
    final int requestRenew = 1;

    /**
     * -1 means no count has been received yet; back() and onBackPressed return a result only when
     * the count is above 0.
     */
    int day = -1;

    @AfterViews
    void initUi() {
        cardStatus = findViewById(R.id.card_status);
        tvCardSituation = findViewById(R.id.card_situation);
        // The button starts in buy mode.
        tvCardSituation.setTag(tagBuy);
        tvCardSituation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tag that matches neither value makes the click do nothing.
                if (tagRenew.equals(v.getTag())) {
                    renew();
                } else if (tagBuy.equals(v.getTag())) {
                    buyCard();
                }
            }
        });
        showCardExplain();
        // Shows the count passed by the screen that opened this one, if that intent carries the
        // extra.
        initCardStatus(getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestBuy:
                if (resultCode == RESULT_OK) {
                    initCardStatus(data);
                }
                break;
            case requestRenew:
                if (resultCode == RESULT_OK) {
                    initCardStatus(data);
                }
                break;
            default:
                break;
        }
    }

    // 跳转到购卡页面
    private void buyCard() {
        Log.i(TAG, "buyCard: ");
        startActivityForResult(new Intent(this, BuyCardActivity_.class), requestBuy);
    }

    // 续卡
    private void renew() {
        Log.i(TAG, "renew: ");
    }

    // 展示卡的情况(非购买,就是续卡)
    void showCardSituation(String tag) {
        // A null tag, or one equal to the button's current tag, leaves the text unchanged.
        if (tag != null && !tag.equals(tvCardSituation.getTag())) {
            if (tagRenew.equals(tag)) {
                tvCardSituation.setText(getString(R.string.renew));
            } else if (tagBuy.equals(tag)) {
                tvCardSituation.setText(getString(R.string.buy_card));
            }
        }
    }

    // 展示卡的使用注意事项
    void showCardExplain() {
        // Each entry of the string array becomes one row; the adapter's item count is the array
        // length.
        final String[] explains = getResources().getStringArray(R.array.card_explain);
        RecyclerView cardRecyclerView = findViewById(R.id.rv_card_explain);
        // Adds the card_item_space dimension below every row.
        cardRecyclerView.addItemDecoration(new MyDecoration(
                getResources().getDimensionPixelSize(R.dimen.card_item_space)));
        cardRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        final LayoutInflater inflater = getLayoutInflater();
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MyViewHolder(inflater.inflate(R.layout.card_item, null));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((MyViewHolder) holder).textView.setText(explains[position]);
            }

            @Override
            public int getItemCount() {
                return explains.length;
            }

            class MyViewHolder extends RecyclerView.ViewHolder {

                TextView textView;

                MyViewHolder(View itemView) {
                    super(itemView);
                    textView = itemView.findViewById(R.id.card_explain);
                }
            }
        };
        cardRecyclerView.setAdapter(adapter);
    }

    void initCardSituation() {

    }

    void initCardStatus(Intent data) {
        if (data != null && data.hasExtra(keyCardSituation)) {
            // hasExtra has already ruled out a missing key, so the default 0 applies only to a
            // value of another type; for example, 5 turns the card_ride text "*" into "5".
            day = data.getIntExtra(keyCardSituation, 0);
            Log.i(TAG, "initCardSituation: show card situation " + day);
            String ride = getString(R.string.card_ride);
            cardStatus.setText(ride.replace("*", String.valueOf(day)));
        }
    }

    @Override
    protected void back() {
        // A result is reported only once a positive count has been received. Otherwise the caller
        // gets no extra. It is set before the screen finishes, which sends it.
        if (day > 0) {
            setResult(RESULT_OK, new Intent().putExtra(keyCardSituation, day)); // 购卡成功返回
        }
        super.back();
    }

    @Override
    public void onBackPressed() {
        // Same rule as back(): a positive count is returned before the system back closes the
        // screen.
        if (day > 0) {
            setResult(RESULT_OK, new Intent().putExtra(keyCardSituation, day)); // 购卡成功返回
        }
        super.onBackPressed();
    }

    private class MyDecoration extends RecyclerView.ItemDecoration {

        int space;

        MyDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView
                .State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Only the bottom offset is set, so every row, including the last, gets the gap below
            // it.
            outRect.bottom = this.space;
        }
    }
}
