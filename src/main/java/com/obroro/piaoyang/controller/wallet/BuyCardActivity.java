/*
 * Loads the list of purchasable cards from the server and shows it in a RecyclerView. initUI wires
 * the adapter's click callback and then sends the request. The response callback stores the list
 * in the activity field and passes it to the adapter. A tap sends the month text, price and id of
 * the row at that position to the pay screen for a result. On success, the result data is passed
 * unchanged to this screen's own caller and the screen finishes.
 */
package com.obroro.piaoyang.controller.wallet;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.CardListModel;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_buy_card)
public class BuyCardActivity extends BaseBackActivity {

    RecyclerView rvCardInfo;
    MyAdapter adapter = null;
    /**
     * Request code used both to start the pay screen and to match its result.
     */
    int requestPay = 0;
    /**
     * Filled from the server response; the click callback reads price and id from it by row
     * position.
     */
    List<CardListModel.DataBean> list;

    @AfterViews
    void initUI() {
        rvCardInfo = (RecyclerView) findViewById(R.id.rv_buy_card);
        rvCardInfo.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter(this);
        adapter.setCallBack(new IClick() {
            @Override
            public void onClick(int position, String description) {
                // The position indexes the activity's list, which the adapter also shows; the
                // description is the month text built in onBindViewHolder.
                startActivityForResult(new Intent(BuyCardActivity.this, PayCardActivity_.class)
                                .putExtra(PayCardActivity.keyDescription, description)
                                .putExtra(PayCardActivity.keyPrice, list.get(position).getPrice())
                                .putExtra(PayCardActivity.keyOrderId, list.get(position).getId())
                        , requestPay);
            }
        });
        rvCardInfo.setAdapter(adapter);
        requestDisplayInfo();
        // This line runs right after the request is sent; the field is assigned again in the
        // response callback when the list arrives.
        list = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestPay && resultCode == RESULT_OK) {
            // The pay screen's data is passed on unchanged to whichever screen started this one.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void requestDisplayInfo() {
        showDisplayInfo();
    }

    void showDisplayInfo() {
        apiHelper.getCardList(getHttpUIDelegate(), getString(R.string.loading), new
                ApiCallback<CardListModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, CardListModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data != null) {
                    // Only the success code "10000" replaces the list; any other code is shown as
                    // a toast and the old rows remain.
                    if ("10000".equals(data.getCode())) {
                        list = data.getData();
                        adapter.setList(list);
                        adapter.setList(list);
                    } else {
                        toast(data.getCodeMsg());
                    }
                }
            }
        });
    }

    /**
     * Binds each card row and reports taps through IClick; a null list shows zero rows.
     */
    private static class MyAdapter extends RecyclerView.Adapter {

        Context context;
        List<CardListModel.DataBean> list;
        String timeDescription;
        String payUnit;
        LayoutInflater inflater;
        IClick callBack;

        public void setCallBack(IClick callBack) {
            this.callBack = callBack;
        }

        /**
         * Replaces the list and redraws every row; passing null empties the view through
         * getItemCount.
         */
        public void setList(List<CardListModel.DataBean> list) {
            this.list = list;
            this.notifyDataSetChanged();
        }

        MyAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.callBack = null;
            // Template whose "*" is replaced with the number of months for each row.
            timeDescription = context.getString(R.string.card_time);
            payUnit = context.getString(R.string.yuan);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent view, so no layout parameters come from the RecyclerView.
            return new MyViewHolder(inflater.inflate(R.layout.item_buy_card, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CardListModel.DataBean data = list.get(position);

            int day;
            try {
                // The day value must be an integer string; anything else throws a RuntimeException
                // and stops binding.
                day = Integer.parseInt(data.getDay());
            } catch (NumberFormatException e) {
                throw new RuntimeException("number format e from service day");
            }
            // Whole months come from day / 30; for example "90" gives 3 and the m_3 background,
            // "45" gives 1 and m_1, and "20" gives 0 and the default card_view background.
            final String time = timeDescription.replace("*", String.valueOf(day / 30));
            String price = data.getPrice() + payUnit;
            switch (day / 30) {
                case 1:
                    holder.itemView.setBackgroundResource(R.drawable.m_1);
                    break;
                case 3:
                    holder.itemView.setBackgroundResource(R.drawable.m_3);
                    break;
                case 6:
                    holder.itemView.setBackgroundResource(R.drawable.m_6);
                    break;
                case 12:
                    holder.itemView.setBackgroundResource(R.drawable.m_12);
                    break;
                default:
                    holder.itemView.setBackgroundResource(R.drawable.card_view);
            }

            ((MyViewHolder) holder).setData(time, price);

            // The listener captures the position at bind time and passes the same month text that
            // is shown.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callBack != null) {
                        callBack.onClick(position, time);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            TextView tvPrice;
            TextView tvTime;

            public MyViewHolder(View itemView) {
                super(itemView);
                tvPrice = (TextView) itemView.findViewById(R.id.tv_card_price);
                tvTime = (TextView) itemView.findViewById(R.id.tv_card_time);
            }

            void setData(String time, String price) {
                // The row is left unchanged if either text is null.
                if (time != null && price != null) {
                    tvTime.setText(time);
                    tvPrice.setText(price);
                }
            }
        }
    }

    /**
     * Callback from the adapter to the activity carrying the tapped row position and its month
     * text.
     */
    interface IClick {
        void onClick(int position, String description);
    }
}
