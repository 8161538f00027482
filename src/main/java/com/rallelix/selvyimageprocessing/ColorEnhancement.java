package com.rallelix.selvyimageprocessing;

import android.graphics.Bitmap;

/**
 * Static wrappers over native image filters. The static block loads the library before any native
 * method is bound.
 */
public class ColorEnhancement {
    static {
        SelvyImageProcessing.init();
    }

    /**
     * Private so the class is only used through its static methods.
     */
    private ColorEnhancement() {
    }

    /**
     * 이미지 배경 제거 함수, Bitmap 원본을 변경한다.
     *
     * @param src 결과 Bitmap
     */
    public static native void removeBackground(Bitmap src);

    /**
     * 이미지 이진화
     *
     * @param src       Bitmap 원본
     * @param dst       이진화된 Bitmap
     * @param threshold 이진화 최소값
     */
    public static native void getBinarizationImage(Bitmap src, Bitmap dst, int threshold);

    /**
     * Like getBinarizationImage, these take a source and a destination Bitmap plus an optional
     * level.
     */
    public static native void imageProcessAuto(Bitmap src, Bitmap dst);

    public static native void imageProcessBrightness(Bitmap src, Bitmap dst, int brightness);

    public static native void imageProcessContrast(Bitmap src, Bitmap dst, int contrast);

    public static native void imageProcessContrastBrightness(Bitmap src, Bitmap dst, int contrast, int brightness);

    public static native void imageProcessSoften(Bitmap src, Bitmap dst, int level);

    public static native void imageProcessSharpen(Bitmap src, Bitmap dst, int level);

    /**
     * 이미지 이진화, 적응 이진화
     *
     * @param src       Bitmap 원본
     * @param dst       이진화된 Bitmap
     * @param windowNxN 이진화 박스 크기(가로x세로, 3:3x3 박스, 5:5x5 박스)
     * @param c         경계선 threshold 점수
     */
    public static native void imageProcessBinarizationAdaptive(Bitmap src, Bitmap dst, int windowNxN, int c);


    /**
     * Values for imageOption in imageProcessSaveToTiff. Pass exactly one of these constants.
     */
    public static final int TIFF_SAVE_JPEG2000 = 1;
    public static final int TIFF_SAVE_BINARY_IMAGE = 2;

    /**
     * Save bitmap to tiff file
     *
     * @param bitmap      save bitmap
     * @param filePath    tiff file path
     * @param imageOption image option - TIFF_SAVE_JPEG2000, TIFF_SAVE_BINARY_IMAGE
     * @param xResolution resolution width, 0: use bitmap's resolution
     * @param yResolution resolution height, 0: use bitmap's resolution
     * @return save result
     */
    public static native boolean imageProcessSaveToTiff(Bitmap bitmap, String filePath, int imageOption, float xResolution, float yResolution);
}
