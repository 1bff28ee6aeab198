/*
 * Gives each server call its own method. Every method builds its parameter map with params(), with
 * keys named p1_, p2_ and so on in argument order. It then passes the Config path, the map, the
 * delegate, the message, the result class and the callback to post(). post() hands them to
 * Http.post and keeps each returned HttpCancel in cancels. cancelAll() cancels every kept handle
 * and empties the list. post and cancelAll lock the helper, so adding a handle and clearing the
 * list can't interleave.
 */
package com.obroro.piaoyang.http;

import android.content.Context;

import com.obroro.piaoyang.Config;
import com.obroro.piaoyang.http.core.HttpCancel;
import com.obroro.piaoyang.model.AlipayModel;
import com.obroro.piaoyang.model.BOderModel;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.CardInfoModel;
import com.obroro.piaoyang.model.CardListModel;
import com.obroro.piaoyang.model.CheckReserveModel;
import com.obroro.piaoyang.model.CreateOrderModel;
import com.obroro.piaoyang.model.CreditHistoryModel;
import com.obroro.piaoyang.model.FaultModel;
import com.obroro.piaoyang.model.GetPicModel;
import com.obroro.piaoyang.model.LastRideModel;
import com.obroro.piaoyang.model.LockModel;
import com.obroro.piaoyang.model.LockStatusModel;
import com.obroro.piaoyang.model.LoginModel;
import com.obroro.piaoyang.model.MacModel;
import com.obroro.piaoyang.model.MsgListModel;
import com.obroro.piaoyang.model.MyCouponModel;
import com.obroro.piaoyang.model.MyCreditModel;
import com.obroro.piaoyang.model.MyInvitationModel;
import com.obroro.piaoyang.model.MyRouteModel;
import com.obroro.piaoyang.model.NearbyBikeModel;
import com.obroro.piaoyang.model.OrderInfoModel;
import com.obroro.piaoyang.model.OrderListModel;
import com.obroro.piaoyang.model.RechargeListModel;
import com.obroro.piaoyang.model.ReserveModel;
import com.obroro.piaoyang.model.RideFinishModel;
import com.obroro.piaoyang.model.RidingModel;
import com.obroro.piaoyang.model.RouteDetailModel;
import com.obroro.piaoyang.model.UserImgModel;
import com.obroro.piaoyang.model.UserInfoModel;
import com.obroro.piaoyang.model.UserStatusModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's calls to its server. Each posts its parameters to one path of Config; the answer goes
 * to the callback on the delegate's thread. cancelAll() drops what this helper sent.
 */
public class ApiHelper {
    /**
     * Passed to every Http.post call for as long as the helper lives.
     */
    private final Context context;
    /**
     * Holds the handle of each request sent through post() that returned one. It grows with every
     * call and is emptied only by cancelAll.
     */
    private final List<HttpCancel> cancels = new ArrayList<>();

    public ApiHelper(Context context) {
        this.context = context;
    }

    /**
     * Handles are cancelled in the order they were added, then the list is cleared, so a second
     * call finds nothing left to cancel.
     */
    public synchronized void cancelAll() {
        for (HttpCancel cancel : cancels) {
            cancel.cancel();
        }
        cancels.clear();
    }

    /**
     * Every public method ends here. The message and the result class are passed through
     * unchanged, and the flag is true for every request.
     */
    private synchronized <T> void post(String path, HttpRequestParams params, HttpUIDelegate delegate, String message,
                                       Class<T> clazz, ApiCallback<T> callback) {
        // The request is started while the helper's lock is held, and its handle is added under
        // the same lock, so a concurrent cancelAll either sees the handle or runs before the
        // request starts.
        HttpCancel cancel = Http.post(context, path, params, delegate, message, true, clazz, callback);
        // A null handle is not kept, so cancelAll has nothing to cancel for that request.
        if (cancel != null) {
            cancels.add(cancel);
        }
    }

    /**
     * Builds the map from arguments that alternate key and value. Indexes 0, 2, 4 … are cast to
     * String keys, and the element after each is its value. The count must be even and the keys
     * must be Strings. For example, params("p1_UserId", "42", "p2_Page", 3) gives two entries.
     * With no arguments the map is empty, as in getRechargeAmounts, getCardList and getPics.
     */
    private static HttpRequestParams params(Object... keysAndValues) {
        HttpRequestParams params = new HttpRequestParams();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Values go in as Objects, so int and double arguments such as page, deviceType and
            // latitude arrive boxed; how they become text is up to HttpRequestParams.
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * The time and the sign are made by the caller and only forwarded here; this method adds
     * nothing to them.
     */
    public void sendCode(String phone, String time, String sign, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        post(Config.SEND_CODE, params("p1_Phone", phone, "p2_Time", time, "p3_Sign", sign), delegate, message, BaseDTOModel.class, callback);
    }

    /**
     * deviceType is an int and travels boxed as p5_DeviceType; the other five values are strings.
     */
    public void Login(String phone, String code, String appVer, String model, int deviceType, String sdkVer, HttpUIDelegate delegate, String message, ApiCallback<LoginModel> callback) {
        post(Config.LOGIN, params("p1_Phone", phone, "p2_Code", code, "p3_AppVer", appVer, "p4_Model", model, "p5_DeviceType", deviceType, "p6_SdkVer", sdkVer), delegate, message, LoginModel.class, callback);
    }

    /**
     * Sends only the user id; the reply is read as the plain BaseDTOModel with code and message.
     */
    public void LogOut(String userId, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        post(Config.LOGOUT, params("p1_UserId", userId), delegate, message, BaseDTOModel.class, callback);
    }

    public void getUserInfo(String userId, HttpUIDelegate delegate, String message, ApiCallback<UserInfoModel> callback) {
        post(Config.GET_USER_INFO, params("p1_UserId", userId), delegate, message, UserInfoModel.class, callback);
    }

    /**
     * Like getUserInfo it sends only p1_UserId, but its reply is read as UserStatusModel.
     */
    public void getUserStatus(String userId, HttpUIDelegate delegate, String message, ApiCallback<UserStatusModel> callback) {
        post(Config.GET_USER_STATUS, params("p1_UserId", userId), delegate, message, UserStatusModel.class, callback);
    }

    public void changeNickname(String userId, String nickname, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        post(Config.CHANGE_NICKNAME, params("p1_UserId", userId, "p2_Nickname", nickname), delegate, message, BaseDTOModel.class, callback);
    }

    public void changePhone(String userId, String phone, String idCard, String code, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        // Sends four values: the user id, the new phone, the ID card number and the verification
        // code.
        post(Config.CHANGE_PHONE, params("p1_UserId", userId, "p2_Phone", phone, "p3_IdCard", idCard, "p4_Code", code), delegate, message, BaseDTOModel.class, callback);
    }

    public void updateImg(String userId, String img, HttpUIDelegate delegate, String message, ApiCallback<UserImgModel> callback) {
        post(Config.UPDATE_IMG, params("p1_UserId", userId, "p2_Img", img), delegate, message, UserImgModel.class, callback);
    }

    public void getIdVerify(String userId, String realName, String idCard, HttpUIDelegate delegate, String message, ApiCallback<AlipayModel> callback) {
        // The reply of the identity check is read as AlipayModel, not as a base model.
        post(Config.ID_VERIFY, params("p1_UserId", userId, "p2_RealName", realName, "p3_IdCard", idCard), delegate, message, AlipayModel.class, callback);
    }

    public void myCredit(String userId, HttpUIDelegate delegate, String message, ApiCallback<MyCreditModel> callback) {
        post(Config.MY_CREDIT, params("p1_UserId", userId), delegate, message, MyCreditModel.class, callback);
    }

    /**
     * type is a string and page an int, so p2_Type and p3_Page differ in boxed type.
     */
    public void myCreditHistory(String userId, String type, int page, HttpUIDelegate delegate, String message, ApiCallback<CreditHistoryModel> callback) {
        post(Config.MY_CREDIT_HISTORY, params("p1_UserId", userId, "p2_Type", type, "p3_Page", page), delegate, message, CreditHistoryModel.class, callback);
    }

    public void myInvitation(String userId, HttpUIDelegate delegate, String message, ApiCallback<MyInvitationModel> callback) {
        post(Config.MY_INVITATION, params("p1_UserId", userId), delegate, message, MyInvitationModel.class, callback);
    }

    public void myCoupon(String userId, int page, HttpUIDelegate delegate, String message, ApiCallback<MyCouponModel> callback) {
        // Paged like myCreditHistory, but the page is the second parameter here.
        post(Config.MY_COUPON, params("p1_UserId", userId, "p2_Page", page), delegate, message, MyCouponModel.class, callback);
    }

    public void exchangeCoupon(String userId, String code, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        post(Config.EXCHANGE_COUPON, params("p1_UserId", userId, "p2_Code", code), delegate, message, BaseDTOModel.class, callback);
    }

    public void getMsg(String userId, HttpUIDelegate delegate, String message, ApiCallback<MsgListModel> callback) {
        post(Config.GET_MSG, params("p1_UserId", userId), delegate, message, MsgListModel.class, callback);
    }

    public void getMyRoute(String userId, int page, HttpUIDelegate delegate, String message, ApiCallback<MyRouteModel> callback) {
        // Returns one page of routes; getRouteDetail then takes a routeId as p2_RouteId.
        post(Config.GET_MY_ROUTE, params("p1_UserId", userId, "p2_Page", page), delegate, message, MyRouteModel.class, callback);
    }

    public void getRouteDetail(String userId, String routeId, HttpUIDelegate delegate, String message, ApiCallback<RouteDetailModel> callback) {
        post(Config.GET_ROUTE_DETAIL, params("p1_UserId", userId, "p2_RouteId", routeId), delegate, message, RouteDetailModel.class, callback);
    }

    public void getLastRide(String userId, HttpUIDelegate delegate, String message, ApiCallback<LastRideModel> callback) {
        post(Config.GET_LAST_RIDE, params("p1_UserId", userId), delegate, message, LastRideModel.class, callback);
    }

    public void getNearby(String userId, double latitude, double longitude, HttpUIDelegate delegate, String message, ApiCallback<NearbyBikeModel> callback) {
        // Coordinates go as doubles here, while faultRepair takes its latitude and longitude as
        // strings.
        post(Config.GET_NEARBY, params("p1_UserId", userId, "p2_Latitude", latitude, "p3_Longitude", longitude), delegate, message, NearbyBikeModel.class, callback);
    }

    public void reserveBike(String userId, String bikeNo, HttpUIDelegate delegate, String message, ApiCallback<ReserveModel> callback) {
        // reserveBike, cancelBook and checkReserve all post the user id first; only reserveBike
        // adds a bike number.
        post(Config.RESERVE_BIKE, params("p1_UserId", userId, "p2_BikeNo", bikeNo), delegate, message, ReserveModel.class, callback);
    }

    public void cancelBook(String userId, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        post(Config.CANCEL_BOOK, params("p1_UserId", userId), delegate, message, BaseDTOModel.class, callback);
    }

    public void checkReserve(String userId, HttpUIDelegate delegate, String message, ApiCallback<CheckReserveModel> callback) {
        post(Config.CHECK_RESERVE, params("p1_UserId", userId), delegate, message, CheckReserveModel.class, callback);
    }

    public void getRiding(String userId, HttpUIDelegate delegate, String message, ApiCallback<RidingModel> callback) {
        post(Config.GET_RIDING, params("p1_UserId", userId), delegate, message, RidingModel.class, callback);
    }

    public void sendRidingLocation(String userId, String bikeNo, double latitude, double longitude, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        // Sends one position per call, along with the bike number.
        post(Config.SEND_RIDING_LOCATION, params("p1_UserId", userId, "p2_BikeNo", bikeNo, "p3_Latitude", latitude, "p4_Longitude", longitude), delegate, message, BaseDTOModel.class, callback);
    }

    public void rideFinish(String userId, HttpUIDelegate delegate, String message, ApiCallback<RideFinishModel> callback) {
        post(Config.RIDE_FINISH, params("p1_UserId", userId), delegate, message, RideFinishModel.class, callback);
    }

    public void getGift(String userId, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        post(Config.GET_GIFT, params("p1_UserId", userId), delegate, message, BaseDTOModel.class, callback);
    }

    public void getBlueToothPermision(String userId, String url, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        // Posts a url as p2_Url, the same key that unlocking uses.
        post(Config.GET_BYCYCLE_PERMISION, params("p1_UserId", userId, "p2_Url", url), delegate, message, BaseDTOModel.class, callback);
    }

    public void getMac(String userId, String lockNo, HttpUIDelegate delegate, String message, ApiCallback<MacModel> callback) {
        // Asks by lock number; the reply is read as MacModel.
        post(Config.GET_BYCYCLE_MAC, params("p1_UserId", userId, "p2_LockNo", lockNo), delegate, message, MacModel.class, callback);
    }

    public void createBluetoothOrder(String userId, String lockNo, HttpUIDelegate delegate, String message, ApiCallback<BOderModel> callback) {
        // Creating a bluetooth order returns BOderModel. updateBluetoothOrder and finishOrder then
        // post a logId together with the same lock number.
        post(Config.GET_CREATE_B_ORDER, params("p1_UserId", userId, "p2_LockNo", lockNo), delegate, message, BOderModel.class, callback);
    }

    public void updateBluetoothOrder(String userId, String logId, String lockNo, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        post(Config.UPDATE_B_ORDER, params("p1_UserId", userId, "p2_LogId", logId, "p3_LockNo", lockNo), delegate, message, BaseDTOModel.class, callback);
    }

    public void finishOrder(String userId, String logId, String lockNo, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        post(Config.FINISH_B_ORDER, params("p1_UserId", userId, "p2_LogId", logId, "p3_LockNo", lockNo), delegate, message, BaseDTOModel.class, callback);
    }

    public void unlocking(String userId, String url, HttpUIDelegate delegate, String message, ApiCallback<LockModel> callback) {
        // The url goes as p2_Url, and the reply is read as LockModel.
        post(Config.UNLOCKING, params("p1_UserId", userId, "p2_Url", url), delegate, message, LockModel.class, callback);
    }

    public void checkLock(String userId, String lockNo, HttpUIDelegate delegate, String message, ApiCallback<LockStatusModel> callback) {
        // Asks for a lock's status by lock number; the reply is read as LockStatusModel.
        post(Config.CHECK_LOCK, params("p1_UserId", userId, "p2_LockNo", lockNo), delegate, message, LockStatusModel.class, callback);
    }

    public void createOrder(String userId, String amount, int payType, String payWay, String cardId, HttpUIDelegate delegate, String message, ApiCallback<CreateOrderModel> callback) {
        // payType is an int and cardId a string; the overload below takes an int card id.
        post(Config.CREATE_ORDER, params("p1_UserId", userId, "p2_Amount", amount, "p3_PayType", payType, "p4_PayWay", payWay, "p5_CardId", cardId), delegate, message, CreateOrderModel.class, callback);
    }

    /**
     * An order for a ride card: the card's id goes with it.
     */
    public void createOrder(String userId, String amount, int payType, String payWay, int cardId, HttpUIDelegate delegate,
                            String message, ApiCallback<CreateOrderModel> callback) {
        // Turns the int card id into text and then delegates, so both overloads send the same
        // p5_CardId key; for example, 7 is sent as "7".
        createOrder(userId, amount, payType, payWay, String.valueOf(cardId), delegate, message, callback);
    }

    public void checkOrder(String userId, String orderNo, HttpUIDelegate delegate, String message, ApiCallback<OrderInfoModel> callback) {
        post(Config.CHECK_ORDER, params("p1_UserId", userId, "p2_OrderNo", orderNo), delegate, message, OrderInfoModel.class, callback);
    }

    public void getOrderList(String userId, HttpUIDelegate delegate, String message, ApiCallback<OrderListModel> callback) {
        // WalletDetailActivity reads this list and shows each order's p2_Amount, p3_PayType and
        // p4_PayTime.
        post(Config.GET_ORDER_LIST, params("p1_UserId", userId), delegate, message, OrderListModel.class, callback);
    }

    public void getRechargeAmounts(HttpUIDelegate delegate, String message, ApiCallback<RechargeListModel> callback) {
        // Takes no user id; the map is empty.
        post(Config.GET_RECHARGE_AMOUNTS, params(), delegate, message, RechargeListModel.class, callback);
    }

    public void refund(String userId, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        post(Config.REFUND, params("p1_UserId", userId), delegate, message, BaseDTOModel.class, callback);
    }

    public void cancelRefund(String userId, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        // Sends only the user id; RefundActivity treats a reply code of "10000" as success.
        post(Config.CANCEL_REFUND, params("p1_UserId", userId), delegate, message, BaseDTOModel.class, callback);
    }

    public void getCardList(HttpUIDelegate delegate, String message, ApiCallback<CardListModel> callback) {
        // Like getRechargeAmounts, it posts an empty map.
        post(Config.GET_CARD_LIST, params(), delegate, message, CardListModel.class, callback);
    }

    public void getCardInfo(String userId, HttpUIDelegate delegate, String message, ApiCallback<CardInfoModel> callback) {
        post(Config.GET_CARD_INFO, params("p1_UserId", userId), delegate, message, CardInfoModel.class, callback);
    }

    public void getFaultList(String userId, HttpUIDelegate delegate, String message, ApiCallback<FaultModel> callback) {
        post(Config.GET_FAULT_LIST, params("p1_UserId", userId), delegate, message, FaultModel.class, callback);
    }

    public void faultRepair(String userId, String bikeNo, String faultIds, String imgUrls, String note, String type, String latitude, String longitude, String status, HttpUIDelegate delegate, String message, ApiCallback<BaseDTOModel> callback) {
        // The widest call, with nine keys from p1_UserId to p9_Status, all of them strings,
        // including the coordinates.
        post(Config.FAULT_REPAIR, params("p1_UserId", userId, "p2_BikeNo", bikeNo, "p3_FaultIds", faultIds, "p4_ImgUrls", imgUrls, "p5_Note", note, "p6_Type", type, "p7_Latitude", latitude, "p8_Longitude", longitude, "p9_Status", status), delegate, message, BaseDTOModel.class, callback);
    }

    public void updateRepairImg(String userId, String img, HttpUIDelegate delegate, String message, ApiCallback<UserImgModel> callback) {
        // Same keys as updateImg, but posted to a different path.
        post(Config.UPDATE_REPAIR_IMG, params("p1_UserId", userId, "p2_Img", img), delegate, message, UserImgModel.class, callback);
    }

    /**
     * The start-up pictures.
     */
    public void getPics(HttpUIDelegate delegate, ApiCallback<GetPicModel> callback) {
        // Takes no message from the caller and passes an empty one instead.
        post(Config.GET_PICS, params(), delegate, "", GetPicModel.class, callback);
    }
}
