package com.qihoo.safe.connect.service;

/**
 * Holds what is left of the confirmation-code resend countdown (the password screen's time
 * counter), so a logout can reset it.
 */
public class TimerService {

    /** Seconds left before a new confirmation code may be requested; 0 when none is running. */
    public static int remainingSeconds = 0;

    public static void clearRemainingSeconds() {
        remainingSeconds = 0;
    }
}
