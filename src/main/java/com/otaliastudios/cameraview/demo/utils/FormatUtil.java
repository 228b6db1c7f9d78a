package com.otaliastudios.cameraview.demo.utils;

public class FormatUtil {

    /** A mainland mobile number: 11 digits, 1 then 3-9 then 9 digits. */
    public static boolean isMobileNO(String mobiles) {
        return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
    }

    /** The SMS code: 6 digits. */
    public static boolean checkcode(String code) {
        return code != null && code.matches("\\d{6}");
    }
}
