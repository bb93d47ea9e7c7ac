/*
 * Validates user input with regular expressions: email, mobile number and password format, plus a
 * password strength score. The strength check runs three stages in order: a substring blacklist,
 * then runs of one repeated character, then the longest stretch shared with keyboard rows, digit
 * runs and the alphabet, found by longestCommonSubstring. The first stage that decides returns at
 * once.
 */
package com.dorvania.yicamera.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringValidator {

    /**
     * 验证邮箱
     */
    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        // Requires a local part, an @, a domain containing a dot and a final label of at least two
        // letters; matches() makes the whole string fit.
        String CHECK_EMAIL_FORMAT = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
        return Pattern.compile(CHECK_EMAIL_FORMAT).matcher(email).matches();
    }

    /**
     * 验证密码
     * -密码家使用数字、小写英文和大写英文+特殊字符4选3必须使用
     * -密码长度至少8个字符
     */
    public static boolean isValidPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        // Each lookahead rejects strings built from only two of the four classes (digits,
        // lowercase, uppercase, symbols), so at least three are needed. The trailing .{7,15} after
        // at least one character means at least 8 characters in total. For example "Abcd1234"
        // passes, while "abcd1234" fails the first lookahead.
        String CHECK_PASSWORD_FORMAT = "^(?![0-9a-z]+$)(?![0-9A-Z]+$)(?![0-9\\W_]+$)(?![a-z\\W_]+$)(?![a-zA-Z]+$)(?![A-Z\\W_]+$)[a-zA-Z0-9\\W_]+.{7,15}$";
        Pattern pattern = Pattern.compile(CHECK_PASSWORD_FORMAT);
        // A second check limits every character to printable ASCII from space to tilde, so letters
        // outside ASCII fail even when the first pattern matches.
        String CHECK_PASSWORD_CHARACTOR = "^[\\x20-\\x7e]+$";
        Pattern patternChar = Pattern.compile(CHECK_PASSWORD_CHARACTOR);
        Matcher matcher = pattern.matcher(password);
        Matcher matcherChar = patternChar.matcher(password);
        if (matcher.matches() && matcherChar.matches()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 检查密码强度功能，返回值代表检查结果，-1代表弱密码，0代表中等强度，1代表强密码
     */
    public static int checkPasswordStrength(String pwd) {
        String[] blacklist = {
                "abcabc",
                "abc123",
                "a1b2c3",
                "aaa111",
                "123qwe",
                "admin",
                "password",
                "p@ssword",
                "passwd",
                "iloveyou",
                "5201314",
                "asdw"
        };
        for (int i = 0; i < blacklist.length; i++) {
            // The blacklist is a case-sensitive substring test, so "Admin1!" is not caught by
            // "admin" but "myadmin" is.
            if (pwd.contains(blacklist[i])) {
                return -1;
            }
        }
        String CHECK_PASSWORD_FORMAT = "^.*(.)\\1{3,}.*$"; //连续4个字符则为弱
        Pattern weak = Pattern.compile(CHECK_PASSWORD_FORMAT);
        String CHECK_PASSWORD_FORMAT2 = "^.*(.)\\1{2}.*$"; //连续3个字符则为中
        Pattern medium = Pattern.compile(CHECK_PASSWORD_FORMAT2);
        Matcher weakMatcher = weak.matcher(pwd);
        Matcher mediumMatcher = medium.matcher(pwd);
        // Four equal characters in a row are weak and three are medium; "aaaa" gives -1 and
        // "Xaaa9" gives 0.
        if (weakMatcher.matches()) {//条件1 连续4个字符则为弱
            return -1;
        } else if (mediumMatcher.matches()) {//条件2 连续3个字符则为中
            return 0;
        }
        List<String> strings = new ArrayList<>();
        strings.add("0123456789");
        strings.add("9876543210");
        strings.add("zxcvbnm");
        strings.add("zxcvbnm".toUpperCase());
        strings.add("asdfghjkl");
        strings.add("asdfghjkl".toUpperCase());
        strings.add("qwertyuiop");
        strings.add("qwertyuiop".toUpperCase());
        strings.add("abcdefghijklmnopqrstuvwxyz");
        strings.add("abcdefghijklmnopqrstuvwxyz".toUpperCase());
        int maxLength = 0;
        // Finds the longest stretch the password shares with any sequence; "9abc!Kp2" shares "abc"
        // with the alphabet, length 3, so it scores 0.
        for (String sequence : strings) {
            String common = longestCommonSubstring(pwd, sequence);
            if (common.length() > maxLength) {
                maxLength = common.length();
            }
        }
        if (maxLength > 3) {//条件3 密码出现有序的形式(abc,abcd,12345)
            return -1;
        } else if (maxLength == 3) {
            return 0;
        }

        return 1;

    }

    /**
     * 手机号验证
     *
     * @param phoneNum
     * @return 验证通过返回true
     */
    public static boolean isValidPhone(final String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            return false;
        }
        // Accepts exactly 11 digits beginning with 1, such as "13800000000".
        String CHECK_CELLPHONE_FORMAT = "^1([\\d]{10})$";
        return Pattern.compile(CHECK_CELLPHONE_FORMAT).matcher(phoneNum).matches();
    }

    //辅助函数
    public static String longestCommonSubstring(String str1, String str2) {
        String maxStr = "";
        for (int i = 0; i < str1.length(); i++) {
            for (int j = i; j <= str1.length(); j++) {
                String tmp = str1.substring(i, j);
                if (str2.indexOf(tmp) != -1
                        && tmp.length() > maxStr.length()) {
                    maxStr = tmp;
                }
            }
        }
        return maxStr;
    }

}
