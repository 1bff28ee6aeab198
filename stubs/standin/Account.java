// Part of the stand-in of the app's server (see AppServer.java): a user and what the server
// keeps for them.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Account {
    public final String userId;
    String phone;
    public final String invitation;
    String token;
    String nickname;
    String imageUrl;
    String realName, idCard;
    boolean depositPaid;
    /** "1" never paid, "2" refund in progress, "3" refunded */
    String refundType = "1";
    BigDecimal balance = BigDecimal.ZERO, allRecharge = BigDecimal.ZERO, allGive = BigDecimal.ZERO, allUse = BigDecimal.ZERO;
    int credit = 100;
    int invited;
    /** seconds of the ride card's start and end; 0 when the user has none */
    long cardStart, cardEnd;
    boolean usedInvitation;
    /** the Bluetooth unlock under way: {log id, bike number} */
    String[] pendingLog;
    int reservationsToday;
    String reservationDay;
    final List<Coupon> coupons = new ArrayList<>();
    final List<Object[]> creditLog = new ArrayList<>();
    final List<String[]> messages = new ArrayList<>();
    final List<Ride> rides = new ArrayList<>();

    Account(String userId, String phone, String invitation) {
        this.userId = userId;
        this.phone = phone;
        this.invitation = invitation;
    }

    /** "1" no deposit, "2" deposit paid but not verified, "3" ready to ride */
    public String status() {
        return !depositPaid ? "1" : idCard == null ? "2" : "3";
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPhone() {
        return phone;
    }

    public String getRefundType() {
        return refundType;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public String getToken() {
        return token;
    }

    Ride currentRide() {
        return rides.isEmpty() || rides.get(rides.size() - 1).end != 0 ? null : rides.get(rides.size() - 1);
    }

    Ride lastFinishedRide() {
        for (int i = rides.size() - 1; i >= 0; i--) {
            if (rides.get(i).end != 0) {
                return rides.get(i);
            }
        }
        return null;
    }

    static class Coupon {
        final int freeMinutes;
        final long endTime;
        boolean used;

        Coupon(int freeMinutes, long endTime) {
            this.freeMinutes = freeMinutes;
            this.endTime = endTime;
        }
    }
}
