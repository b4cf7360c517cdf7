/*
 * Tests a whole string against a regular expression, returning false for null or empty input and
 * for a pattern that fails to compile.
 */
package com.ixrorix.sdk.libx;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegularCheck {
    public static boolean checkPhoneNumber(String phone){
        // Accepts exactly eleven digits whose first is 1, since matches() needs the whole string
        // to fit the pattern.
        return check(phone, "[1]\\d{10}");
    }

    public static boolean check(String target, String pattern){
        if (TextUtils.isEmpty(target)) return false;
        try {
            Pattern p = Pattern.compile(pattern);// 正则
            Matcher m = p.matcher(target);// 操作的字符串
            return m.matches();
        }catch (Exception e){}
        return false;
    }
}
