// Part of the stand-in of the app's server (see AppServer.java): a bike and its smart lock.
// The lock is a device, so it is a plain stand-in: the server opens it on an unlock, a run
// closes it as a rider closes it by hand, and closing it ends the ride.
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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
    /** the token of the Bluetooth session, and the phone that listens to the lock */
    private byte[] token;
    private Consumer<byte[]> radio;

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

    /**
     * A phone connects to the lock over Bluetooth: frames that the lock sends by itself go to it.
     */
    public synchronized void listen(Consumer<byte[]> radio) {
        this.radio = radio;
        token = null;
    }

    /**
     * A frame that the phone wrote to the lock, encrypted with the bike's key; the lock's answers,
     * encrypted the same way. The frames: 06 01 asks for a token (06 02 xx T0-T3), 05 0E asks
     * the lock's state (05 0F 01 01 closed, 05 0F 01 00 open), 05 01 06 P0-P5 T0-T3 unlocks
     * (05 02 01 00 opened, 05 02 01 01 refused), 05 0C resets (05 0D 01 00).
     */
    public synchronized List<byte[]> hear(byte[] encrypted) {
        byte[] f = crypt(Cipher.DECRYPT_MODE, encrypted);
        List<byte[]> answers = new ArrayList<>();
        if (f[0] == 0x06 && f[1] == 0x01) {
            token = new byte[4];
            random.nextBytes(token);
            answers.add(frame(0x06, 0x02, 0x07, token[0], token[1], token[2], token[3]));
        } else if (f[0] == 0x05 && token != null && Arrays.equals(token, Arrays.copyOfRange(f, f[1] == 0x01 ? 9 : 4, f[1] == 0x01 ? 13 : 8))) {
            switch (f[1]) {
                case 0x0E:
                    answers.add(frame(0x05, 0x0F, 0x01, open ? 0x00 : 0x01));
                    break;
                case 0x01:
                    boolean right = Arrays.equals(pass, Arrays.copyOfRange(f, 3, 9));
                    open |= right;
                    answers.add(frame(0x05, 0x02, 0x01, right ? 0x00 : 0x01));
                    break;
                case 0x0C:
                    answers.add(frame(0x05, 0x0D, 0x01, 0x00));
                    break;
                default:
                    break;
            }
        }
        return answers;
    }

    /**
     * The rider pushed the lock shut: a connected phone hears 05 08 01 00.
     */
    synchronized void closed() {
        open = false;
        if (radio != null) {
            radio.accept(frame(0x05, 0x08, 0x01, 0x00));
        }
    }

    private byte[] frame(int... bytes) {
        byte[] plain = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            plain[i] = (byte) bytes[i];
        }
        return crypt(Cipher.ENCRYPT_MODE, plain);
    }

    private byte[] crypt(int mode, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
