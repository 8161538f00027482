package com.rallelix.selvyimageprocessing;

import android.graphics.Bitmap;

/**
 * Static entry points for document area detection. documentType takes 0, 1 or 2, or their sum, as
 * the javadocs describe. The orientation flags (256, 512, and 768 = 256 + 512) are bits above
 * those values and can be added to a type. For example, FIND_IDCARD + FIND_ORIENTATION_VERTICAL =
 * 256. Results come back as the FIND_ codes declared here, and the caller's int array receives the
 * detection output.
 */
public class DocumentArea {
    static {
        // Loads the native library so the native methods below can link.
        SelvyImageProcessing.init();
    }

    /** 신분증 문서 검출 */
    public static final int FIND_IDCARD = 0;
    /** 명함 문서 검출 */
    public static final int FIND_BUSINESSCARD = 1;
    /** 문서 문서 검출 */
    public static final int FIND_DOCUMENT = 2;
    /** 신분증+명함+문서 문서 검출 */
    public static final int FIND_ALL = 3;

    /** 학생증 신분증 검출 방향 지정, Vertical */
    public static final int FIND_ORIENTATION_VERTICAL = 256;
    /** 학생증 신분증 검출 방향 지정, Horizontal */
    public static final int FIND_ORIENTATION_HORIZONTAL = 512;
    /** 학생증 신분증 검출 방향 지정, 방향 고정 안 함 */
    public static final int FIND_ORIENTATION_NON_FIXED = 768;

    /** 문서 검출 성공 task */
    public static final  int FIND_SUCCESS = 1;
    /** 문서 검출 실패, 모든 프로세스 검출 실패 task */
    public static final  int FIND_FAIL = 2;
    /** 문서 검출 실패, 검출 시 잘못된 사각형이 검출되었을 경우 task */
    public static final  int FIND_RECT_WRONG = 3;
    /** 문서 검출 성공, 히스토그램 검출 task */
    public static final  int FIND_SUCCESS_HIST = 4;
    /** 문서 검출 성공, DOG 알고리즘 검출 task */
    public static final  int FIND_SUCCESS_DOG = 5;
    /** 문서 검출 실패, 신분증 방향성 검출 모델 미 존재 */
    public static final  int FAIL_LOAD_MODEL = 6;
    // 방향성 검출 에러
    /** 문서 검출 성공, Left */
    public static final  int FIND_SUCCESS_LEFT = 7;
    /** 문서 검출 성공, Top */
    public static final  int FIND_SUCCESS_TOP = 8;
    /** 문서 검출 성공, Right */
    public static final  int FIND_SUCCESS_RIGHT = 9;
    /** 문서 검출 성공, Bottom */
    public static final  int FIND_SUCCESS_BOTTOM = 10;
    /** 문서 검출 성공, wrong direction 방향성 검출 실패 */
    public static final  int FIND_SUCCESS_WRONG_DIRECTION = 11;

    /** 1 = 그레이스케일 소벨(Sobel) 알고리즘 Canny 윤곽 Ver. */
    public static final int FIND_TYPE_GRAY_CANNY = 1;
    /** 2 = HSV 소벨(Sobel) 알고리즘 Canny 윤곽 Ver. */
    public static final int FIND_TYPE_HSV_CANNY = 2;
    /** 3 = Compare Find 알고리즘 */
    public static final int FIND_TYPE_GRAY_HSV_COMPARE = 3;
    /** 4 = Compare Find 알고리즘 + Keypoints Idcard Vertices Detection Model */
    public static final int FIND_TYPE_GRAY_HSV_COMPARE_IDCARD_VERTICES = 4;

    /**
     * Private so the class is only used through its static methods.
     */
    private DocumentArea() {
    }

    /**
     * Document Find Function
     *
     * @param documentType    문서 검출 종류 변수, 0, 1, 2 또는 위 값들을 더하여  사용
     * @param input           입력 Bitmap 이미지
     * @param useDetailResult 결과값 상세 정보 사용 여부
     * @param useWhiteBalance 화이트밸런스 보정 이미지 사용 여부
     * @param output          검출 결과
     * @return 1 = Success, 2 = Fail, 3 = Retry,
     */
    public static native int find(int documentType, Bitmap input, boolean useDetailResult, boolean useWhiteBalance, int[] output);

    /**
     * FIND_BUSINESSCARD, FIND_IDCARD, FIND_DOCUMENT 비교 검출
     *
     * @param documentType              문서 검출 종류 변수, 0, 1, 2 또는 위 값들을 더하여  사용
     * @param input                     입력 Bitmap 이미지
     * @param onlyFindInnerRectangle    정해놓은 사각형중 가장 적합한 객체 하나만 반환
     * @param useWhiteBalance           화이트밸런스 보정 이미지 사용 여부
     * @param output                    검출 결과
     */
    public static native int find_compare(int documentType, Bitmap input, boolean onlyFindInnerRectangle, boolean useWhiteBalance, int[] output);

    /**
     * 히스토그램 이용 Native 이미지 영역 검출
     *
     * @param documentType              문서 종류 (DocumentArea.FIND_IDCARD, DocumentArea.FIND_BUSINESSCARD, DocumentArea.FIND_DOCUMENT, DocumentArea.FIND_ALL)
     * @param src                       Bitmap 이미지
     * @param onlyFindInnerRectangle    내부 사각형 검출 여부
     * @param output                    검출 결과
     * @return                          DocumentArea 결과 값 참고
     */
    public static int find_compare_useHistogram(int documentType, Bitmap src, boolean onlyFindInnerRectangle, int[] output) {
        // The native argument order differs from this method's: the Bitmap comes first, then
        // documentType. dogLevel is fixed at 3, isBoundaryWhite at true, and isHSV and
        // useWhiteBalance at false. These are the same fixed values
        // BitmapEdit.findCompareUseHistogramNativeImage passes to its own native call.
        return find_select_function(src, documentType, 3, true, false, onlyFindInnerRectangle, false, output);
    }

    /**
     * 히스토그램 이용 Native 이미지 영역 검출
     *
     * @param src                       Bitmap 이미지
     * @param documentType              문서 종류 (DocumentArea.FIND_IDCARD, DocumentArea.FIND_BUSINESSCARD, DocumentArea.FIND_DOCUMENT, DocumentArea.FIND_ALL)
     * @param dogLevel                  히스토그램 처리 단계
     * @param onlyFindInnerRectangle    내부 사각형 검출 여부
     * @param useWhiteBalance           화이트밸런스 적용 여부
     * @param output                    검출 결과
     * @return                          DocumentArea 결과 값 참고
     */
    private static native int find_select_function(Bitmap src, int documentType, int dogLevel, boolean isBoundaryWhite
            , boolean isHSV, boolean onlyFindInnerRectangle, boolean useWhiteBalance, int[] output);

    /**
     * Document Find Function
     *
     * @param documentType    문서 검출 종류 변수, 0, 1, 2 또는 위 값들을 더하여 사용
     * @param cycleCnt        프로세스 체크 회수
     * @param imageData       입력 byte[] 데이터
     * @param imageWidth      바이트 배열 이미지 가로
     * @param imageHeight     바이트 배열 이미지 세로
     * @param output          검출 결과
     * @param useDetailResult 결과 상세 내용 이용 여부
     * @param useWhiteBalance 화이트밸런스 보정 이미지 사용 여부
     * @return 1 = Success, 2 = Fail
     */
    public static native int findOnPreview(int documentType, byte[] imageData, int imageWidth, int imageHeight, int cycleCnt, boolean useDetailResult, boolean useWhiteBalance, int[] output);

    /**
     * Document Find Function, 크롭 영역 지정
     *
     * @param documentType    문서 검출 종류 변수, 0, 1, 2 또는 위 값들을 더하여  사용
     * @param cycleCnt        프로세스 체크 회수
     * @param imageData       입력 byte[] 데이터
     * @param imageWidth      바이트 배열 이미지 가로
     * @param imageHeight     바이트 배열 이미지 세로
     * @param cropLeft        왼쪽 크롭 기준
     * @param cropTop         윗쪽 크롭 기준
     * @param cropRight       오른쪽 크롭 기준
     * @param cropBottom      아랫쪽 크롭 기준
     * @param useDetailResult 결과 상세 내용 이용 여부
     * @param useWhiteBalance 화이트밸런스 보정 이미지 사용 여부
     * @return 1 = Success, 2 = Fail
     */
    public static native int findOnPreviewCrop(int documentType, byte[] imageData, int imageWidth, int imageHeight, int cycleCnt, int cropLeft, int cropTop, int cropRight, int cropBottom, boolean useDetailResult, boolean useWhiteBalance, int[] output);

    /**
     * DOG와 HSV 알고리즘 이용 이미지 Find
     *
     * @param documentType     문서 검출 종류 변수, 0, 1, 2 또는 위 값들을 더하여  사용
     * @param imageData        이미지 데이터
     * @param imageWidth       이미지 가로
     * @param imageHeight      이미지 세로
     * @param output           검출 결과
     * @return 1 = Success, 2 = Fail
     */
    public static int findOnPreview_compareHistogram(int documentType, byte[] imageData, int imageWidth, int imageHeight
            , int[] output) {
        // dogLevel is fixed at 3 and countTime at true. isHSV, isWhite and pDetail all receive
        // false.
        return findSelectFunctionOnPreview(imageData, imageWidth, imageHeight, documentType, 3, true, false
                , false, false, output);
    }

    /**
     * DOG와 HSV 알고리즘 이용 이미지 Find, 크롭 영역 지정
     *
     * @param documentType     문서 검출 종류 변수, 0, 1, 2 또는 위 값들을 더하여  사용
     * @param imageData        이미지 데이터
     * @param imageWidth       이미지 가로
     * @param imageHeight      이미지 세로
     * @param cropLeft        왼쪽 크롭 기준
     * @param cropTop         윗쪽 크롭 기준
     * @param cropRight       오른쪽 크롭 기준
     * @param cropBottom      아랫쪽 크롭 기준
     * @param output           검출 결과
     * @return 1 = Success, 2 = Fail
     */
    public static int findOnPreviewCrop_compareHistogram(int documentType, byte[] imageData, int imageWidth, int imageHeight
            , int cropLeft, int cropTop, int cropRight, int cropBottom, int[] output) {

        // Same fixed values as findOnPreview_compareHistogram. The four crop edges are passed
        // between the image size and documentType, in left, top, right, bottom order.
        return findSelectFunctionOnPreviewCrop(imageData, imageWidth, imageHeight, cropLeft, cropTop, cropRight, cropBottom, documentType, 3, true, false
                , false, false, output);
    }

    /**
     * @param data      byte[] data
     * @param w         image width
     * @param h         image height
     * @param documentType Document Type
     * @param dogLevel  DOG threshold || 3 -> default
     * @param countTime DOG count
     * @param isHSV     not use
     * @param isWhite   not use
     * @param pDetail   not use
     * @param output    Find D Type
     * @return 1 = Success, 2 = Fail
     */
    private static native int findSelectFunctionOnPreview(byte[] data, int w, int h, int documentType, int dogLevel, boolean countTime
            , boolean isHSV, boolean isWhite, boolean pDetail, int[] output);

    /**
     * 크롭 영역 지정 검출
     *
     * @param imageData        이미지 데이터
     * @param imageWidth       이미지 가로
     * @param imageHeight      이미지 세로
     * @param cropLeft        왼쪽 크롭 기준
     * @param cropTop         윗쪽 크롭 기준
     * @param cropRight       오른쪽 크롭 기준
     * @param cropBottom      아랫쪽 크롭 기준
     * @param documentType Document Type
     * @param dogLevel  DOG threshold || 3 -> default
     * @param countTime DOG count
     * @param isHSV     not use
     * @param isWhite   not use
     * @param pDetail   not use
     * @param output    Find D Type
     * @return 1 = Success, 2 = Fail
     */
    private static native int findSelectFunctionOnPreviewCrop(byte[] imageData, int imageWidth, int imageHeight
            , int cropLeft, int cropTop, int cropRight, int cropBottom
            , int documentType, int dogLevel, boolean countTime, boolean isHSV, boolean isWhite, boolean pDetail, int[] output);

    /**
     * 이미지 원근 회전
     *
     * @param input  원본 Bitmap
     * @param output 회전된 Bitmap
     * @param points 영역 좌표
     */
    public static native void getPerspectiveImage(Bitmap input, Bitmap output, int[] points);

    /**
     * Getting Aspect Ratio(width / height) for Perspective Image
     *
     * @param points 입력 points
     * @param width  이미지 가로
     * @param height 이미지 세로
     * @return aspect ratio(width / height)
     */
    public static native float getAspectRatio(int[] points, int width, int height);

    /**
     * 신분증 방향성 검출 가중치 로드
     */
    public static native void loadIDCardVerticesModel();

    /**
     * 신분증 방향성 검출 가중치 로드 해제
     * FIND_TYPE_GRAY_HSV_COMPARE_IDCARD_VERTICES 사용 후, 사용하지 않을 경우 모델을 해지해 주어야 한다.
     */
    public static native void releaseIDCardVerticesModel();

}
