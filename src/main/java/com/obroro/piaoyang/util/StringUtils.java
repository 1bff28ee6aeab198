package com.obroro.piaoyang.util;

public class StringUtils {
    /**
     * An 11-digit mainland mobile number.
     */
    public static boolean checkMobileNO(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /**
     * An 18-character ID card number whose last character is its check digit.
     */
    public static boolean checkIdCard(String idCard) {
        if (idCard == null || !idCard.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
    }

    /**
     * A Bluetooth address such as "AA:BB:CC:DD:EE:FF".
     */
    public static boolean checkMac(String mac) {
        return mac != null && mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
    }

    /**
     * The phone number with its middle four digits hidden: 138****5678.
     */
    public static String getBarrierPhone(String phone) {
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
