/*
 * Pins PasswordChecker.checkStrength on sample passwords, joined by strength as "level/code".
 */
package com.qihoo.safe.connect.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PasswordCheckerTest {
    private static String strength(String password) {
        PasswordChecker.StrengthResult r = PasswordChecker.checkStrength(password);
        return r.level + "/" + r.code;
    }

    @Test
    public void rulesAndLevels() {
        // The level 1 cases here each carry a different nonzero code, while the passwords at
        // levels 2 to 4 all come with code 0.
        assertEquals("1/14", strength("pass word1"));
        assertEquals("1/11", strength("Ab1!"));
        assertEquals("1/12", strength("aaaaaaaa"));
        assertEquals("1/13", strength("87654321"));
        assertEquals("2/0", strength("13572468"));
        assertEquals("2/0", strength("21212121"));
        assertEquals("3/0", strength("abcd1234"));
        assertEquals("4/0", strength("abcd123!"));
    }
}
