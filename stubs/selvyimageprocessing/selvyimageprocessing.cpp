// Stand-in for the maker's native library libSelvyImageProcessing.so, which cannot be had. It holds
// the 38 native methods that the Java classes of com.rallelix.selvyimageprocessing declare and does
// their work on real pixels, handing the image work on to OpenCV (core, imgproc), TIFF writing to
// libtiff and JPEG 2000 coding to OpenJPEG. Bitmaps are read and written through their own Java
// methods (getPixels, setPixels, Bitmap.createBitmap), as there is no NDK jnigraphics here.
// The licence calls always refuse: no key exists.

#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <openjpeg.h>
#include <tiffio.h>

#include <algorithm>
#include <cmath>
#include <cstring>
#include <vector>

#define JNI(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_com_rallelix_selvyimageprocessing_##cls##_##name

// DocumentArea's return codes.
static const int FIND_SUCCESS = 1;
static const int FIND_FAIL = 2;
static const int FIND_RECT_WRONG = 3;

// ColorEnhancement's TIFF options.
static const int TIFF_SAVE_JPEG2000 = 1;
static const int TIFF_SAVE_BINARY_IMAGE = 2;

static bool gVerticesModelLoaded = false;

// ---- Bitmaps: ARGB ints, which are BGRA bytes in memory on little-endian machines ----

static cv::Size bitmapSize(JNIEnv* env, jobject bitmap) {
    jclass cls = env->GetObjectClass(bitmap);
    return cv::Size(env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I")),
                    env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I")));
}

static cv::Mat readBitmap(JNIEnv* env, jobject bitmap) {
    if (bitmap == nullptr) return cv::Mat();
    jclass cls = env->GetObjectClass(bitmap);
    cv::Size size = bitmapSize(env, bitmap);
    int w = size.width, h = size.height;
    jintArray pixels = env->NewIntArray(w * h);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    if (env->ExceptionCheck() || w <= 0 || h <= 0) return cv::Mat();
    cv::Mat bgra(h, w, CV_8UC4);
    env->GetIntArrayRegion(pixels, 0, w * h, reinterpret_cast<jint*>(bgra.data));
    env->DeleteLocalRef(pixels);
    return bgra;
}

static jintArray toPixels(JNIEnv* env, const cv::Mat& bgra) {
    cv::Mat continuous = bgra.clone();
    jintArray pixels = env->NewIntArray((jsize) continuous.total());
    env->SetIntArrayRegion(pixels, 0, (jsize) continuous.total(), reinterpret_cast<const jint*>(continuous.data));
    return pixels;
}

static void writeBitmap(JNIEnv* env, jobject bitmap, const cv::Mat& bgra) {
    jclass cls = env->GetObjectClass(bitmap);
    jintArray pixels = toPixels(env, bgra);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "setPixels", "([IIIIIII)V"),
                        pixels, 0, bgra.cols, 0, 0, bgra.cols, bgra.rows);
    env->DeleteLocalRef(pixels);
}

static jobject newBitmap(JNIEnv* env, const cv::Mat& bgra) {
    jclass cls = env->FindClass("android/graphics/Bitmap");
    jclass configCls = env->FindClass("android/graphics/Bitmap$Config");
    jobject argb8888 = env->GetStaticObjectField(configCls,
            env->GetStaticFieldID(configCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jmethodID create = env->GetStaticMethodID(cls, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return env->CallStaticObjectMethod(cls, create, toPixels(env, bgra), bgra.cols, bgra.rows, argb8888);
}

static cv::Mat toBgr(const cv::Mat& bgra) {
    cv::Mat bgr;
    cv::cvtColor(bgra, bgr, cv::COLOR_BGRA2BGR);
    return bgr;
}

// Writes a BGR or gray result into dst, keeping the source's alpha.
static void writeResult(JNIEnv* env, jobject dst, const cv::Mat& result, const cv::Mat& srcBgra) {
    cv::Mat bgra;
    cv::cvtColor(result, bgra, result.channels() == 1 ? cv::COLOR_GRAY2BGRA : cv::COLOR_BGR2BGRA);
    int fromTo[] = {3, 3};
    cv::mixChannels(&srcBgra, 1, &bgra, 1, fromTo, 1);
    writeBitmap(env, dst, bgra);
}

// A byte frame: RGB interleaved when it holds w*h*3 bytes, else a camera frame (NV21) whose first
// w*h bytes are the luminance plane. Empty when it is too short.
static cv::Mat readFrame(JNIEnv* env, jbyteArray data, int w, int h) {
    if (data == nullptr || w <= 0 || h <= 0) return cv::Mat();
    jsize length = env->GetArrayLength(data);
    long pixels = (long) w * h;
    if (length < pixels) return cv::Mat();
    bool rgb = length >= pixels * 3;
    cv::Mat frame(h, w, rgb ? CV_8UC3 : CV_8UC1);
    env->GetByteArrayRegion(data, 0, (jsize) (rgb ? pixels * 3 : pixels), reinterpret_cast<jbyte*>(frame.data));
    cv::Mat bgr;
    cv::cvtColor(frame, bgr, rgb ? cv::COLOR_RGB2BGR : cv::COLOR_GRAY2BGR);
    return bgr;
}

static bool readQuad(JNIEnv* env, jintArray points, cv::Point2f quad[4]) {
    if (points == nullptr || env->GetArrayLength(points) < 8) return false;
    jint p[8];
    env->GetIntArrayRegion(points, 0, 8, p);
    for (int i = 0; i < 4; i++) quad[i] = cv::Point2f((float) p[i * 2], (float) p[i * 2 + 1]);
    return true;
}

// Maps the quad of src onto a whole w x h image.
static cv::Mat warpQuad(const cv::Mat& src, const cv::Point2f quad[4], int w, int h) {
    cv::Point2f corners[4] = {{0, 0}, {(float) w - 1, 0}, {(float) w - 1, (float) h - 1}, {0, (float) h - 1}};
    cv::Mat out;
    cv::warpPerspective(src, out, cv::getPerspectiveTransform(quad, corners), cv::Size(w, h));
    return out;
}

// ---- Document area detection ----

struct Search {
    int documentType;
    bool innerOnly;
    int result = FIND_FAIL;
    std::vector<cv::Point> best;
    double bestArea = 0;
};

static double edgeLength(const cv::Point& a, const cv::Point& b) {
    return std::hypot((double) (a.x - b.x), (double) (a.y - b.y));
}

// Orders four corners clockwise from the top-left one.
static std::vector<cv::Point> orderCorners(std::vector<cv::Point> corners) {
    cv::Point2f center(0, 0);
    for (const cv::Point& p : corners) center += cv::Point2f(p) * 0.25f;
    // With y pointing down, a growing angle turns clockwise on screen.
    std::sort(corners.begin(), corners.end(), [&](const cv::Point& a, const cv::Point& b) {
        return std::atan2(a.y - center.y, a.x - center.x) < std::atan2(b.y - center.y, b.x - center.x);
    });
    auto topLeft = std::min_element(corners.begin(), corners.end(),
            [](const cv::Point& a, const cv::Point& b) { return a.x + a.y < b.x + b.y; });
    std::rotate(corners.begin(), topLeft, corners.end());
    return corners;
}

// Low bits: 0 ID card, 1 business card, 2 A4 document, 3 any; 256 portrait, 512 landscape.
static bool matchesType(const std::vector<cv::Point>& q, int documentType) {
    double width = (edgeLength(q[0], q[1]) + edgeLength(q[3], q[2])) / 2;
    double height = (edgeLength(q[0], q[3]) + edgeLength(q[1], q[2])) / 2;
    int orientation = documentType & 0x300;
    if ((orientation == 256 && height <= width) || (orientation == 512 && width <= height)) return false;

    static const double aspects[] = {85.6 / 54, 90.0 / 50, 297.0 / 210};
    double ratio = std::max(width, height) / std::max(1.0, std::min(width, height));
    int type = documentType & 0xFF;
    for (int i = 0; i < 3; i++) {
        if ((type == 3 || type == i) && std::fabs(ratio - aspects[i]) <= 0.25 * aspects[i]) return true;
    }
    return false;
}

// Looks at the outer contours of a binary image for convex quads of at least a tenth of it; the
// largest one of the right type wins.
static void searchQuads(Search& s, const cv::Mat& binary) {
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(binary, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
    for (const auto& contour : contours) {
        cv::Rect box = cv::boundingRect(contour);
        if (s.innerOnly && (box.x <= 1 || box.y <= 1 || box.br().x >= binary.cols - 1 || box.br().y >= binary.rows - 1))
            continue;
        std::vector<cv::Point> quad;
        cv::approxPolyDP(contour, quad, 0.02 * cv::arcLength(contour, true), true);
        if (quad.size() != 4 || !cv::isContourConvex(quad)) continue;
        double area = cv::contourArea(quad);
        if (area < binary.total() / 10.0) continue;

        quad = orderCorners(quad);
        if (!matchesType(quad, s.documentType)) {
            if (s.result == FIND_FAIL) s.result = FIND_RECT_WRONG;
            continue;
        }
        s.result = FIND_SUCCESS;
        if (area > s.bestArea) {
            s.best = quad;
            s.bestArea = area;
        }
    }
}

static void searchEdges(Search& s, const cv::Mat& gray) {
    cv::Mat edges;
    cv::GaussianBlur(gray, edges, cv::Size(5, 5), 0);
    cv::Canny(edges, edges, 30, 90);
    cv::dilate(edges, edges, cv::Mat());
    searchQuads(s, edges);
}

// The histogram path: Gaussian smoothing of the given sigma, then Otsu's threshold.
static void searchHistogram(Search& s, const cv::Mat& gray, int sigma, bool lightDocument) {
    cv::Mat binary;
    cv::GaussianBlur(gray, binary, cv::Size(), std::max(sigma, 1));
    cv::threshold(binary, binary, 0, 255, (lightDocument ? cv::THRESH_BINARY : cv::THRESH_BINARY_INV) | cv::THRESH_OTSU);
    searchQuads(s, binary);
}

static cv::Mat channel(const cv::Mat& bgr, int conversion, int index) {
    cv::Mat converted, single;
    cv::cvtColor(bgr, converted, conversion);
    if (index < 0) return converted;
    cv::extractChannel(converted, single, index);
    return single;
}

static cv::Mat grayWorld(const cv::Mat& bgr) {
    cv::Scalar means = cv::mean(bgr);
    double gray = (means[0] + means[1] + means[2]) / 3;
    std::vector<cv::Mat> channels;
    cv::split(bgr, channels);
    for (int i = 0; i < 3; i++) channels[i].convertTo(channels[i], -1, means[i] > 0 ? gray / means[i] : 1.0);
    cv::Mat balanced;
    cv::merge(channels, balanced);
    return balanced;
}

enum Method { EDGES, COMPARE, HISTOGRAM };

struct Find {
    Method method;
    bool whiteBalance;
    bool innerOnly;
    int sigma;
    bool lightDocument;
    bool hsv;
};

static Find options(Method method, bool whiteBalance = false, bool innerOnly = false, int sigma = 3,
                    bool lightDocument = true, bool hsv = false) {
    return Find{method, whiteBalance, innerOnly, sigma, lightDocument, hsv};
}

// Runs a search on a BGR image and writes the winning quad to output on success.
static int find(JNIEnv* env, cv::Mat bgr, int documentType, const Find& f, jintArray output) {
    if (bgr.empty()) return FIND_FAIL;
    if (f.whiteBalance) bgr = grayWorld(bgr);
    Search s;
    s.documentType = documentType;
    s.innerOnly = f.innerOnly;
    cv::Mat gray = channel(bgr, cv::COLOR_BGR2GRAY, -1);
    if (f.method == HISTOGRAM) {
        searchHistogram(s, f.hsv ? channel(bgr, cv::COLOR_BGR2HSV, 1) : gray, f.sigma, f.lightDocument);
    } else {
        searchEdges(s, gray);
        if (f.method == COMPARE) searchEdges(s, channel(bgr, cv::COLOR_BGR2HSV, 1));
    }
    if (s.result == FIND_SUCCESS && output != nullptr && env->GetArrayLength(output) >= 8) {
        jint corners[8];
        for (int i = 0; i < 4; i++) {
            corners[i * 2] = s.best[i].x;
            corners[i * 2 + 1] = s.best[i].y;
        }
        env->SetIntArrayRegion(output, 0, 8, corners);
    }
    return s.result;
}

static cv::Mat cropFrame(const cv::Mat& frame, int left, int top, int right, int bottom) {
    if (frame.empty()) return frame;
    cv::Rect area = cv::Rect(cv::Point(left, top), cv::Point(right, bottom)) & cv::Rect(0, 0, frame.cols, frame.rows);
    return area.empty() ? cv::Mat() : frame(area).clone();
}

// ---- SelvyImageProcessing ----

JNI(jboolean, SelvyImageProcessing, nIsValidLicense)(JNIEnv*, jclass, jobject) {
    return JNI_FALSE;
}

JNI(jintArray, SelvyImageProcessing, nGetExpiredDate)(JNIEnv*, jclass, jobject) {
    return nullptr;
}

JNI(jstring, SelvyImageProcessing, nGetVersion)(JNIEnv* env, jclass) {
    return env->NewStringUTF("stand-in 1.0");
}

// ---- BitmapEdit: the ByteBuffer addresses a heap-held image ----

struct NativeImage {
    cv::Mat bgra;
};

static NativeImage* image(JNIEnv* env, jobject buffer) {
    return buffer == nullptr ? nullptr : static_cast<NativeImage*>(env->GetDirectBufferAddress(buffer));
}

JNI(jobject, BitmapEdit, saveBitmap)(JNIEnv* env, jobject, jobject src) {
    cv::Mat bgra = readBitmap(env, src);
    if (bgra.empty()) return nullptr;
    NativeImage* stored = new NativeImage{bgra};
    return env->NewDirectByteBuffer(stored, sizeof(NativeImage));
}

JNI(void, BitmapEdit, releaseBitmap)(JNIEnv* env, jobject, jobject buffer) {
    delete image(env, buffer);
}

JNI(jobject, BitmapEdit, getBitmap)(JNIEnv* env, jobject, jobject buffer) {
    NativeImage* img = image(env, buffer);
    return img == nullptr ? nullptr : newBitmap(env, img->bgra);
}

JNI(void, BitmapEdit, rotateBitmap)(JNIEnv* env, jobject, jint degree, jobject buffer) {
    NativeImage* img = image(env, buffer);
    if (img == nullptr) return;
    degree = ((degree % 360) + 360) % 360;
    if (degree == 90) {
        cv::rotate(img->bgra, img->bgra, cv::ROTATE_90_CLOCKWISE);
    } else if (degree == 180) {
        cv::rotate(img->bgra, img->bgra, cv::ROTATE_180);
    } else if (degree == 270) {
        cv::rotate(img->bgra, img->bgra, cv::ROTATE_90_COUNTERCLOCKWISE);
    } else if (degree != 0) {
        // OpenCV turns positive angles counter-clockwise; the canvas grows to hold the result.
        cv::Point2f center(img->bgra.cols / 2.0f, img->bgra.rows / 2.0f);
        cv::Mat m = cv::getRotationMatrix2D(center, -degree, 1.0);
        cv::Rect2f box = cv::RotatedRect(cv::Point2f(), img->bgra.size(), (float) -degree).boundingRect2f();
        m.at<double>(0, 2) += box.width / 2 - center.x;
        m.at<double>(1, 2) += box.height / 2 - center.y;
        cv::warpAffine(img->bgra, img->bgra, m, box.size());
    }
}

JNI(void, BitmapEdit, cropBitmap)(JNIEnv* env, jobject, jint left, jint top, jint right, jint bottom, jobject buffer) {
    NativeImage* img = image(env, buffer);
    if (img == nullptr) return;
    cv::Mat cropped = cropFrame(img->bgra, left, top, right, bottom);
    if (!cropped.empty()) img->bgra = cropped;
}

JNI(void, BitmapEdit, resizeBitmap)(JNIEnv* env, jobject, jint dstWidth, jint dstHeight, jobject buffer) {
    NativeImage* img = image(env, buffer);
    if (img == nullptr || dstWidth <= 0 || dstHeight <= 0) return;
    cv::resize(img->bgra, img->bgra, cv::Size(dstWidth, dstHeight), 0, 0, cv::INTER_AREA);
}

JNI(void, BitmapEdit, perspectiveBitmap)(JNIEnv* env, jobject, jintArray points, jint dstWidth, jint dstHeight, jobject buffer) {
    NativeImage* img = image(env, buffer);
    cv::Point2f quad[4];
    if (img == nullptr || dstWidth <= 0 || dstHeight <= 0 || !readQuad(env, points, quad)) return;
    img->bgra = warpQuad(img->bgra, quad, dstWidth, dstHeight);
}

// The stored image as BGR, empty when there is none.
static cv::Mat storedBgr(JNIEnv* env, jobject buffer) {
    NativeImage* img = image(env, buffer);
    return img == nullptr ? cv::Mat() : toBgr(img->bgra);
}

JNI(jint, BitmapEdit, find)(JNIEnv* env, jobject, jint documentType, jintArray output, jobject buffer,
                            jboolean onlyFindInnerRectangle, jboolean useWhiteBalance) {
    return find(env, storedBgr(env, buffer), documentType, options(EDGES, useWhiteBalance, onlyFindInnerRectangle), output);
}

JNI(jint, BitmapEdit, findCompare)(JNIEnv* env, jobject, jint documentType, jintArray output, jobject buffer,
                                   jboolean, jboolean onlyFindInnerRectangle, jboolean useWhiteBalance) {
    return find(env, storedBgr(env, buffer), documentType, options(COMPARE, useWhiteBalance, onlyFindInnerRectangle), output);
}

JNI(jint, BitmapEdit, findSelectFunction)(JNIEnv* env, jobject, jint documentType, jint dogLevel, jintArray output,
                                          jobject buffer, jboolean isBoundaryWhite, jboolean isHSV,
                                          jboolean onlyFindInnerRectangle, jboolean) {
    return find(env, storedBgr(env, buffer), documentType,
                options(HISTOGRAM, false, onlyFindInnerRectangle, dogLevel, isBoundaryWhite, isHSV), output);
}

// ---- DocumentArea ----

static cv::Mat bitmapBgr(JNIEnv* env, jobject bitmap) {
    cv::Mat bgra = readBitmap(env, bitmap);
    return bgra.empty() ? bgra : toBgr(bgra);
}

JNI(jint, DocumentArea, find)(JNIEnv* env, jclass, jint documentType, jobject input, jboolean,
                              jboolean useWhiteBalance, jintArray output) {
    return find(env, bitmapBgr(env, input), documentType, options(EDGES, useWhiteBalance), output);
}

JNI(jint, DocumentArea, find_1compare)(JNIEnv* env, jclass, jint documentType, jobject input,
                                       jboolean onlyFindInnerRectangle, jboolean useWhiteBalance, jintArray output) {
    return find(env, bitmapBgr(env, input), documentType, options(COMPARE, useWhiteBalance, onlyFindInnerRectangle), output);
}

JNI(jint, DocumentArea, find_1select_1function)(JNIEnv* env, jclass, jobject src, jint documentType, jint dogLevel,
                                                jboolean isBoundaryWhite, jboolean isHSV, jboolean onlyFindInnerRectangle,
                                                jboolean useWhiteBalance, jintArray output) {
    return find(env, bitmapBgr(env, src), documentType,
                options(HISTOGRAM, useWhiteBalance, onlyFindInnerRectangle, dogLevel, isBoundaryWhite, isHSV), output);
}

// Preview frames: cycleCnt, useDetailResult, useWhiteBalance and the "not use" flags are ignored.
JNI(jint, DocumentArea, findOnPreview)(JNIEnv* env, jclass, jint documentType, jbyteArray imageData, jint imageWidth,
                                       jint imageHeight, jint, jboolean, jboolean, jintArray output) {
    return find(env, readFrame(env, imageData, imageWidth, imageHeight), documentType, options(EDGES), output);
}

JNI(jint, DocumentArea, findOnPreviewCrop)(JNIEnv* env, jclass, jint documentType, jbyteArray imageData, jint imageWidth,
                                           jint imageHeight, jint, jint cropLeft, jint cropTop, jint cropRight,
                                           jint cropBottom, jboolean, jboolean, jintArray output) {
    cv::Mat frame = readFrame(env, imageData, imageWidth, imageHeight);
    return find(env, cropFrame(frame, cropLeft, cropTop, cropRight, cropBottom), documentType, options(EDGES), output);
}

JNI(jint, DocumentArea, findSelectFunctionOnPreview)(JNIEnv* env, jclass, jbyteArray data, jint w, jint h,
                                                     jint documentType, jint sigma, jboolean, jboolean, jboolean,
                                                     jboolean, jintArray output) {
    return find(env, readFrame(env, data, w, h), documentType, options(HISTOGRAM, false, false, sigma), output);
}

JNI(jint, DocumentArea, findSelectFunctionOnPreviewCrop)(JNIEnv* env, jclass, jbyteArray data, jint w, jint h,
                                                         jint cropLeft, jint cropTop, jint cropRight, jint cropBottom,
                                                         jint documentType, jint sigma, jboolean, jboolean, jboolean,
                                                         jboolean, jintArray output) {
    cv::Mat frame = readFrame(env, data, w, h);
    return find(env, cropFrame(frame, cropLeft, cropTop, cropRight, cropBottom), documentType,
                options(HISTOGRAM, false, false, sigma), output);
}

JNI(void, DocumentArea, getPerspectiveImage)(JNIEnv* env, jclass, jobject input, jobject output, jintArray points) {
    cv::Mat src = readBitmap(env, input);
    cv::Point2f quad[4];
    if (src.empty() || output == nullptr || !readQuad(env, points, quad)) return;
    cv::Size size = bitmapSize(env, output);
    if (size.area() > 0) writeBitmap(env, output, warpQuad(src, quad, size.width, size.height));
}

JNI(jfloat, DocumentArea, getAspectRatio)(JNIEnv* env, jclass, jintArray points, jint, jint) {
    cv::Point2f q[4];
    if (!readQuad(env, points, q)) return 0;
    double width = (cv::norm(q[1] - q[0]) + cv::norm(q[2] - q[3])) / 2;
    double height = (cv::norm(q[3] - q[0]) + cv::norm(q[2] - q[1])) / 2;
    return height > 0 ? (jfloat) (width / height) : 0;
}

// No model weights can be had: these only mark the model as loaded or not.
JNI(void, DocumentArea, loadIDCardVerticesModel)(JNIEnv*, jclass) {
    gVerticesModelLoaded = true;
}

JNI(void, DocumentArea, releaseIDCardVerticesModel)(JNIEnv*, jclass) {
    gVerticesModelLoaded = false;
}

// ---- BlurDetection: 1 / (1 + variance / 100) of a 3x3 filter's response, higher is blurrier ----

static double blurValue(const cv::Mat& bgr, bool stretch, bool hsvHistogram, const cv::Mat& mask) {
    if (bgr.empty()) return 1.0;
    cv::Mat gray;
    if (hsvHistogram) {
        gray = channel(bgr, cv::COLOR_BGR2HSV, 2);
        cv::equalizeHist(gray, gray);
    } else {
        gray = channel(bgr, cv::COLOR_BGR2GRAY, -1);
    }
    if (stretch) cv::normalize(gray, gray, 0, 255, cv::NORM_MINMAX);

    cv::Mat response;
    cv::filter2D(gray, response, CV_64F, mask);
    cv::Scalar mean, stddev;
    cv::meanStdDev(response, mean, stddev);
    return 1.0 / (1.0 + stddev[0] * stddev[0] / 100.0);
}

static cv::Mat laplacian() {
    return (cv::Mat_<double>(3, 3) << 0, 1, 0, 1, -4, 1, 0, 1, 0);
}

static cv::Mat mask3x3(JNIEnv* env, jintArray values) {
    cv::Mat mask(3, 3, CV_64F, cv::Scalar(0));
    if (values == nullptr || env->GetArrayLength(values) < 9) return mask;
    jint v[9];
    env->GetIntArrayRegion(values, 0, 9, v);
    for (int i = 0; i < 9; i++) mask.at<double>(i / 3, i % 3) = v[i];
    return mask;
}

JNI(jdouble, BlurDetection, getBlurValue)(JNIEnv* env, jclass, jobject src, jboolean isGrgbByCanny, jboolean isHSVByHist) {
    return blurValue(bitmapBgr(env, src), isGrgbByCanny, isHSVByHist, laplacian());
}

JNI(jdouble, BlurDetection, getBlurValue_1convolve3x3)(JNIEnv* env, jclass, jobject src, jintArray mask) {
    return blurValue(bitmapBgr(env, src), false, false, mask3x3(env, mask));
}

JNI(jdouble, BlurDetection, getBlurValue2)(JNIEnv* env, jclass, jbyteArray src, jint width, jint height,
                                           jboolean isGrgbByCanny, jboolean isHSVByHist) {
    return blurValue(readFrame(env, src, width, height), isGrgbByCanny, isHSVByHist, laplacian());
}

JNI(jdouble, BlurDetection, getBlurValue2_1convolve3x3)(JNIEnv* env, jclass, jbyteArray src, jint width, jint height,
                                                        jintArray mask) {
    return blurValue(readFrame(env, src, width, height), false, false, mask3x3(env, mask));
}

// ---- ColorEnhancement: src is read, the result written to dst with src's alpha ----

JNI(void, ColorEnhancement, getBinarizationImage)(JNIEnv* env, jclass, jobject src, jobject dst, jint threshold) {
    cv::Mat bgra = readBitmap(env, src);
    if (bgra.empty()) return;
    cv::Mat binary;
    // Gray values at or above the threshold turn white.
    cv::threshold(channel(bgra, cv::COLOR_BGRA2GRAY, -1), binary, threshold - 1, 255, cv::THRESH_BINARY);
    writeResult(env, dst, binary, bgra);
}

JNI(void, ColorEnhancement, imageProcessBinarizationAdaptive)(JNIEnv* env, jclass, jobject src, jobject dst,
                                                              jint windowNxN, jint c) {
    cv::Mat bgra = readBitmap(env, src);
    if (bgra.empty()) return;
    int window = std::max(3, windowNxN | 1);
    cv::Mat binary;
    cv::adaptiveThreshold(channel(bgra, cv::COLOR_BGRA2GRAY, -1), binary, 255, cv::ADAPTIVE_THRESH_MEAN_C,
                          cv::THRESH_BINARY, window, c);
    writeResult(env, dst, binary, bgra);
}

// out = in * scale + shift on each colour channel.
static void linear(JNIEnv* env, jobject src, jobject dst, double scale, double shift) {
    cv::Mat bgra = readBitmap(env, src);
    if (bgra.empty()) return;
    cv::Mat result;
    toBgr(bgra).convertTo(result, -1, scale, shift);
    writeResult(env, dst, result, bgra);
}

JNI(void, ColorEnhancement, imageProcessBrightness)(JNIEnv* env, jclass, jobject src, jobject dst, jint brightness) {
    linear(env, src, dst, 1.0, brightness);
}

// Contrast scales around 128 by (100 + contrast) / 100.
JNI(void, ColorEnhancement, imageProcessContrast)(JNIEnv* env, jclass, jobject src, jobject dst, jint contrast) {
    double scale = (100.0 + contrast) / 100.0;
    linear(env, src, dst, scale, 128 * (1 - scale));
}

JNI(void, ColorEnhancement, imageProcessContrastBrightness)(JNIEnv* env, jclass, jobject src, jobject dst,
                                                            jint contrast, jint brightness) {
    double scale = (100.0 + contrast) / 100.0;
    linear(env, src, dst, scale, 128 * (1 - scale) + brightness);
}

JNI(void, ColorEnhancement, imageProcessSoften)(JNIEnv* env, jclass, jobject src, jobject dst, jint level) {
    cv::Mat bgra = readBitmap(env, src);
    if (bgra.empty()) return;
    cv::Mat result;
    int size = 2 * std::max(level, 0) + 1;
    cv::blur(toBgr(bgra), result, cv::Size(size, size));
    writeResult(env, dst, result, bgra);
}

// Unsharp mask: in + level * (in - blurred).
JNI(void, ColorEnhancement, imageProcessSharpen)(JNIEnv* env, jclass, jobject src, jobject dst, jint level) {
    cv::Mat bgra = readBitmap(env, src);
    if (bgra.empty()) return;
    cv::Mat bgr = toBgr(bgra), blurred, result;
    cv::GaussianBlur(bgr, blurred, cv::Size(5, 5), 0);
    cv::addWeighted(bgr, 1.0 + level, blurred, -level, 0, result);
    writeResult(env, dst, result, bgra);
}

// Stretches each channel's 1%..99% range to 0..255.
JNI(void, ColorEnhancement, imageProcessAuto)(JNIEnv* env, jclass, jobject src, jobject dst) {
    cv::Mat bgra = readBitmap(env, src);
    if (bgra.empty()) return;
    std::vector<cv::Mat> channels;
    cv::split(toBgr(bgra), channels);
    for (cv::Mat& ch : channels) {
        int histogram[256] = {0};
        for (auto it = ch.begin<uchar>(); it != ch.end<uchar>(); ++it) histogram[*it]++;
        int low = 0, high = 255;
        for (size_t sum = 0; low < 255 && (sum += histogram[low]) < ch.total() / 100; low++) {}
        for (size_t sum = 0; high > 0 && (sum += histogram[high]) < ch.total() / 100; high--) {}
        if (high > low) ch.convertTo(ch, -1, 255.0 / (high - low), -255.0 * low / (high - low));
    }
    cv::Mat result;
    cv::merge(channels, result);
    writeResult(env, dst, result, bgra);
}

// Divides each channel by its background (a large closing removes the dark print), so paper turns
// white. The bitmap is changed in place.
JNI(void, ColorEnhancement, removeBackground)(JNIEnv* env, jclass, jobject src) {
    cv::Mat bgra = readBitmap(env, src);
    if (bgra.empty()) return;
    int size = std::max(3, (std::min(bgra.cols, bgra.rows) / 8) | 1);
    cv::Mat bgr = toBgr(bgra), background, result;
    cv::morphologyEx(bgr, background, cv::MORPH_CLOSE, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(size, size)));
    cv::divide(bgr, background, result, 255);
    writeResult(env, src, result, bgra);
}

// ---- TIFF ----

struct MemoryStream {
    std::vector<unsigned char> data;
    size_t position = 0;
};

static OPJ_SIZE_T streamWrite(void* buffer, OPJ_SIZE_T size, void* user) {
    MemoryStream* m = static_cast<MemoryStream*>(user);
    if (m->position + size > m->data.size()) m->data.resize(m->position + size);
    std::memcpy(m->data.data() + m->position, buffer, size);
    m->position += size;
    return size;
}

static OPJ_OFF_T streamSkip(OPJ_OFF_T size, void* user) {
    static_cast<MemoryStream*>(user)->position += size;
    return size;
}

static OPJ_BOOL streamSeek(OPJ_OFF_T position, void* user) {
    static_cast<MemoryStream*>(user)->position = position;
    return OPJ_TRUE;
}

// A lossless JPEG 2000 codestream of an RGB image.
static bool encodeJpeg2000(const cv::Mat& bgr, std::vector<unsigned char>& out) {
    opj_image_cmptparm_t components[3];
    std::memset(components, 0, sizeof(components));
    for (opj_image_cmptparm_t& c : components) {
        c.dx = c.dy = 1;
        c.w = bgr.cols;
        c.h = bgr.rows;
        c.prec = 8;
    }
    opj_image_t* image = opj_image_create(3, components, OPJ_CLRSPC_SRGB);
    image->x1 = bgr.cols;
    image->y1 = bgr.rows;
    for (int y = 0, i = 0; y < bgr.rows; y++) {
        for (int x = 0; x < bgr.cols; x++, i++) {
            cv::Vec3b p = bgr.at<cv::Vec3b>(y, x);
            for (int c = 0; c < 3; c++) image->comps[c].data[i] = p[2 - c];
        }
    }

    opj_cparameters_t parameters;
    opj_set_default_encoder_parameters(&parameters);
    parameters.tcp_numlayers = 1;
    parameters.tcp_rates[0] = 0;
    parameters.cp_disto_alloc = 1;
    while (parameters.numresolution > 1 && (std::min(bgr.cols, bgr.rows) >> (parameters.numresolution - 1)) == 0)
        parameters.numresolution--;

    MemoryStream memory;
    opj_codec_t* codec = opj_create_compress(OPJ_CODEC_J2K);
    opj_stream_t* stream = opj_stream_create(OPJ_J2K_STREAM_CHUNK_SIZE, OPJ_FALSE);
    opj_stream_set_user_data(stream, &memory, nullptr);
    opj_stream_set_write_function(stream, streamWrite);
    opj_stream_set_skip_function(stream, streamSkip);
    opj_stream_set_seek_function(stream, streamSeek);
    bool ok = opj_setup_encoder(codec, &parameters, image) && opj_start_compress(codec, image, stream)
              && opj_encode(codec, stream) && opj_end_compress(codec, stream);
    opj_stream_destroy(stream);
    opj_destroy_codec(codec);
    opj_image_destroy(image);
    out = memory.data;
    return ok;
}

JNI(jboolean, ColorEnhancement, imageProcessSaveToTiff)(JNIEnv* env, jclass, jobject bitmap, jstring filePath,
                                                        jint imageOption, jfloat xResolution, jfloat yResolution) {
    if (imageOption != TIFF_SAVE_JPEG2000 && imageOption != TIFF_SAVE_BINARY_IMAGE) return JNI_FALSE;
    cv::Mat bgra = readBitmap(env, bitmap);
    if (bgra.empty() || filePath == nullptr) return JNI_FALSE;

    // A resolution of 0 takes the bitmap's density.
    jint density = env->CallIntMethod(bitmap, env->GetMethodID(env->GetObjectClass(bitmap), "getDensity", "()I"));
    if (xResolution <= 0) xResolution = (float) density;
    if (yResolution <= 0) yResolution = (float) density;

    std::vector<unsigned char> codestream;
    if (imageOption == TIFF_SAVE_JPEG2000 && !encodeJpeg2000(toBgr(bgra), codestream)) return JNI_FALSE;

    const char* path = env->GetStringUTFChars(filePath, nullptr);
    TIFF* tif = TIFFOpen(path, "w");
    env->ReleaseStringUTFChars(filePath, path);
    if (tif == nullptr) return JNI_FALSE;

    TIFFSetField(tif, TIFFTAG_IMAGEWIDTH, bgra.cols);
    TIFFSetField(tif, TIFFTAG_IMAGELENGTH, bgra.rows);
    TIFFSetField(tif, TIFFTAG_ROWSPERSTRIP, bgra.rows);
    TIFFSetField(tif, TIFFTAG_PLANARCONFIG, PLANARCONFIG_CONTIG);
    TIFFSetField(tif, TIFFTAG_XRESOLUTION, xResolution);
    TIFFSetField(tif, TIFFTAG_YRESOLUTION, yResolution);
    TIFFSetField(tif, TIFFTAG_RESOLUTIONUNIT, RESUNIT_INCH);

    bool ok = true;
    if (imageOption == TIFF_SAVE_BINARY_IMAGE) {
        // 1 bit a pixel, white as 1, CCITT Group 4 coded by libtiff.
        cv::Mat binary;
        cv::threshold(channel(bgra, cv::COLOR_BGRA2GRAY, -1), binary, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
        TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, 1);
        TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, 1);
        TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_MINISBLACK);
        TIFFSetField(tif, TIFFTAG_COMPRESSION, COMPRESSION_CCITTFAX4);
        std::vector<unsigned char> row((bgra.cols + 7) / 8);
        for (int y = 0; ok && y < binary.rows; y++) {
            std::fill(row.begin(), row.end(), 0);
            for (int x = 0; x < binary.cols; x++) {
                if (binary.at<uchar>(y, x)) row[x / 8] |= 0x80 >> (x % 8);
            }
            ok = TIFFWriteScanline(tif, row.data(), y, 0) == 1;
        }
    } else {
        // The strip is the JPEG 2000 codestream itself, written raw.
        TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, 8);
        TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, 3);
        TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_RGB);
        TIFFSetField(tif, TIFFTAG_COMPRESSION, COMPRESSION_JP2000);
        ok = TIFFWriteRawStrip(tif, 0, codestream.data(), (tmsize_t) codestream.size()) >= 0;
    }
    TIFFClose(tif);
    return ok ? JNI_TRUE : JNI_FALSE;
}
