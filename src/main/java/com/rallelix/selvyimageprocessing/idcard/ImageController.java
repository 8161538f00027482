/*
 * Wraps native document detection and image editing behind static methods that take a packed type
 * value: the low nibble selects an ID card or A4 document and bits 0x0F00 select landscape or
 * portrait. Each entry point maps its type to DocumentArea's constants and runs detection or
 * editing on a native copy held by a BitmapEdit. It rejects any result with a corner outside the
 * image and releases the native copy. Preview results are rotated into display coordinates by
 * getTransformPointsPreview. checkAreaSimilar passes each new area and the caller's previous one
 * to AreaCheck.check, then stores the new area back for the next frame.
 */
package com.rallelix.selvyimageprocessing.idcard;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import com.rallelix.selvyimageprocessing.BitmapEdit;
import com.rallelix.selvyimageprocessing.BlurDetection;
import com.rallelix.selvyimageprocessing.DocumentArea;

public class ImageController {
    //document aspect ratio
    public static final float ID_CARD_ASPECT_RATIO = 0.6353f;
    public static final float DOCUMENT_A4_ASPECT_RATIO = 1.359f;

    //number of values in a document area (4 points, x and y)
    public static final int SIZE_DOC_AREA_ARRAY = 8;

    // document area return values
    public static final int FIND_AREA_FAIL = 0;
    /**
     * Only FIND_AREA_SIMILAR is treated as a found area; a found area with a corner outside the
     * image is downgraded to FIND_AREA_DIFFERENT.
     */
    public static final int FIND_AREA_SIMILAR = 1;
    public static final int FIND_AREA_DIFFERENT = 2;

    public static final int TYPE_ID_CARD = 1;
    public static final int TYPE_DOCUMENT_A4 = 2;

    /**
     * Orientation bits sit above the low type nibble, so callers combine them by OR, as in
     * ORIENTATION_LANDSCAPE | TYPE_ID_CARD.
     */
    public static final int ORIENTATION_PORTRAIT = 256;
    public static final int ORIENTATION_LANDSCAPE = 512;

    private static final boolean USE_WHITE_BALANCE = true;

    /**
     * transform document area coordinate related to preview degree
     * @param degree preview degree
     * @param previewWidth
     * @param previewHeight
     * @param input image document area
     * @param output transform document area
     */
    private static void getTransformPointsPreview(float degree, int previewWidth, int previewHeight, int[] input, int[] output) {
        if (input == null || output == null)
            return;

        if (degree == 0.0f) {
            // With no rotation the output is a plain copy; input must hold at least output.length
            // values.
            System.arraycopy(input, 0 , output, 0, output.length);
        } else {
            Matrix matrix = new Matrix();
            // Rotates about the frame center; for 90 and 270 the width and height swap, so the
            // translation moves the rotated content back to the origin. Example: 640x480 at 90
            // degrees, (0,0) rotates about (320,240) to (560,-80), and the shift of (-80,80) puts
            // it at (480,0), the top-right of the 480-wide view.
            matrix.postRotate(degree, previewWidth / 2, previewHeight / 2);
            if (degree == 90 || degree == 270) {
                matrix.postTranslate((previewHeight/2 - previewWidth/2), (previewWidth/2 - previewHeight/2));
            }

            float[] src = new float[SIZE_DOC_AREA_ARRAY];
            for (int i = 0; i < src.length; i++) {
                src[i] = input[i];
            }
            float[] dst = new float[SIZE_DOC_AREA_ARRAY];
            matrix.mapPoints(dst, src);

            // Each 90 degrees moves every value two slots, one corner, with wrap-around, so the
            // corner order keeps its starting position in the rotated view; 180 shifts by two
            // corners.
            int addValue = (int)(degree / 45.0f);
            for (int i = 0; i < output.length; i++) {
                output[ (i+addValue) % SIZE_DOC_AREA_ARRAY] = (int) dst[i];
            }
        }
    }


    /**
     * Find document area on preview image
     *
     * @param previewImage  preview image
     * @param previewWidth
     * @param previewHeight
     * @param degree  preview degree
     * @return document area coordinate
     */
    public static int[] findAreaOnPreview(byte[] previewImage, int previewWidth, int previewHeight, int degree)
    {
        // Defaults to an ID card in landscape.
        int type = ORIENTATION_LANDSCAPE | TYPE_ID_CARD;
        return findAreaOnPreview(previewImage, type, previewWidth, previewHeight, degree, false);
    }

    public static int[] findAreaOnPreview(byte[] previewImage, int type , int previewWidth, int previewHeight, int degree)
    {
        return findAreaOnPreview(previewImage, type, previewWidth, previewHeight, degree, false);
    }

    public static int[] findAreaOnPreview(byte[] previewImage, int type , int previewWidth, int previewHeight, int degree, boolean useFindCompare)
    {
        if (previewImage == null || previewImage.length == 0 || previewWidth <= 0 || previewHeight <= 0) {
            return null;
        }

        // Splits the packed type into orientation bits and document kind; any kind other than the
        // two supported returns null.
        int orientation = type & 0x0F00;
        type = type & 0x000F;
        // map to the native document type
        if (type == TYPE_ID_CARD) {
            type = DocumentArea.FIND_IDCARD;
        } else if(type == TYPE_DOCUMENT_A4){
            type = DocumentArea.FIND_DOCUMENT;
        } else {
            return null;
        }

        // A 90 or 270 degree preview frame is rotated relative to the display, so the requested
        // orientation is swapped before searching the unrotated frame.
        if (degree == 90 || degree == 270) {
            if(orientation == ORIENTATION_LANDSCAPE)
                type |= ORIENTATION_PORTRAIT;
            else
                type |= ORIENTATION_LANDSCAPE;
        } else {
            if(orientation == ORIENTATION_LANDSCAPE)
                type |= ORIENTATION_LANDSCAPE;
            else
                type |= ORIENTATION_PORTRAIT;
        }

        int[] output = new int[SIZE_DOC_AREA_ARRAY];

        int ret = DocumentArea.findOnPreview(type, previewImage, previewWidth, previewHeight, previewWidth, USE_WHITE_BALANCE, useFindCompare, output);

        // A found area with any corner off the frame is downgraded, so no coordinates are
        // returned.
        if (ret == FIND_AREA_SIMILAR) {
            for (int i = 0; i < SIZE_DOC_AREA_ARRAY/2; i++) {
                if (output[i*2] < 0 || output[i*2] > (previewWidth - 1) ||
                        output[i*2+1] < 0 || output[i*2+1] > previewHeight - 1) {
                    ret = FIND_AREA_DIFFERENT;
                    break;
                }
            }
        }

        int[] tOutput = null;
        // Only a found, in-frame area is returned, rotated into display coordinates; every other
        // result yields null.
        if (ret == FIND_AREA_SIMILAR) {
            tOutput = new int[SIZE_DOC_AREA_ARRAY];
            getTransformPointsPreview(degree, previewWidth, previewHeight, output, tOutput);
        }

        return tOutput;
    }


    /**
     * find document area on bitmap or guiderect area image
     * if guiderect exist, margin is 1/8 line value. guiderect is two diagonal point
     * @param image
     * @param guideRect
     * @return quad points
     */
    public static int[] findArea(Bitmap image, Rect guideRect)
    {
        int type = ORIENTATION_LANDSCAPE | TYPE_ID_CARD;
        return findArea(image, type, guideRect);
    }

    public static int[] findArea(Bitmap image, int type, Rect guideRect)
    {
        if (image == null || image.isRecycled()) {
            return null;
        }

        int orientation = type & 0x0F00;
        type = type & 0x000F;
        // map to the native document type
        if (type == TYPE_ID_CARD) {
            type = DocumentArea.FIND_IDCARD;
        } else if(type == TYPE_DOCUMENT_A4){
            type = DocumentArea.FIND_DOCUMENT;
        } else {
            return null;
        }

        if(orientation == ORIENTATION_LANDSCAPE)
            type |= ORIENTATION_LANDSCAPE; //default portrait
        else
            type |= ORIENTATION_PORTRAIT;

        PointF movePoint = new PointF(0,0);
        BitmapEdit bitmap = new BitmapEdit();
        bitmap.saveBitmapToNative(image);

        // The guide rect is widened by an eighth of its width on each side and clamped to the
        // image, e.g. (100,100)-(500,350) with margin 50 becomes (50,50)-(550,400). The crop
        // origin is kept so results can be moved back to full-image coordinates.
        if(guideRect != null) {
            int margin = guideRect.width() / 8;
            Rect rect = new Rect();
            rect.left = (guideRect.left - margin) < 0 ? 0 : guideRect.left - margin;
            rect.top = (guideRect.top - margin) < 0 ? 0 : guideRect.top - margin;
            rect.right = ((guideRect.right + margin) > (image.getWidth() - 1)) ? image.getWidth() - 1 : guideRect.right + margin;
            rect.bottom = ((guideRect.bottom + margin) > (image.getHeight() - 1)) ? image.getHeight() - 1 : guideRect.bottom + margin;

            bitmap.cropNativeImage(rect);

            movePoint.set(rect.left, rect.top);
        }

        int[] output = new int[SIZE_DOC_AREA_ARRAY];
        int ret = bitmap.findCompareNativeImage(type, output, false, false, USE_WHITE_BALANCE);
        // The native copy is released right after the search, before any result checks.
        bitmap.releaseNativeImage();

        if (ret == FIND_AREA_SIMILAR) {
            // Coordinates here are relative to the crop but are checked against the full image
            // size.
            for (int i = 0; i < SIZE_DOC_AREA_ARRAY/2; i++) {
                if (output[i*2] < 0 || output[i*2] > (image.getWidth() - 1) ||
                        output[i*2+1] < 0 || output[i*2+1] > image.getHeight() - 1) {
                    ret = FIND_AREA_DIFFERENT;
                    break;
                }
            }
        }

        if(ret != FIND_AREA_SIMILAR){
            output = null;
        }

        if(output != null){
            // Shifts each corner by the crop origin, giving full-image coordinates; without a
            // guide rect the shift is zero.
            for(int i = 0 ; i < output.length / 2 ; ++i){
                output[i * 2] += movePoint.x;
                output[i * 2 + 1] += movePoint.y;
            }
        }

        return output;
    }


    public static Bitmap rotateImage(Bitmap image, int degree, boolean recycle) {
        if (image == null || image.isRecycled())
            return null;

        // Normalizes to 0-359, e.g. -90 becomes 270 and 450 becomes 90; a zero angle skips
        // rotation and just copies.
        if (degree < 0)
            degree = 360 + degree;
        degree = degree % 360;

        BitmapEdit bitmap = new BitmapEdit();
        bitmap.saveBitmapToNative(image);
        // Recycling happens after the pixels are copied to the native image, so the caller's
        // bitmap can be freed early.
        if (recycle)
            recycleBitmap(image);

        if (degree != 0)
            bitmap.rotateNativeImage(degree);

        Bitmap result = bitmap.getBitmapFromNativeImage();
        bitmap.releaseNativeImage();

        return result;
    }


    public static Bitmap cropBitmap(Bitmap image, Rect cropRect, boolean recycle) {
        if (image == null || image.isRecycled())
            return null;

        BitmapEdit bitmap = new BitmapEdit();
        bitmap.saveBitmapToNative(image);
        if (recycle)
            recycleBitmap(image);

        // A null or empty crop rect yields an unchanged copy.
        if(cropRect != null && ! cropRect.isEmpty())
            bitmap.cropNativeImage(cropRect);

        Bitmap ret = bitmap.getBitmapFromNativeImage();
        bitmap.releaseNativeImage();

        return ret;
    }


    /**
     * get perspective-corrected image with document area and width of output image
     * @param image
     * @param docArea
     * @param width
     * @param recycle
     * @return
     */
    public static Bitmap perspectiveBitmap(Bitmap image, int[] docArea, int width, boolean recycle) {
        int type = ORIENTATION_LANDSCAPE | TYPE_ID_CARD;
        return perspectiveBitmap(image, type, docArea, width, recycle);
    }

    public static Bitmap perspectiveBitmap(Bitmap image, int type, int[] docArea, int width, boolean recycle){
        if (image == null || image.isRecycled())
            return null;

        int orientation = type & 0x0F00;
        type = type & 0x000F;
        // map to the native document type
        if (type == TYPE_ID_CARD) {
            type = DocumentArea.FIND_IDCARD;
        } else if(type == TYPE_DOCUMENT_A4){
            type = DocumentArea.FIND_DOCUMENT;
        } else {
            return null;
        }

        // Rejects docArea when any corner lies outside the image; this runs before recycling, so
        // on failure the caller's bitmap stays usable. docArea must hold eight values.
        for (int i = 0; i < SIZE_DOC_AREA_ARRAY/2; i++) {
            if (docArea[i*2] < 0 || docArea[i*2] > (image.getWidth() - 1)){
                return null;
            } else if(docArea[i*2+1] < 0 || docArea[i*2+1] > image.getHeight() - 1){
                return null;
            }
        }

        BitmapEdit bitmap = new BitmapEdit();
        bitmap.saveBitmapToNative(image);
        if (recycle)
            recycleBitmap(image);

        float ratio = 0f;
        int height = 0;

        // Output height is width times the ratio: at width 1000 a landscape ID card gives 635, a
        // portrait one 1574, portrait A4 1359 and landscape A4 735.
        if(orientation == ORIENTATION_LANDSCAPE){
            if(type == DocumentArea.FIND_IDCARD)
                ratio = ID_CARD_ASPECT_RATIO;
            else if(type == DocumentArea.FIND_DOCUMENT)
                ratio = 1.0f / DOCUMENT_A4_ASPECT_RATIO;
        } else {
            if(type == DocumentArea.FIND_IDCARD)
                ratio = 1.0f / ID_CARD_ASPECT_RATIO;
            else if(type == DocumentArea.FIND_DOCUMENT)
                ratio = DOCUMENT_A4_ASPECT_RATIO;
        }
        height = (int) (width * ratio);
        bitmap.perspectiveNativeImage(docArea, width, height);

        Bitmap result = bitmap.getBitmapFromNativeImage();
        bitmap.releaseNativeImage();

        return result;
    }

    /**
     * crop and perspective-correct image at once, input is original document image and guiderect , quadpoints
     * if guiderect exist, margin is 1/8 line value. guiderect is two diagonal point
     * if guiderect is null, quadpoints are used
     * @param image
     * @param guideRect
     * @param quadPoints
     * @param recycle
     * @return crop, perspective corrected image
     */
    public static Bitmap makeCroppedImage(Bitmap image, Rect guideRect, PointF[] quadPoints, boolean recycle){
        int type = ORIENTATION_LANDSCAPE | TYPE_ID_CARD;
        return makeCroppedImage(image, type, guideRect, quadPoints, recycle);
    }

    public static Bitmap makeCroppedImage(Bitmap image, int type, Rect guideRect, PointF[] quadPoints, boolean recycle){
        if(image == null || image.isRecycled())
            return null;

        int orientation = type & 0x0F00;
        type = type & 0x000F;
        // map to the native document type
        if (type == TYPE_ID_CARD) {
            type = DocumentArea.FIND_IDCARD;
        } else if(type == TYPE_DOCUMENT_A4){
            type = DocumentArea.FIND_DOCUMENT;
        } else {
            return null;
        }

        Bitmap result = null;
        int[] quad = new int[SIZE_DOC_AREA_ARRAY];
        BitmapEdit bitmap = new BitmapEdit();
        bitmap.saveBitmapToNative(image);
        boolean findSuccess = false;
        int imageWidth;
        int imageHeight;

        // Without a guide rect, the first four quadPoints are used as-is in full-image coordinates.
        // At least four points are needed, otherwise nothing is produced.
        if(guideRect == null){
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();

            if(quadPoints != null && quadPoints.length >= 4){
                for(int i = 0; i < 4; i++){
                    quad[i * 2] = (int)quadPoints[i].x;
                    quad[i * 2 + 1] = (int)quadPoints[i].y;
                }
                findSuccess = true;
            }

        } else {
            int inputType;
            if(orientation == ORIENTATION_LANDSCAPE)
                inputType = type | ORIENTATION_LANDSCAPE; //default portrait
            else
                inputType = type | ORIENTATION_PORTRAIT;

            // With a guide rect the area is searched inside it, widened by an eighth of its height
            // per side and clamped. The corners stay relative to the crop, which matches the
            // cropped native image they are later corrected on.
            int margin = guideRect.height() / 8;
            Rect rect = new Rect();
            rect.left = (guideRect.left - margin) < 0 ? 0 : guideRect.left - margin;
            rect.top = (guideRect.top - margin) < 0 ? 0 : guideRect.top - margin;
            rect.right = ((guideRect.right + margin) > (image.getWidth() - 1)) ? image.getWidth() - 1 : guideRect.right + margin;
            rect.bottom = ((guideRect.bottom + margin) > (image.getHeight() - 1)) ? image.getHeight() - 1 : guideRect.bottom + margin;

            // The bounds check below uses the crop size, since the detected corners are
            // crop-relative.
            imageWidth = rect.width();
            imageHeight = rect.height();

            bitmap.cropNativeImage(rect);

            int ret = bitmap.findCompareNativeImage(inputType, quad, false, false, USE_WHITE_BALANCE);
            if (ret == FIND_AREA_SIMILAR)
                findSuccess = true;
        }

        if (findSuccess) {
            for (int i = 0; i < quad.length/2; i++) {
                if (quad[i * 2] < 0 || quad[i * 2] > (imageWidth - 1) ||
                        quad[i * 2 + 1] < 0 || quad[i * 2 + 1] > imageHeight - 1) {
                    findSuccess = false;
                    break;
                }
            }
        }

        // The caller's bitmap is recycled only on success; on failure it stays valid and null is
        // returned, while the native copy is released on both paths.
        if(findSuccess){
            if (recycle)
                recycleBitmap(image);

            // Output width is fixed at 2000, so a landscape ID card comes out 2000x1270.
            int width = 2000;
            float ratio = 0f;
            int height = 0;

            if(orientation == ORIENTATION_LANDSCAPE){
                if(type == DocumentArea.FIND_IDCARD)
                    ratio = ID_CARD_ASPECT_RATIO;
                else if(type == DocumentArea.FIND_DOCUMENT)
                    ratio = 1.0f / DOCUMENT_A4_ASPECT_RATIO;
            } else {
                if(type == DocumentArea.FIND_IDCARD)
                    ratio = 1.0f / ID_CARD_ASPECT_RATIO;
                else if(type == DocumentArea.FIND_DOCUMENT)
                    ratio = DOCUMENT_A4_ASPECT_RATIO;
            }
            height = (int) (width * ratio);
            bitmap.perspectiveNativeImage(quad, width, height);

            result = bitmap.getBitmapFromNativeImage();
        }
        bitmap.releaseNativeImage();

        return result;
    }

    /**
     * check the document area prev to latest
     * @param previewImage
     * @param previewWidth
     * @param previewHeight
     * @param degree
     * @param docInfo
     * @return
     */
    public static int checkAreaSimilar(byte[] previewImage, int previewWidth, int previewHeight, int degree, int[] docInfo){
        int type = ORIENTATION_LANDSCAPE | TYPE_ID_CARD;
        return checkAreaSimilar(previewImage, type, previewWidth, previewHeight, degree, docInfo, null, false);
    }

    public static int checkAreaSimilar(byte[] previewImage, int type, int previewWidth, int previewHeight, int degree, int[] docInfo){
        return checkAreaSimilar(previewImage, type, previewWidth, previewHeight, degree, docInfo, null, false);
    }

    /**
     * Searches the current preview, converts the found area to display coordinates and compares it
     * with the area in docInfo. Whenever an in-bounds area is found, docInfo is overwritten with
     * it, so the next frame is compared against this one. Returns FIND_AREA_FAIL when nothing
     * valid is found.
     */
    public static int checkAreaSimilar(byte[] previewImage, int type, int previewWidth, int previewHeight, int degree, int[] docInfo, Rect guideRect, boolean useFindCompare) {
        if (docInfo == null)
            return FIND_AREA_FAIL;

        int orientation = type & 0x0F00;
        type = type & 0x000F;
        // map to the native document type
        if (type == TYPE_ID_CARD) {
            type = DocumentArea.FIND_IDCARD;
        } else if(type == TYPE_DOCUMENT_A4){
            type = DocumentArea.FIND_DOCUMENT;
        } else {
            return FIND_AREA_FAIL;
        }

        if (degree == 90 || degree == 270) {
            if(orientation == ORIENTATION_LANDSCAPE)
                type |= ORIENTATION_PORTRAIT;
            else
                type |= ORIENTATION_LANDSCAPE;
        } else {
            if(orientation == ORIENTATION_LANDSCAPE)
                type |= ORIENTATION_LANDSCAPE;
            else
                type |= ORIENTATION_PORTRAIT;
        }

        int[] area = new int[SIZE_DOC_AREA_ARRAY];
        int ret;
        Rect rectGuideTR = new Rect();
        if(guideRect == null || guideRect.isEmpty()){
            ret = DocumentArea.findOnPreview(type, previewImage, previewWidth, previewHeight, previewWidth, USE_WHITE_BALANCE, useFindCompare, area);
            rectGuideTR.set( 0, 0, previewWidth - 1, previewHeight - 1);
        } else {

            // guideRect is in display coordinates and is mapped back onto the unrotated frame.
            // Example at 90 degrees with a 640x480 frame: (100,50)-(300,200) becomes
            // (50,180)-(200,380).
            switch (degree){
                case 90:
                    rectGuideTR.set(guideRect.top, previewHeight - guideRect.right, guideRect.bottom, previewHeight - guideRect.left);
                    break;
                case 180:
                    rectGuideTR.set(previewWidth - guideRect.right, previewHeight - guideRect.bottom, previewWidth - guideRect.left, previewHeight - guideRect.top);
                    break;
                case 270:
                    rectGuideTR.set(previewWidth - guideRect.bottom, guideRect.left, previewWidth - guideRect.top, guideRect.right);
                    break;
                default:
                    rectGuideTR.set(guideRect.left, guideRect.top, guideRect.right, guideRect.bottom);
                    break;
            }

            // A guide rect that falls outside the frame after mapping fails without searching.
            if(rectGuideTR.left < 0 || rectGuideTR.top < 0 || rectGuideTR.right > previewWidth || rectGuideTR.bottom > previewHeight){
                ret = FIND_AREA_FAIL;
            } else {
                ret = DocumentArea.findOnPreviewCrop(type, previewImage, previewWidth, previewHeight, previewWidth, rectGuideTR.left, rectGuideTR.top, rectGuideTR.right, rectGuideTR.bottom, USE_WHITE_BALANCE, useFindCompare, area);
            }
        }

        if(ret == FIND_AREA_SIMILAR){
            // Detected corners are relative to the searched region, so they must fit within its
            // size; this loop does not stop at the first bad corner, but the result is the same.
            Rect rectImage = new Rect(0, 0, rectGuideTR.width() - 1, rectGuideTR.height() - 1);

            for (int i = 0; i < area.length/2; i++) {
                if(!rectImage.contains(area[i * 2], area[i * 2 + 1])){
                    ret = FIND_AREA_DIFFERENT;
                }
            }
        }

        if(ret == FIND_AREA_SIMILAR){
            // Moves corners from region-relative to frame coordinates before rotating them for
            // display.
            for(int i = 0 ; i < area.length / 2 ; ++i){
                area[i * 2] += rectGuideTR.left;
                area[i * 2 + 1] += rectGuideTR.top;
            }

            // transform coordinate related to preview degree
            int[] tempArea = new int[SIZE_DOC_AREA_ARRAY];
            getTransformPointsPreview(degree, previewWidth, previewHeight, area, tempArea);

            // docInfo holds the previous area and must have at least eight values.
            boolean check = AreaCheck.check(docInfo, tempArea);

            // return document area to documentInfo
            System.arraycopy(tempArea, 0, docInfo, 0, tempArea.length);

            if (check)
                return FIND_AREA_SIMILAR;
            else
                return FIND_AREA_DIFFERENT;
        } else {
            return FIND_AREA_FAIL;
        }
    }

    /**
     * recycle bitmap, if is already released, that does nothing
     * @param image
     */
    public static void recycleBitmap(Bitmap image) {
        if (image == null || image.isRecycled())
            return;

        image.recycle();
    }

    /**
     * get blur value of the preview image, 1.0 on invalid input
     *
     * @param previewImage
     * @param previewWidth
     * @param previewHeight
     * @return blur value
     */
    public static double getBlurValue(byte[] previewImage, int previewWidth, int previewHeight) {
        // Returns 1.0 for a null image or a non-positive size; an empty array is passed on to the
        // blur calculation.
        if (previewImage == null || previewWidth <= 0 || previewHeight <= 0) {
            return 1.0d;
        }

        return BlurDetection.getBlurValue2(previewImage, previewWidth, previewHeight, true, false);
    }
}
