package com.rallelix.selvyimageprocessing;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Holds at most one native image, referenced by the ByteBuffer that saveBitmap returns. Rotate,
 * crop, resize and perspective change that image in place. With no image stored, edits do nothing,
 * the find methods return 2 (the value of DocumentArea.FIND_FAIL) and getBitmapFromNativeImage
 * returns null.
 */
public class BitmapEdit {
    static {
        // 라이브러리 로드
        SelvyImageProcessing.init();
    }

    /**
     * Null means no image is stored. Only saveBitmapToNative sets it and only releaseNativeImage
     * clears it.
     */
    private ByteBuffer mNativeImage = null;

    /**
     * Bitmap 저장
     *
     * @param src Original Bitmap
     */
    public void saveBitmapToNative(Bitmap src) {
        // Release the previous image before replacing it. Otherwise its handle is overwritten and
        // can no longer be passed to releaseBitmap.
        if (mNativeImage != null)
            releaseNativeImage();

        // If saveBitmap returns null, the object stays empty and every later call takes the
        // no-image path.
        mNativeImage = saveBitmap(src);
    }

    /**
     * Native 이미지 회전
     *
     * @param degree 회전 각도
     */
    public void rotateNativeImage(int degree) {
        // 이미지가 없으면 무시
        if(mNativeImage == null)
            return;

        // 이미지 회전
        rotateBitmap(degree, mNativeImage);
    }

    /**
     * Native 이미지 잘라내기
     *
     * @param rect 잘라낼 영역
     */
    public void cropNativeImage(Rect rect) {
        // 이미지가 없으면 무시
        if(mNativeImage == null)
            return;

        // 이미지 잘라내기
        cropBitmap(rect.left, rect.top, rect.right, rect.bottom, mNativeImage);
    }

    /**
     * Native 이미지 리사이즈
     *
     * @param dstWidth  조절할 너비
     * @param dstHeight 조절할 높이
     */
    public void resizeNativeImage(int dstWidth, int dstHeight) {
        // 이미지가 없으면 무시
        if(mNativeImage == null)
            return;

        // 이미지 리사이즈
        resizeBitmap(dstWidth, dstHeight, mNativeImage);
    }

    /**
     * Native 이미지 원근 변환
     *
     * @param points    영역 좌표 [x1,y1,x2,y2,x3,y3,x4,y4]
     * @param dstWidth  이미지 너비
     * @param dstHeight 이미지 높이
     */
    public void perspectiveNativeImage(int[] points, int dstWidth, int dstHeight) {
        // 이미지가 없으면 무시
        if(mNativeImage == null)
            return;

        // 이미지 원근 변환
        perspectiveBitmap(points, dstWidth, dstHeight, mNativeImage);
    }

    /**
     * Native 이미지 영역 검출
     *
     * @param documentType              문서 종류 (DocumentArea.FIND_IDCARD, DocumentArea.FIND_BUSINESSCARD, DocumentArea.FIND_DOCUMENT, DocumentArea.FIND_ALL)
     * @param output                    검출 결과
     * @param onlyFindInnerRectangle    내부 사각형 검출 여부
     * @param useWhiteBalance           화이트밸런스 이용 여부
     * @return                          DocumentArea 결과 값 참고, 이미지가 없으면 2
     */
    public int findNativeImage(int documentType, int[] output, boolean onlyFindInnerRectangle, boolean useWhiteBalance){
        // 이미지가 없으면 실패
        if(mNativeImage == null)
            return DocumentArea.FIND_FAIL;

        // 영역 검출
        return find(documentType, output, mNativeImage, onlyFindInnerRectangle, useWhiteBalance);
    }

    /**
     * Native 이미지 영역 검출
     *
     * @param documentType              문서 종류 (DocumentArea.FIND_IDCARD, DocumentArea.FIND_BUSINESSCARD, DocumentArea.FIND_DOCUMENT, DocumentArea.FIND_ALL)
     * @param output                    검출 결과
     * @param useDetailResult           상세 결과 여부
     * @param onlyFindInnerRectangle    내부 사각형 검출 여부
     * @param useWhiteBalance           화이트밸런스 이용 여부
     * @return                          DocumentArea 결과 값 참고, 이미지가 없으면 2
     */
    public int findCompareNativeImage(int documentType, int[] output, boolean useDetailResult, boolean onlyFindInnerRectangle, boolean useWhiteBalance) {
        // 이미지가 없으면 실패
        if(mNativeImage == null)
            return DocumentArea.FIND_FAIL;

        // 영역 검출
        return findCompare(documentType, output, mNativeImage, useDetailResult, onlyFindInnerRectangle, useWhiteBalance);
    }

    /**
     * 히스토그램 이용 Native 이미지 영역 검출
     *
     * @param documentType              문서 종류 (DocumentArea.FIND_IDCARD, DocumentArea.FIND_BUSINESSCARD, DocumentArea.FIND_DOCUMENT, DocumentArea.FIND_ALL)
     * @param output                    검출 결과
     * @param onlyFindInnerRectangle    내부 사각형 검출 여부
     * @return                          DocumentArea 결과 값 참고, 이미지가 없으면 2
     */
    public int findCompareUseHistogramNativeImage(int documentType, int[] output, boolean onlyFindInnerRectangle)
    {
        // 이미지가 없으면 실패
        if(mNativeImage == null)
            return DocumentArea.FIND_FAIL;

        // 영역 검출
        return findSelectFunction(documentType, 3, output, mNativeImage, true, false, onlyFindInnerRectangle, false);
    }

    /**
     * Native 이미지 반환
     *
     * @return Bitmap Image
     */
    public Bitmap getBitmapFromNativeImage() {
        // 이미지가 없으면 실패
        if(mNativeImage == null)
            return null;

        // Bitmap 이미지 반환
        return getBitmap(mNativeImage);
    }

    /**
     * Native 이미지 Release
     */
    public void releaseNativeImage() {
        // 이미지가 없으면 무시
        if(mNativeImage == null)
            return;

        // 이미지 Release
        releaseBitmap(mNativeImage);
        // Reset to null so later calls see no image and the same buffer is never released twice.
        mNativeImage = null;
    }

    // JNI 함수 정의
    private native ByteBuffer saveBitmap(Bitmap src);
    private native void rotateBitmap(int degree, ByteBuffer src);
    /**
     * Rect's right and bottom edges are passed, not a width and height.
     */
    private native void cropBitmap(int left, int top, int right, int bottom, ByteBuffer src);
    private native void resizeBitmap(int dstWidth, int dstHeight, ByteBuffer src);
    private native void perspectiveBitmap(int[] points, int dstWidth, int dstHeight, ByteBuffer src);
    private native int find(int documentType, int[] output, ByteBuffer src, boolean onlyFindInnerRectangle, boolean useWhiteBalance);
    private native int findCompare(int documentType, int[] output, ByteBuffer src, boolean useDetailResult, boolean onlyFindInnerRectangle, boolean useWhiteBalance);
    /**
     * Called only from findCompareUseHistogramNativeImage, with dogLevel 3, isBoundaryWhite true,
     * isHSV false and useDetailResult false.
     */
    private native int findSelectFunction(int documentType, int dogLevel, int[] output, ByteBuffer nativeImage, boolean isBoundaryWhite, boolean isHSV, boolean onlyFindInnerRectangle, boolean useDetailResult);
    private native Bitmap getBitmap(ByteBuffer nativeImage);
    private native void releaseBitmap(ByteBuffer nativeImage);
}
