package com.rallelix.selvyimageprocessing;

import android.graphics.Bitmap;

/**
 * This class is used to detect if image is blurred.
 */
public class BlurDetection {
    static {
        // 라이브러리 로드
        SelvyImageProcessing.init();
    }

    /**
     * Bitmap으로 이미지 탐지
     *
     * @param src           Bitmap 이미지
     * @param isGrgbByCanny 명암대비 여부
     * @param isHSVByHist   히스토그램 전처리 여부
     * @return blur 값
     */
    public static native double getBlurValue(Bitmap src, boolean isGrgbByCanny, boolean isHSVByHist);

    /**
     * Bitmap으로 이미지 탐지, 3x3 마스크 이용
     *
     * @param src          bitmap
     * @param maskMatrix3x3 3x3 로 변환한 매트릭스 (int[], 길이=9)
     * @return blur 값
     */
    public static native double getBlurValue_convolve3x3(Bitmap src, int[] maskMatrix3x3);

    /**
     * byte[] 배열로 이미지 탐지
     * Caution: 1. 너비와 높이 값 바른 값으로 전달 (0 < x)
     *
     * @param src    RGB 형태의 byte 배열 정보
     * @param width  가로길이 (정수, 0 < x)
     * @param height 세로길이(정수, 0 < x)
     * @return blur 값
     */
    public static native double getBlurValue2(byte[] src, int width, int height, boolean isGrgbByCanny, boolean isHSVByHist);

    /**
     * byte[] 배열로 이미지 탐지
     * Caution: 1. 너비와 높이 값 바른 값으로 전달 (0 < x)
     *
     * @param src    RGB 형태의 byte 배열 정보
     * @param width  가로길이 (정수, 0 < x)
     * @param height 세로길이(정수, 0 < x)
     * @return blur 값
     */
    public static double getBlurValue2(byte[] src, int width, int height) {
        // Same as the five-argument form with both options, isGrgbByCanny and isHSVByHist, turned
        // off. width and height are passed on unchanged, so they must still be greater than zero.
        return getBlurValue2(src, width, height, false, false);
    }

    /**
     * byte[] 배열로 이미지 탐지, 3x3 마스크 이용
     *
     * @param src           RGB 형태의 byte 배열 정보
     * @param width         가로길이 (정수, 0 < x)
     * @param height        세로길이(정수, 0 < x)
     * @param maskMatrix3x3 3x3 로 변환한 매트릭스 (int[], 길이=9)
     * @return blur 값
     */
    public static native double getBlurValue2_convolve3x3(byte[] src, int width, int height, int[] maskMatrix3x3);
}
