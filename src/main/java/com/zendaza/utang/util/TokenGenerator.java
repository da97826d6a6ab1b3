/*
 * Makes a short MD5 token from the current millisecond time, the given string and a random number
 * from 0 to 999.
 */
package com.zendaza.utang.util;

import com.lorrorix.framework.util.Md5Helper;

public class TokenGenerator {
    public static String createRandomToken(String string) {
        return Md5Helper.shortHash(System.currentTimeMillis() + string + (int) (Math.random() * 1000));
    }
}
