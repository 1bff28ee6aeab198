// Part of the stand-in of the app's server (see AppServer.java): a ride, from the unlock to the
// lock's closing, with the positions that the lock reported on the way.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Ride {
    public final String routeId;
    public final String logId;
    public final Bike bike;
    final long start;
    long end;
    /** the lock's positions, WGS-84 {latitude, longitude} */
    final List<double[]> points = new ArrayList<>();
    /** the positions that the rider's phone sent */
    final List<double[]> reported = new ArrayList<>();
    BigDecimal cost = BigDecimal.ZERO;
    BigDecimal gift = BigDecimal.ZERO;
    boolean giftTaken;
    String tickInfo;

    Ride(String routeId, String logId, Bike bike, long start) {
        this.routeId = routeId;
        this.logId = logId;
        this.bike = bike;
        this.start = start;
        points.add(new double[]{bike.latitude, bike.longitude});
    }

    /** metres along the lock's positions */
    public double distance() {
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            metres += metres(points.get(i - 1), points.get(i));
        }
        return metres;
    }

    static double metres(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371009 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
