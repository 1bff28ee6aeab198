// Part of the stand-in of the app's server (see AppServer.java): a bike and its smart lock.
// The lock is a device, so it is a plain stand-in: the server opens it on an unlock, a run
// closes it as a rider closes it by hand, and closing it ends the ride.
package standin;

import java.security.SecureRandom;
import java.util.Locale;

public class Bike {
    private static final SecureRandom random = new SecureRandom();

    public final String bikeNo;
    public final String power;
    public final boolean hasGift;
    public final String destination;
    /** the lock's Bluetooth address, and the key and password it shares with the server */
    public final String mac;
    public final byte[] key = new byte[16];
    public final byte[] pass = new byte[6];
    /** where the lock's GPS puts the bike (WGS-84) */
    double latitude, longitude;
    boolean open;
    /** the user who rides or has reserved the bike */
    String rider, reservedBy;
    long reservedUntil;

    Bike(String[] fields) {
        bikeNo = fields[0];
        latitude = Double.parseDouble(fields[1]);
        longitude = Double.parseDouble(fields[2]);
        power = fields[3];
        hasGift = "1".equals(fields[4]);
        destination = fields[5];
        random.nextBytes(key);
        random.nextBytes(pass);
        byte[] address = new byte[6];
        random.nextBytes(address);
        address[0] &= (byte) 0xFE;
        StringBuilder text = new StringBuilder();
        for (byte b : address) {
            text.append(text.length() > 0 ? ":" : "").append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        mac = text.toString();
    }

    public boolean isOpen() {
        return open;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
