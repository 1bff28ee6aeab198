/*
 * Shared constants for the app: the server base addresses, route paths of the form
 * /Module/Controller/action.html, key names, payment and message type codes, map values and API
 * result codes. BASE_URL ends with an open s= query parameter, and the route paths are kept apart
 * from it. raCodeMsg turns a result code into a user-facing message. The base activities read it
 * when a response carries no message of its own. Several fields are non-final statics, so any code
 * can reassign them while the app runs.
 */
package com.obroro.piaoyang;

import java.util.Map;
import java.util.TreeMap;

public final class Config {
    /**
     * Unlike most names here it is not final, so any code can change it; it starts equal to its
     * own name.
     */
    public static String p2_LogId = "p2_LogId";

    // the server's address; the system property "server.url" points runs and tests at another one
    public static final String BASE_URL = System.getProperty("server.url", "http://app-server.example/index.php?s=");
    /**
     * Fixed in code, unlike BASE_URL, so the server.url system property does not redirect it; it
     * already ends with an open file= parameter.
     */
    public static final String BASE_WEB_URL = "http://app-server.example/index.php?s=/home/Notice/index.html&file=";

    /**
     * Values from here down are plain key strings; renaming a value means anything keyed by the
     * old string is no longer matched.
     */
    public static final String RIDING_STATUS="riding_status";
    public static final String BOOK_FLAG="book_flag";
    public static final String BOOK_NUM="book_number";
    public static final String COUPON_SIZE="coupon_size";
    public static final String USER_INFO="user_info";
    public static final String USER_PHONE = "user_phone";
    public static final String PREF_USER = "user";

    public static final String DEFAULT_PAYMENT="default_payment";

    public static final String ACCESS_TOKEN = "access_token";


    public static final String USER_ID="user_id";

    public static final String PAY_TREAY = "recharge_agreement";
    public static final String USER_TREAY = "user_agr";
    public static final String CREDIT_SCORE = "credit_score";

    /**
     * Not final, unlike the agreement keys above it, so its value can be reassigned at runtime.
     */
    public static String CREDIT_STATEMENT = "credit_agreement";


    //是否第一次打开
    public static final String FIRST_FLAG = "first";



    //是否是登录并缴纳押金用户状态
    public static final String LOGIN_FLAG = "login_flag";

    /**
     * These two card routes are non-final statics, so they can be swapped at runtime, while the
     * lock routes that follow are final.
     */
    public static String GET_CARD_LIST = "/Home/User/getCardList.html";
    public static String GET_CARD_INFO= "/Home/User/getUserCard.html";
    public static final String GET_CREATE_B_ORDER = "/home/Lock/addLog.html";
    public static final String UPDATE_B_ORDER = "/home/Lock/upLogByOpen.html";
    public static final String FINISH_B_ORDER = "/home/Lock/upLogByClose.html";
    //定位
    public static final double MOVE_DISTANCE = 300;
    //定位按钮上面的文字是否显示
    public static final boolean showMapButtonText = true;
    /**
     * Map zoom levels: ZOOM is a float (15) and SEARCH_ZOOM an int (20), so callers needing one
     * type must convert the other.
     */
    public static final float ZOOM = 15f;
    public static final int SEARCH_ZOOM = 20;
    public static final String REFUND_TYPE = "refund_type";
    public static final String FOREGIFT = "foregift";
    public static final String DEPOSITE_INTRODUCE = "deposit_fare";
    public static final String DENUMBER = "denumber";

    /**
     * Non-final key names, reassignable like p2_LogId.
     */
    public static String recharge = "vehicle_recharge";
    public static String return_deposite_way = "return_deposit_way";

    /**
     * Starts null and nothing here fills it, so a reader must handle null until some code assigns
     * an array.
     */
    public static int[] payItems = null;

    public static final String CERTIFICATION = "0";  //认证
    public static final String SYSTEM = "2";  //系统
    /**
     * Type codes are strings, not ints: CERTIFICATION "0", ALIPAY "1", SYSTEM "2", WXPAY "3", so
     * compare them with equals.
     */
    public static final String AlIPAY = "1";
    public static final String WXPAY = "3";

    // 是否打log
    public static final boolean showLog = false;
    /**
     * Page size used for list requests, 20 items per page.
     */
    public static final int I_DEFAULT_PAGE_COUNT = 20;

    // api结果码
    public static final String API_CODE_OK = "10000";
    /**
     * Result codes are strings such as "10000", so a check must use equals; == on strings built
     * from a parsed response would fail.
     */
    public static final String API_CODE_ORDERED = "10047";
    public static final String API_CODE_LACK_MONEY = "10048";
    public static final String API_CODE_PARAM_ERROR = "10001";
    public static final String API_CODE_USED = "10087";
    /**
     * TreeMap keyed by result code; the static block below puts one entry, so a lookup for any
     * other code, including "10000", returns null.
     */
    public static final Map<String, String> raCodeMsg = new TreeMap<String, String>();
    public static final String WX_ORDER_NO = "wx_order_no";

    public static final String ABOUT_QFQ = "about_camel";
    /**
     * Bicycle and lock routes; like the user and pay routes below they are relative paths with no
     * host.
     */
    public static final String GET_BYCYCLE_MAC = "/home/Lock/getBicycleInfo.html";
    public static final String GET_BYCYCLE_PERMISION = "/home/Lock/checkOpenAuth.html";
    public static final String GET_RECHARGE_AMOUNTS = "/home/User/getReList.html";
    public static final String SEND_CODE = "/home/User/sendCode.html";
    public static final String LOGIN = "/home/User/login.html";
    public static final String LOGOUT = "/home/User/logout.html";
    public static final String GET_USER_INFO = "/home/User/getUserInfo.html";
    public static final String GET_USER_STATUS = "/home/User/getUserStatus.html";
    public static final String CHANGE_NICKNAME = "/home/User/upNickname.html";
    public static final String CHANGE_PHONE = "/home/User/upPhone.html";
    public static final String UPDATE_IMG = "/home/User/upHeadImg.html";
    public static final String ID_VERIFY = "/home/User/idVerify.html";
    public static final String MY_CREDIT = "/home/User/getCredit.html";
    public static final String MY_CREDIT_HISTORY = "/home/User/getCreditLog.html";
    public static final String MY_INVITATION = "/home/User/getInvitation.html";
    public static final String MY_COUPON = "/home/User/getCoupon.html";
    public static final String EXCHANGE_COUPON = "/home/User/exchangeCoupon.html";
    public static final String GET_MSG = "/home/User/getMsg.html";
    public static final String GET_MY_ROUTE = "/home/User/getRoutes.html";
    public static final String GET_ROUTE_DETAIL = "/home/User/getRouteDetail.html";
    public static final String GET_LAST_RIDE = "/home/User/getLastRide.html";
    public static final String GET_NEARBY = "/home/Lock/getNearBicycle.html";
    public static final String RESERVE_BIKE = "/home/Lock/reserve.html";
    public static final String CANCEL_BOOK = "/home/Lock/cancelReserve.html";
    public static final String CHECK_RESERVE = "/home/Lock/checkReserve.html";
    public static final String GET_RIDING = "/home/Lock/getRiding.html";
    public static final String SEND_RIDING_LOCATION = "/home/Lock/addLocation.html";
    public static final String RIDE_FINISH = "/home/Lock/rideFinish.html";
    public static final String GET_GIFT = "/home/Lock/getGift.html";
    public static final String UNLOCKING = "/home/Lock/openLock.html";
    public static final String CHECK_LOCK = "/home/Lock/getLockStatus.html";
    public static final String CREATE_ORDER = "/home/Pay/createOrder.html";
    public static final String CHECK_ORDER = "/home/Pay/checkOrder.html";
    public static final String GET_ORDER_LIST = "/home/Pay/getOrderList.html";
    public static final String REFUND = "/home/Pay/refund.html";
    public static final String CANCEL_REFUND = "/home/Pay/cancelRefund.html";
    public static final String GET_FAULT_LIST = "/home/Repair/getFaultList.html";
    public static final String FAULT_REPAIR = "/home/Repair/addRepair.html";
    public static final String UPDATE_REPAIR_IMG = "/home/Repair/upImg.html";
    public static final String GET_PICS = "/home/Notice/getPics.html";
    /**
     * Key names "MAC" and "KEY", kept apart from the lower-case keys above.
     */
    public static final String B_MAC = "MAC";
    public static final String B_KEY = "KEY";

    static {
        // Runs once when Config is first loaded, so the entry for "10010" is in place before any
        // code reads raCodeMsg through the class.
        raCodeMsg.put("10010", "发送失败");
    }
}
