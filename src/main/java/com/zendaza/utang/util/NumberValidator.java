/*
 * Tests whether a string is a plain decimal with an optional sign, such as "-3.5" or ".5"; "5."
 * and "1e3" fail.
 */
package com.zendaza.utang.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberValidator {
    public static boolean isNumeric(String str) {
        boolean valid;
        Pattern p;
        Matcher m;

        // 可选正负号，可带小数点
        String eL = "^([+-]?)\\d*\\.?\\d+$";
        p = Pattern.compile(eL);
        m = p.matcher(str);
        valid = m.matches();

        return valid;
    }
}
