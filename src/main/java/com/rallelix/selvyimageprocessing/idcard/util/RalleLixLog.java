package com.rallelix.selvyimageprocessing.idcard.util;

/** No-op logger: every method discards its arguments. */
public class RalleLixLog {

    /**
     * Null tag or message is accepted; callers still build message strings.
     */
    public static void i(String tag, String message) {
    }

    public static void d(String tag, String message) {
    }

    public static void e(String tag, String message) {
    }
}
