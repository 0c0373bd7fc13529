/*
 * Rates a password from 1 to 4 and, for level 1, gives an error code. checkStrength runs rule
 * checks in a fixed priority: illegal characters (14), fewer than 8 characters (11), one repeated
 * character (12), then a run of consecutive digits or letters (13). Each failed rule gives level
 * 1. Otherwise the level depends on how many of digits, letters and symbols appear. hasIllegalChar
 * and containsSymbol list the same symbols, so the two lists must change together.
 */
package com.qihoo.safe.connect.util;

public class PasswordChecker {
    /**
     * 密码长度不能少于 8 个字符
     */
    public static boolean isTooShort(String password) {
        return password.length() < 8;
    }

    /**
     * 不能都是同一字符
     */
    public static boolean isRepeatedChars(String password) {
        // matches() tests the whole string, e.g. "aaaaaaaa" matches but "aaaaaaab" does not; an
        // empty string does not match.
        return password.matches("(.)\\1*");
    }

    /**
     * 不能是连续的数字或者字母（例如：12345、abcde；11111不在考虑范围内）
     */
    public static boolean isSequential(String password) {
        // Only all-digit, all-lowercase or all-uppercase strings qualify, so a mixed-case string
        // such as "abCD" is never sequential.
        if (password.matches("\\d+") || password.matches("[a-z]+") || password.matches("[A-Z]+")) {
            char prev = password.charAt(0);
            boolean ascending = false;

            for (int i = 1; i < password.length(); ++i) {
                char cur = password.charAt(i);
                int diff = (int) cur - (int) prev;

                if (i == 1) {
                    // The first step fixes the direction: "12345" and "54321" pass, "12321" fails
                    // when the step flips and "1357" fails on a step of 2; a single character
                    // returns true.
                    ascending = diff > 0;
                }

                if (diff == 1 || diff == -1) {
                    if (ascending != (diff > 0)) {
                        return false;
                    }
                } else {
                    return false;
                }

                prev = cur;
            }

            return true;

        } else {
            return false;
        }
    }

    /**
     * 非法字符检查，以下字符均属于非法字符：
     * 汉字：hello中文世界
     * 全角标点：，。；（）？：！～
     * 空白字符：制表符號"\t"
     * 特殊字符：表情符号😁🍹
     */
    public static boolean hasIllegalChar(String password) {
        // Whitelist test: anything other than ASCII letters, digits and the listed symbols is
        // illegal, including a space; an empty string fails the + and counts as illegal.
        return !password.matches("^[A-Za-z0-9" +
                "\\@\\#\\$\\%\\~\\`" + "\\!\\^\\&\\*\\(\\)" +
                "\\-\\_\\+\\=" + "\\<\\>\\,\\.\\/\\?" +
                "\\:\\;\"\\'" + "\\{\\}\\[\\]" +
                "\\|\\\\" +
                "]+$");
    }

    /**
     * 是否包含数字
     */
    private static boolean containsDigit(String password) {
        return password.matches(".*\\d.*");
    }

    /**
     * 是否包含字母
     */
    private static boolean containsLetter(String password) {
        return password.matches(".*[a-zA-Z].*");
    }

    /**
     * 是否包含特殊符号
     */
    private static boolean containsSymbol(String password) {
        return password.matches(".*[" +
                "\\@\\#\\$\\%\\~\\`" + "\\!\\^\\&\\*\\(\\)" +
                "\\-\\_\\+\\=" + "\\<\\>\\,\\.\\/\\?" +
                "\\:\\;\"\\'" + "\\{\\}\\[\\]" +
                "\\|\\\\" +
                "].*");
    }

    private static int countCharTypes(String password) {
        int result = 0;

        if (containsDigit(password)) {
            ++result;
        }
        if (containsLetter(password)) {
            ++result;
        }
        if (containsSymbol(password)) {
            ++result;
        }

        return result;
    }

    public static class StrengthResult {
        // 密码强度（1-4，数值越大越强）
        public int level = 0;

        // 强度描述的错误代码
        public int code = 0;

        public StrengthResult(int level, int code) {
            this.level = level;
            this.code = code;
        }
    }

    public static StrengthResult checkStrength(String password) {
        StrengthResult result;

        // Order decides the code: "" gets 14 before the length check, and "aaaa" is reported as
        // too short (11), not as repeated.
        if (hasIllegalChar(password)) {
            result = new StrengthResult(1, 14);

        } else if (isTooShort(password)) {
            result = new StrengthResult(1, 11);

        } else if (isRepeatedChars(password)) {
            result = new StrengthResult(1, 12);

        } else if (isSequential(password)) {
            result = new StrengthResult(1, 13);

        } else {
            // Here the string is non-empty and whitelisted, so count is 1 to 3, e.g. "qwertyui"
            // gives level 2, "qwerty12" level 3 and "qwerty1!" level 4.
            int count = countCharTypes(password);

            if (count >= 3) {
                result = new StrengthResult(4, 0);

            } else if (count >= 2) {
                result = new StrengthResult(3, 0);

            } else {
                result = new StrengthResult(2, 0);
            }
        }

        return result;
    }
}
