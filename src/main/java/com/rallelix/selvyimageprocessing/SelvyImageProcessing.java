/*
 * Loads the two native libraries, either by name from the default library path or from a
 * caller-given directory, and keeps the outcome in one static flag. Every public method checks
 * that flag before doing anything else. The license, expiry-date and version queries try the
 * default load when the flag is false, then call their native counterpart. Both load paths load
 * gnustl_shared before SelvyImageProcessing.
 */
package com.rallelix.selvyimageprocessing;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Calendar;
import java.util.Date;

public class SelvyImageProcessing {

    private static final String LIBRARY_NAME_GNUSTL_SHARED = "gnustl_shared";
    private static final String LIBRARY_NAME_SELVY_IMAGE_PROCESSING = "SelvyImageProcessing";

    /**
     * Stays false after a failed load, so later calls retry; once true, both load methods return
     * immediately without reloading.
     */
    private static boolean mIsLibraryLoadSuccess = false;

    public static void init() {
        if (!mIsLibraryLoadSuccess) {
            loadLibrary();
        }
    }

    private static void loadLibrary() {
        if (mIsLibraryLoadSuccess) return;

        try {
            System.loadLibrary(LIBRARY_NAME_GNUSTL_SHARED);
            System.loadLibrary(LIBRARY_NAME_SELVY_IMAGE_PROCESSING);

            mIsLibraryLoadSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            // Load errors are printed and swallowed; callers learn of failure only through the
            // flag or, for the path variant, its return value.
            e.printStackTrace();
            mIsLibraryLoadSuccess = false;
        } catch (Exception e) {
            e.printStackTrace();
            mIsLibraryLoadSuccess = false;
        }
    }

    /**
     * so라이브러리 로드
     *
     * @param path 라이브러리 경로
     * @return 로드 여부
     */
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static boolean loadLibrary(String path) {
        if (mIsLibraryLoadSuccess) return true;

        try {
            // path must be a directory without a trailing slash: "/x/lib" yields
            // "/x/lib/libgnustl_shared.so".
            System.load(path + "/lib" + LIBRARY_NAME_GNUSTL_SHARED + ".so");
            System.load(path + "/lib" + LIBRARY_NAME_SELVY_IMAGE_PROCESSING + ".so");

            mIsLibraryLoadSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            mIsLibraryLoadSuccess = false;
        } catch (Exception e) {
            e.printStackTrace();
            mIsLibraryLoadSuccess = false;
        }

        return mIsLibraryLoadSuccess;
    }


    /**
     * license 유효 여부 확인
     *
     * @param ctx context
     * @return 유효 시 true, 유효하지 않을 시 false
     */
    public static boolean isValidLicense(Context ctx) {
        // If loading still fails, calling the native method throws UnsatisfiedLinkError.
        if (!mIsLibraryLoadSuccess) loadLibrary();

        return nIsValidLicense(ctx);
    }

    private static native boolean nIsValidLicense(Context ctx);

    /**
     * license 파일의 대한 사용 유효 기한 제공
     *
     * @param ctx context
     * @return license 사용 유효 기한
     */
    public static Date getExpiredDate(Context ctx) {
        if (!mIsLibraryLoadSuccess) loadLibrary();

        int[] time = nGetExpiredDate(ctx);

        // A null or wrongly sized result falls back to the current date and time instead of null.
        if (time == null || time.length != 3)
            return new Date();

        Calendar calendar = Calendar.getInstance();
        // Native months are 1-based and Calendar months 0-based, so {y, 3, 15} becomes March 15 at
        // 00:00 local time; milliseconds keep the value from getInstance.
        calendar.set(time[0], time[1] - 1, time[2], 0, 0, 0);

        Date date = calendar.getTime();

        return date;
    }

    private static native int[] nGetExpiredDate(Context ctx);

    /**
     * @return version string
     */
    public static String getVersion() {
        if (!mIsLibraryLoadSuccess) loadLibrary();

        return nGetVersion();
    }

    private static native String nGetVersion();
}
