/*
 * An ImageView that fits one image into the view through a matrix, lets the user pan it, and
 * overlays a crop shape: a rectangle, the whole image, a hand-drawn lasso or a four-corner
 * quadrangle. Each shape is held twice, in image units (the crop fields) and in view pixels (the
 * draw fields), where a view coordinate equals the matrix translation plus the image coordinate
 * times the matrix scale. initImgPos fits the image, matrixTuning clamps the matrix and rebuilds
 * the draw fields from the crop fields, onDraw dims the image outside the shape, and onTouchEvent
 * turns touches into pans, lasso strokes and corner drags on those fields. setCropMode picks the
 * shape; if the image box is still empty, it marks the shape pending so initImgPos rebuilds it
 * after the first fit. getCroppedBitmap cuts the chosen region out of the bitmap using the crop
 * fields.
 */
package com.rallelix.selvyimageprocessing.imagecrop.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ImageCropView extends ImageView {
    // CONST VARS
    private static final int WIDTH = 0;
    /**
     * WIDTH and HEIGHT only label which side matrixTuning fits the image to.
     */
    private static final int HEIGHT = 1;
    /**
     * If a tuned scale would exceed this, matrixTuning puts back the scale and translation of the
     * last composite matrix.
     */
    private static final float MAX_SCALE_FACT = 3.0f;

    /**
     * Converted once in init to mRegionBorderSize; it is the half-size of every drawn handle, it
     * is doubled for touch hit areas, and it sets the quad padding.
     */
    private static final float REGION_BORDER_SIZE = 12;   // dp
    /**
     * Stroke width, once converted to pixels, of the rectangle outline paint.
     */
    private static final float REGION_PAINT_BORDER_SIZE = 2.25f;  // dp

    private Context mContext;

    /**
     * mBaseMatrix is changed by gestures and is clamped in place by matrixTuning. mSavedMatrix is
     * the snapshot taken when a gesture starts, and mCompMatrix holds the tuned values last given
     * to setImageMatrix. Code throughout reads only the scale and translation entries, so it
     * treats these matrices as having no rotation or skew.
     */
    private Matrix mBaseMatrix;
    private Matrix mSavedMatrix;
    protected Matrix mCompMatrix;
    /**
     * Refreshed from getDrawable by initImgPos and matrixTuning; the bitmap getters cast it to
     * BitmapDrawable.
     */
    private Drawable mDrawable;

    /**
     * Set on ACTION_DOWN for the gesture in progress; ACTION_UP and ACTION_POINTER_UP always reset
     * it to NONE.
     */
    private TOUCH_STATE mTouchMode = TOUCH_STATE.NONE;
    private CROP_MODE mCropMode = CROP_MODE.NONE;

    /**
     * Holds the pan origin, the first lasso point (used to detect that the stroke has returned),
     * or the previous finger position while a quad corner is dragged.
     */
    private PointF mStartP = new PointF();
    private PointF mLastP = new PointF();
    /**
     * Distance between the first two fingers when the second one goes down.
     */
    private float mOldDist = 1f;

    private Paint mInCropPaint = new Paint();
    /**
     * mInCropLassoPaint outlines both the lasso and the quadrangle; mOutCropPaint is the
     * translucent black laid over the image outside the shape.
     */
    private Paint mInCropLassoPaint = new Paint();
    private Paint mOutCropPaint = new Paint();
    private Paint mGuidePaint = new Paint();
    /**
     * Reused by onDraw each frame; reset before every shape is rebuilt.
     */
    private Path mPath = new Path();

    /**
     * View-space bounds of the displayed image. Before the first fit it is empty, so shapes sized
     * from it would have zero size.
     */
    private RectF mImagePosRect = new RectF();
    /**
     * True when setCropMode ran before the image box existed; initImgPos then rebuilds the shape
     * once and clears it.
     */
    private boolean mIsCropShapePending = false;
    /**
     * Rectangle in image units for RECT and RECT_ENTIRE; null in the other modes.
     */
    private RectF mCropRect = null;
    /**
     * View-space rectangle. In LASSO mode it is a (-1,-1,-1,-1) marker until the lasso closes,
     * then the bounding box of the lasso. It is null in QUADRANGLE and NONE modes, which
     * onTouchEvent relies on to choose the ACTION_DOWN branch.
     */
    private RectF mDrawRect = null;
    /**
     * Eight handle squares around mDrawRect, filled by setGuideRect.
     */
    private RectF mGuideRects[] = new RectF[8];
    private float mRegionBorderSize;
    private float mRegionPaintBorderSize;

    /**
     * Lasso points in image units; mDrawPoints holds the matching view points at the same index,
     * so the two lists must grow together. Both are null until a stroke starts inside the image.
     */
    private ArrayList<PointF> mCropPoints = null;
    private ArrayList<PointF> mDrawPoints = null;
    /**
     * True while a lasso stroke is open; onDraw dims the outside only once it is false.
     */
    private boolean mIsLassoCropping = false;

    /**
     * Four corners in image units; mQuadDrawPoints holds the same corners in view pixels, index
     * for index.
     */
    private PointF[] mQuadCropPoints = null;
    private PointF[] mQuadDrawPoints = null;
    /**
     * Squares of side twice the border size, centred on each quad corner; onDraw paints them as
     * circles.
     */
    private RectF mQuadGuideRects[] = new RectF[4];
    /**
     * Index of the corner being dragged; -1 until a corner is hit.
     */
    private int mSelectedQuadGuideIdx = -1;

    /**
     * Margin in image units that quad corners keep from the image edges; equal to the border size
     * in pixels, truncated.
     */
    private int mPaddingWidth;
    private int mPaddingHeight;
    /**
     * When false, onTouchEvent consumes every event and changes nothing.
     */
    private boolean mIsTouchable = true;

    /**
     * Kind of gesture in progress.
     */
    public enum TOUCH_STATE {
        NONE, DRAG_IMAGE, DRAW_LASSO, DRAG_QUAD_GUIDE,
    }

    /**
     * Which crop shape is shown; NONE shows the image alone.
     */
    public enum CROP_MODE {
        NONE, RECT, RECT_ENTIRE, LASSO, QUADRANGLE
    }

    // Constructor
    public ImageCropView(Context context) {
        super(context);
        // Every constructor calls init, so the matrices and paints exist before the first layout.
        init(context);
    }

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageCropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Refits only when the view bounds changed, so an ordinary relayout keeps the user's pan.
        if (changed) {
            initImgPos();
            // The snapshot must match the fitted matrix so that the next pan starts from it.
            mSavedMatrix.set(mBaseMatrix);
            matrixTuning(mBaseMatrix);
            setImageMatrix(mCompMatrix);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        // The new drawable is fitted at once; if the view has no size yet, initImgPos returns
        // early and onLayout does the fit.
        super.setImageURI(uri);
        initImgPos();
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        initImgPos();
    }


    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        initImgPos();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Rectangle modes: the rectangle is clipped out, the image box is filled with the dimming
        // paint everywhere else, and then the outline and the eight white handles are drawn on
        // top.
        if (mCropMode == CROP_MODE.RECT || mCropMode == CROP_MODE.RECT_ENTIRE) {
            if (mDrawRect != null) {
                mPath.reset();
                mPath.addRect(mDrawRect, Path.Direction.CW);
                canvas.save();
                // DIFFERENCE keeps everything except the path, so only the area outside the shape
                // gets darkened.
                canvas.clipPath(mPath, Region.Op.DIFFERENCE);
                canvas.drawRect(mImagePosRect, mOutCropPaint);
                canvas.restore();
                canvas.drawRect(mDrawRect, mInCropPaint);
                for (int i = 0; i < mGuideRects.length; i++) {
                    canvas.drawRect(mGuideRects[i], mGuidePaint);
                }
            }
        } else if (mCropMode == CROP_MODE.LASSO) {
            // Builds a smoothed path by stepping two points at a time. Index 0 starts the path,
            // each later even index is a control point with the next index as its end, and a final
            // even index that has no successor is joined with a straight line. With five points
            // the path is moveTo p0, quadTo(p2, p3), lineTo p4.
            if (mCropPoints != null) {
                mPath.reset();
                for (int i = 0; i < mDrawPoints.size(); i = i + 2) {
                    PointF p = mDrawPoints.get(i);
                    if (i == 0) {
                        mPath.moveTo(p.x, p.y);
                    } else if (i < mDrawPoints.size() - 1) {
                        PointF q = mDrawPoints.get(i + 1);
                        mPath.quadTo(p.x, p.y, q.x, q.y);
                    } else {
                        mPath.lineTo(p.x, p.y);
                    }
                }
                // While the stroke is still open, only the dashed outline is drawn, with no
                // dimming.
                if (!mIsLassoCropping) {
                    canvas.save();
                    canvas.clipPath(mPath, Region.Op.DIFFERENCE);  // 외부 작업 부분 그리기
                    canvas.drawRect(mImagePosRect, mOutCropPaint);
                    canvas.restore();
                }
                canvas.drawPath(mPath, mInCropLassoPaint);
            }
        } else if (mCropMode == CROP_MODE.QUADRANGLE) {
            // Draws the closed polygon 0-1-2-3-0, dims the image outside it, and puts a white
            // circle on each corner whose radius equals the border size, since each guide square
            // is twice that wide.
            if (mQuadDrawPoints != null) {
                mPath.reset();
                mPath.moveTo(mQuadDrawPoints[0].x, mQuadDrawPoints[0].y);
                mPath.lineTo(mQuadDrawPoints[1].x, mQuadDrawPoints[1].y);
                mPath.lineTo(mQuadDrawPoints[2].x, mQuadDrawPoints[2].y);
                mPath.lineTo(mQuadDrawPoints[3].x, mQuadDrawPoints[3].y);
                mPath.lineTo(mQuadDrawPoints[0].x, mQuadDrawPoints[0].y);

                canvas.save();
                canvas.clipPath(mPath, Region.Op.DIFFERENCE);  // 외부 작업 부분 그리기
                canvas.drawRect(mImagePosRect, mOutCropPaint);
                canvas.restore();

                canvas.drawPath(mPath, mInCropLassoPaint);

                for (int i = 0; i < 4; i++) {
                    canvas.drawCircle(mQuadGuideRects[i].centerX(), mQuadGuideRects[i].centerY(),
                            mQuadGuideRects[i].width() / 2, mGuidePaint);
                }
            }
        }
    }

    public void setTouchable(boolean isTouchable) {
        mIsTouchable = isTouchable;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the gesture coming to this view even while input is disabled.
        if (!mIsTouchable) {
            return true;
        }

        PointF curr = new PointF(event.getX(), event.getY());
        float[] value = new float[9];
        // The base matrix values are captured once per event; every view-to-image conversion below
        // uses image = (view - translation) / scale.
        mBaseMatrix.getValues(value);

        // Masking removes the pointer index bits, so a second finger's down and up events match
        // the POINTER cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // mDrawRect is non-null in RECT, RECT_ENTIRE and LASSO modes; QUADRANGLE keeps it
                // null and is handled by the else-if.
                if (mDrawRect != null) {
                    RectF inRect = null;
                    RectF outRect = null;
                    if (mCropMode == CROP_MODE.RECT || mCropMode == CROP_MODE.RECT_ENTIRE) {
                        inRect = new RectF(
                                mDrawRect.left + mRegionBorderSize * 2,
                                mDrawRect.top + mRegionBorderSize * 2,
                                mDrawRect.right - mRegionBorderSize * 2,
                                mDrawRect.bottom - mRegionBorderSize * 2);
                        // The hit area grows by twice the border on every side; with a 24 px
                        // border and a left edge at 100, touches from x = 52 count.
                        outRect = new RectF(
                                mDrawRect.left - mRegionBorderSize * 2,
                                mDrawRect.top - mRegionBorderSize * 2,
                                mDrawRect.right + mRegionBorderSize * 2,
                                mDrawRect.bottom + mRegionBorderSize * 2);
                    } else if (mCropMode == CROP_MODE.LASSO) {
                        inRect = new RectF(mDrawRect);
                    }

                    if (mCropMode == CROP_MODE.RECT || mCropMode == CROP_MODE.RECT_ENTIRE) {
                        // A touch on or near the rectangle leaves the mode NONE, so the moves that
                        // follow neither pan the image nor change the rectangle.
                        if (outRect != null && outRect.contains(curr.x, curr.y)) {
                            mTouchMode = TOUCH_STATE.NONE;
                            mStartP.set(curr.x, curr.y);
                            break;
                        }
                    } else if (mCropMode == CROP_MODE.LASSO) {
                        // A stroke can start only while no lasso exists. In that case the case
                        // always breaks, so a touch outside the image does nothing; once a lasso
                        // exists, touches fall through to panning.
                        if (mCropPoints == null) {
                            // The image box is taken as the matrix translation plus the displayed
                            // width and height of mImagePosRect.
                            if (curr.x >= value[Matrix.MTRANS_X] &&
                                    curr.y >= value[Matrix.MTRANS_Y] &&
                                    curr.x <= value[Matrix.MTRANS_X] + mImagePosRect.width() &&
                                    curr.y <= value[Matrix.MTRANS_Y] + mImagePosRect.height()) {

                                mTouchMode = TOUCH_STATE.DRAW_LASSO;
                                // For example, with translation 40 and scale 0.5, a touch at x =
                                // 140 gives image x = (140 - 40) / 0.5 = 200.
                                PointF p = new PointF((curr.x - value[Matrix.MTRANS_X]) / value[Matrix.MSCALE_X], (curr.y - value[Matrix.MTRANS_Y]) / value[Matrix.MSCALE_Y]);
                                mCropPoints = new ArrayList<PointF>();
                                mCropPoints.add(p);

                                mDrawPoints = new ArrayList<PointF>();
                                mDrawPoints.add(curr);

                                // Kept as the stroke origin so comparePoint can tell when the
                                // finger comes back.
                                mStartP.set(curr.x, curr.y);

                                mIsLassoCropping = true;
                            }
                            break;
                        }
                    }
                } else if (mCropMode == CROP_MODE.QUADRANGLE) {
                    Path path = new Path();
                    RectF[] guideRects = new RectF[4];
                    for (int i = 0; i < 4; i++) {
                        guideRects[i] = new RectF(
                                mQuadDrawPoints[i].x - mRegionBorderSize * 2,
                                mQuadDrawPoints[i].y - mRegionBorderSize * 2,
                                mQuadDrawPoints[i].x + mRegionBorderSize * 2,
                                mQuadDrawPoints[i].y + mRegionBorderSize * 2);
                        if (guideRects[i].contains(curr.x, curr.y)) {
                            mTouchMode = TOUCH_STATE.DRAG_QUAD_GUIDE;
                            mSelectedQuadGuideIdx = i;
                            mStartP.set(curr.x, curr.y);
                            return true;
                        }
                    }
                    for (int i = 0; i < 4; i++) {
                        if (i == 0) {
                            path.moveTo(mQuadDrawPoints[i].x, mQuadDrawPoints[i].y);
                        } else {
                            path.lineTo(mQuadDrawPoints[i].x, mQuadDrawPoints[i].y);
                        }
                    }
                    path.lineTo(mQuadDrawPoints[0].x, mQuadDrawPoints[0].y);
                    RectF inRect = new RectF();
                    path.computeBounds(inRect, true);
                    inRect.offset(mRegionBorderSize * 2, mRegionBorderSize * 2);
                }

                // All other touches start a pan: no crop mode, rectangle modes away from the
                // rectangle, LASSO once a lasso exists, and QUADRANGLE away from the corners.
                mSavedMatrix.set(mBaseMatrix);
                mStartP.set(curr.x, curr.y);
                mTouchMode = TOUCH_STATE.DRAG_IMAGE;
                // The tuning clamps mBaseMatrix in place, and only the composite copy is applied
                // to the view.
                matrixTuning(mBaseMatrix);
                setImageMatrix(mCompMatrix);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // A pan ends by applying the untuned base matrix and then applying its tuned
                // result, so the image comes to rest inside the allowed range.
                if (mTouchMode == TOUCH_STATE.DRAG_IMAGE) {
                    restore(mBaseMatrix);
                    matrixTuning(mBaseMatrix);
                    setImageMatrix(mCompMatrix);
                } else if (mTouchMode == TOUCH_STATE.DRAW_LASSO) {
                    // The lift point is held to the displayed image box, the same way moves are
                    // held.
                    if (curr.x < value[Matrix.MTRANS_X]) {
                        curr.x = value[Matrix.MTRANS_X];
                    }
                    if (curr.y < value[Matrix.MTRANS_Y]) {
                        curr.y = value[Matrix.MTRANS_Y];
                    }
                    if (curr.x > value[Matrix.MTRANS_X] + mImagePosRect.width()) {
                        curr.x = value[Matrix.MTRANS_X] + mImagePosRect.width();
                    }
                    if (curr.y > value[Matrix.MTRANS_Y] + mImagePosRect.height()) {
                        curr.y = value[Matrix.MTRANS_Y] + mImagePosRect.height();
                    }
                    mLastP = curr;

                    // If the stroke did not end near its start, it is closed by adding the start
                    // point to both lists; then the bounding box is recomputed and the stroke is
                    // marked finished. When comparePoint reports a return to the start, this block
                    // is skipped.
                    if (!comparePoint(mStartP, mLastP)) {
                        PointF p = new PointF((mStartP.x - value[Matrix.MTRANS_X]) / value[Matrix.MSCALE_X], (mStartP.y - value[Matrix.MTRANS_Y]) / value[Matrix.MSCALE_Y]);
                        mCropPoints.add(p);
                        mDrawPoints.add(new PointF(mStartP.x, mStartP.y));
                        setDrawRect();
                        mIsLassoCropping = false;
                    }

                    invalidate();
                } else if (mTouchMode == TOUCH_STATE.DRAG_QUAD_GUIDE) {
                    // Reorder the quad points so that they form a non-crossing polygon
                    for (int i = 0; i < 4; i++) {
                        // The loop indexes only count passes: 4·3·2·1 = 24 runs of the same body.
                        // Each run checks the signed areas of triangles 0-1-2 and 0-2-3 and swaps
                        // one pair when they are not both negative.
                        for (int j = 0; j < 4; j++) {
                            if (j == i) continue;
                            for (int k = 0; k < 4; k++) {
                                if (j == k || i == k) continue;
                                for (int l = 0; l < 4; l++) {
                                    if (j == l || i == l || k == l) continue;
                                    // Worked case: the default rectangle TL, TR, BR, BL gives
                                    // positive areas for 0-1-2 and 0-2-3, so the first pass swaps
                                    // 0 and 2, giving BR, TR, TL, BL. Both areas are then
                                    // negative, so later passes change nothing.
                                    if (orientation(mQuadCropPoints[0], mQuadCropPoints[1], mQuadCropPoints[2]) < 0) {
                                        if (orientation(mQuadCropPoints[0], mQuadCropPoints[2], mQuadCropPoints[3]) < 0) {
                                            // points 0, 1, 2, 3 are already in order
                                        } else {
                                            if (orientation(mQuadCropPoints[0], mQuadCropPoints[1], mQuadCropPoints[3]) < 0) {
                                                PointF temp = mQuadCropPoints[3];
                                                mQuadCropPoints[3] = mQuadCropPoints[2];
                                                mQuadCropPoints[2] = temp;
                                            } else {
                                                PointF temp = mQuadCropPoints[0];
                                                mQuadCropPoints[0] = mQuadCropPoints[3];
                                                mQuadCropPoints[3] = temp;
                                            }
                                        }
                                    } else {
                                        if (orientation(mQuadCropPoints[0], mQuadCropPoints[2], mQuadCropPoints[3]) < 0) {
                                            if (orientation(mQuadCropPoints[0], mQuadCropPoints[1], mQuadCropPoints[3]) < 0) {
                                                PointF temp = mQuadCropPoints[1];
                                                mQuadCropPoints[1] = mQuadCropPoints[2];
                                                mQuadCropPoints[2] = temp;
                                            } else {
                                                PointF temp = mQuadCropPoints[0];
                                                mQuadCropPoints[0] = mQuadCropPoints[1];
                                                mQuadCropPoints[1] = temp;
                                            }
                                        } else {
                                            PointF temp = mQuadCropPoints[0];
                                            mQuadCropPoints[0] = mQuadCropPoints[2];
                                            mQuadCropPoints[2] = temp;
                                        }
                                    }
                                }


                            }
                        }
                    }
                    // To pick the starting corner, the points are sorted by y, and of the two
                    // topmost points the one with the smaller x is chosen.
                    ArrayList<PointF> yCoord = new ArrayList<PointF>(Arrays.asList(mQuadCropPoints));
                    Collections.sort(yCoord, yCoordComparator);
                    PointF firstPoint = yCoord.get(0).x < yCoord.get(1).x ? yCoord.get(0) : yCoord.get(1);
                    // Matched by coordinate equality, so a duplicate point resolves to the lowest
                    // index.
                    int firstIdx = 0;
                    for (int i = 0; i < 4; i++) {
                        if (mQuadCropPoints[i].x == firstPoint.x && mQuadCropPoints[i].y == firstPoint.y) {
                            firstIdx = i;
                            break;
                        }
                    }
                    // The corners are rewritten walking backwards from firstIdx and wrapping from
                    // 0 to 3. In the case above firstIdx is 2 (TL), so the order becomes TL, TR,
                    // BR, BL again. qPoints holds the same PointF objects, so the clamping below
                    // changes them in place.
                    ArrayList<PointF> qPoints = new ArrayList<PointF>(Arrays.asList(mQuadCropPoints));
                    for (int i = 0; i < 4; i++) {
                        if (firstIdx < 0) {
                            firstIdx = 3;
                        }
                        mQuadCropPoints[i] = qPoints.get(firstIdx);
                        // Each corner is kept within padding of the image edges in image units. If
                        // mImagePosRect is 1000 px wide at scale 0.5 and the padding is 24, x is
                        // limited to [24, 1976].
                        if (mQuadCropPoints[i].x < mPaddingWidth) {
                            mQuadCropPoints[i].x = mPaddingWidth;
                        } else if (mQuadCropPoints[i].x > mImagePosRect.width() / value[Matrix.MSCALE_X] - mPaddingWidth) {
                            mQuadCropPoints[i].x = mImagePosRect.width() / value[Matrix.MSCALE_X] - mPaddingWidth;
                        }
                        if (mQuadCropPoints[i].y < mPaddingHeight) {
                            mQuadCropPoints[i].y = mPaddingHeight;
                        } else if (mQuadCropPoints[i].y > mImagePosRect.height() / value[Matrix.MSCALE_Y] - mPaddingHeight) {
                            mQuadCropPoints[i].y = mImagePosRect.height() / value[Matrix.MSCALE_Y] - mPaddingHeight;
                        }
                        firstIdx--;
                    }
                    // The view positions are rebuilt from the reordered image points using the
                    // base matrix captured at the start of the event.
                    for (int i = 0; i < 4; i++) {
                        mQuadDrawPoints[i].x = value[Matrix.MTRANS_X] + mQuadCropPoints[i].x * value[Matrix.MSCALE_X];
                        mQuadDrawPoints[i].y = value[Matrix.MTRANS_Y] + mQuadCropPoints[i].y * value[Matrix.MSCALE_Y];
                    }
                    setQuadGuideRect();
                    invalidate();
                }
                mTouchMode = TOUCH_STATE.NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The matrix is saved only when the two fingers are more than 10 px apart. A pan
                // then goes on from where the first finger is now.
                mOldDist = spacing(event);
                if (mOldDist > 10f) {
                    mSavedMatrix.set(mBaseMatrix);
                    if (mTouchMode == TOUCH_STATE.DRAG_IMAGE) {
                        mStartP.set(curr.x, curr.y);
                    }
                }
                // The matrix is tuned and applied even when no snapshot was taken.
                matrixTuning(mBaseMatrix);
                setImageMatrix(mCompMatrix);
                break;

            case MotionEvent.ACTION_MOVE:
                float moveX, moveY;
                switch (mTouchMode) {
                    case DRAG_IMAGE:    //pan
                        // Each move restarts from the snapshot and applies the total offset since
                        // the touch began, so offsets from earlier events do not add up.
                        mBaseMatrix.set(mSavedMatrix);
                        mBaseMatrix.postTranslate(curr.x - mStartP.x, curr.y - mStartP.y);
                        matrixTuning(mBaseMatrix);
                        setImageMatrix(mCompMatrix);
                        break;
                    case DRAW_LASSO:
                        if (curr.x < value[Matrix.MTRANS_X]) {
                            curr.x = value[Matrix.MTRANS_X];
                        }
                        if (curr.y < value[Matrix.MTRANS_Y]) {
                            curr.y = value[Matrix.MTRANS_Y];
                        }
                        if (curr.x > value[Matrix.MTRANS_X] + mImagePosRect.width()) {
                            curr.x = value[Matrix.MTRANS_X] + mImagePosRect.width();
                        }
                        if (curr.y > value[Matrix.MTRANS_Y] + mImagePosRect.height()) {
                            curr.y = value[Matrix.MTRANS_Y] + mImagePosRect.height();
                        }
                        PointF p = new PointF((curr.x - value[Matrix.MTRANS_X]) / value[Matrix.MSCALE_X], (curr.y - value[Matrix.MTRANS_Y]) / value[Matrix.MSCALE_Y]);
                        // Once the finger is back within 3 px of the start, after at least ten
                        // points, the view list gets a copy of the start point so the outline
                        // snaps shut. The image list still gets the finger's own point.
                        if (comparePoint(mStartP, curr)) {
                            mCropPoints.add(p);
                            mDrawPoints.add(new PointF(mStartP.x, mStartP.y));
                        } else {
                            mCropPoints.add(p);
                            // curr is a new object on every event, so it can be stored directly.
                            mDrawPoints.add(curr);
                        }
                        invalidate();
                        break;
                    case DRAG_QUAD_GUIDE:
                        // The corner moves by the finger's change since the last event, in image
                        // units; a 10 px move at scale 0.5 moves it 20 image px.
                        moveX = (curr.x - mStartP.x) / value[Matrix.MSCALE_X];
                        moveY = (curr.y - mStartP.y) / value[Matrix.MSCALE_Y];
                        mQuadCropPoints[mSelectedQuadGuideIdx].x += moveX;
                        mQuadCropPoints[mSelectedQuadGuideIdx].y += moveY;
                        // The same padding clamp as on lift, applied to the dragged corner only.
                        if (mQuadCropPoints[mSelectedQuadGuideIdx].x < mPaddingWidth) {
                            mQuadCropPoints[mSelectedQuadGuideIdx].x = mPaddingWidth;
                        } else if (mQuadCropPoints[mSelectedQuadGuideIdx].x > mImagePosRect.width() / value[Matrix.MSCALE_X] - mPaddingWidth) {
                            mQuadCropPoints[mSelectedQuadGuideIdx].x = mImagePosRect.width() / value[Matrix.MSCALE_X] - mPaddingWidth;
                        }
                        if (mQuadCropPoints[mSelectedQuadGuideIdx].y < mPaddingHeight) {
                            mQuadCropPoints[mSelectedQuadGuideIdx].y = mPaddingHeight;
                        } else if (mQuadCropPoints[mSelectedQuadGuideIdx].y > mImagePosRect.height() / value[Matrix.MSCALE_Y] - mPaddingHeight) {
                            mQuadCropPoints[mSelectedQuadGuideIdx].y = mImagePosRect.height() / value[Matrix.MSCALE_Y] - mPaddingHeight;
                        }
                        mQuadDrawPoints[mSelectedQuadGuideIdx].x = value[Matrix.MTRANS_X] + mQuadCropPoints[mSelectedQuadGuideIdx].x * value[Matrix.MSCALE_X];
                        mQuadDrawPoints[mSelectedQuadGuideIdx].y = value[Matrix.MTRANS_Y] + mQuadCropPoints[mSelectedQuadGuideIdx].y * value[Matrix.MSCALE_Y];

                        // Updating the origin every event keeps the delta incremental.
                        mStartP.set(curr.x, curr.y);
                        setQuadGuideRect();
                        invalidate();
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
        return true;
    }

    private void init(Context context) {
        mContext = context;
        // ImageView applies setImageMatrix only in MATRIX scale mode, which the whole view depends
        // on.
        setScaleType(ScaleType.MATRIX);
        mBaseMatrix = new Matrix();
        mSavedMatrix = new Matrix();
        mCompMatrix = new Matrix();

        this.mRegionBorderSize = convertDpToPixel(mContext, REGION_BORDER_SIZE);
        this.mRegionPaintBorderSize = convertDpToPixel(mContext, REGION_PAINT_BORDER_SIZE);

        mInCropPaint.setAntiAlias(true);
        mInCropPaint.setDither(true);
        mInCropPaint.setColor(Color.TRANSPARENT);
        mInCropPaint.setStyle(Paint.Style.STROKE);
        mInCropPaint.setStrokeJoin(Paint.Join.ROUND);
        mInCropPaint.setStrokeCap(Paint.Cap.ROUND);
        mInCropPaint.setStrokeWidth(mRegionPaintBorderSize);
        // Dashes of 4 px drawn and 3 px skipped.
        mInCropPaint.setPathEffect(new DashPathEffect(new float[]{4, 3}, 0));

        mInCropLassoPaint.setAntiAlias(true);
        mInCropLassoPaint.setDither(true);
        mInCropLassoPaint.setColor(Color.WHITE);
        mInCropLassoPaint.setStyle(Paint.Style.STROKE);
        mInCropLassoPaint.setStrokeJoin(Paint.Join.ROUND);
        mInCropLassoPaint.setStrokeCap(Paint.Cap.ROUND);
        // Set in raw pixels, not converted from dp.
        mInCropLassoPaint.setStrokeWidth(7);
        mInCropLassoPaint.setPathEffect(new DashPathEffect(new float[]{4, 3}, 0));

        mOutCropPaint.setAntiAlias(true);
        mOutCropPaint.setDither(true);
        // Black at alpha 200 of 255 for the dimmed area outside the crop.
        mOutCropPaint.setARGB(200, 0, 0, 0);

        mGuidePaint.setAntiAlias(true);
        mGuidePaint.setDither(true);
        mGuidePaint.setColor(Color.WHITE);
        mGuidePaint.setStyle(Paint.Style.FILL);

        mPaddingWidth = (int) mRegionBorderSize;
        mPaddingHeight = (int) mRegionBorderSize;
    }

    public TOUCH_STATE getTouchState() {
        return mTouchMode;
    }

    public void setTouchState(TOUCH_STATE state) {
        mTouchMode = state;
    }

    public CROP_MODE getCropMode() {
        return mCropMode;
    }

    public void setCropMode(CROP_MODE cropMode, PointF[] quadCropPoints) {
        // Asking for the current mode does nothing, even with new quad points; to replace the
        // corners, switch to another mode first.
        if (mCropMode == cropMode) {
            return; // Ignore!
        }

        // Switching modes drops all state of the old shape before the new one is built.
        if (mCropMode != CROP_MODE.NONE) {
            resetCropMode();
        }

        mCropMode = cropMode;

        if (mCropMode == CROP_MODE.RECT) {
            addCropRect(null);
        } else if (mCropMode == CROP_MODE.RECT_ENTIRE) {
            addEntireRect();
        } else if (mCropMode == CROP_MODE.LASSO) {
            // LASSO only places the marker rectangle; the points come from touches.
            addDrawRect();
        } else if (mCropMode == CROP_MODE.QUADRANGLE) {
            addQuadrangle(quadCropPoints);
        }

        // Before the first fit the image box is empty, so a shape sized from it is set up again
        // by initImgPos. Given quad points do not depend on the box.
        mIsCropShapePending = mImagePosRect.isEmpty() && (mCropMode != CROP_MODE.QUADRANGLE || quadCropPoints == null);
    }

    /**
     * Border size in pixels, which is also the half-size of the drawn handles.
     */
    protected float getRegionBorderSize() {
        return mRegionBorderSize;
    }

    /**
     * Returns the whole bitmap of the current drawable; it assumes the drawable is a
     * BitmapDrawable.
     */
    public Bitmap getEntireBitmap() {
        return ((BitmapDrawable) mDrawable).getBitmap();
    }

    /**
     * Copies the crop region into a new ARGB_8888 bitmap of the same size. For lasso and
     * quadrangle it also clears everything outside the path. Crop coordinates are in the
     * drawable's intrinsic units and are used here directly as bitmap pixels.
     */
    public Bitmap getCroppedBitmap() {
        if (mDrawable == null) {
            return null;
        }

        Bitmap originBitmap = ((BitmapDrawable) mDrawable).getBitmap();
        if (originBitmap == null) {
            return null;
        }

        // With no shape, or no crop mode, the whole bitmap is copied.
        Rect imageRect = new Rect(0, 0, originBitmap.getWidth(), originBitmap.getHeight());
        Path path = null;

        if (mCropMode == CROP_MODE.RECT || mCropMode == CROP_MODE.RECT_ENTIRE) {
            if (mCropRect != null) {
                mCropRect.round(imageRect);
            }
        } else if (mCropMode == CROP_MODE.LASSO) {
            if (mCropPoints != null && mCropPoints.size() > 0) {
                path = new Path();
                // Uses the raw image-space points joined by straight lines, not the smoothed path
                // drawn on screen; the fill treats the path as closed.
                for (int i = 0; i < mCropPoints.size(); i++) {
                    PointF p = mCropPoints.get(i);
                    if (i == 0) {
                        path.moveTo(p.x, p.y);
                    }
                    path.lineTo(p.x, p.y);
                }
                // The region copied is the rounded bounding box of the path.
                RectF pathRect = new RectF();
                path.computeBounds(pathRect, true);
                pathRect.round(imageRect);
            }
        } else if (mCropMode == CROP_MODE.QUADRANGLE) {
            if (mQuadCropPoints != null) {
                path = new Path();
                for (int i = 0; i < 4; i++) {
                    PointF p = mQuadCropPoints[i];
                    if (i == 0) {
                        path.moveTo(p.x, p.y);
                    }
                    path.lineTo(p.x, p.y);
                }
                RectF pathRect = new RectF();
                path.computeBounds(pathRect, true);
                pathRect.round(imageRect);
            }
        }

        // The region must be at least 1×1, or Bitmap.createBitmap throws.
        int width = imageRect.width();
        int height = imageRect.height();

        Bitmap croppedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(croppedBitmap);

        Rect dstRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(originBitmap, imageRect, dstRect, null);

        if (path != null) {
            // The path is shifted by minus the region's left and top so it lines up with the new
            // bitmap; for a region starting at (150, 80) it moves by (-150, -80).
            path.offset(dstRect.left - imageRect.left, dstRect.top - imageRect.top); // move the path to the origin.
            // Clearing outside the path leaves only the lasso or quad area opaque.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        return croppedBitmap;
    }

    /**
     * Returns the live array in image units, so changes made by the caller reach the view.
     */
    public PointF[] getCroppedQuadPoints() {
        return mQuadCropPoints;
    }

    /**
     * Returns the live rectangle in image units, or null outside the rectangle modes.
     */
    public RectF getCropRect() {
        return mCropRect;
    }

    private void addCropRect(RectF rect) {
        float[] value = new float[9];
        mBaseMatrix.getValues(value);

        float rectWidth, rectHeight;
        float rectStartX, rectStartY;
        // The default rectangle is a third of the image in each direction, placed at (100, 100) in
        // image units. For a 1200×900 image it spans (100, 100) to (500, 400).
        if (rect == null) {
            rectWidth = mImagePosRect.width() / value[Matrix.MSCALE_X] / 3.0f;
            rectHeight = mImagePosRect.height() / value[Matrix.MSCALE_Y] / 3.0f;
            rectStartX = 100;
            rectStartY = 100;
        } else {
            rectWidth = rect.width();
            rectHeight = rect.height();
            rectStartX = rect.left;
            rectStartY = rect.top;
        }

        mCropRect = new RectF(rectStartX, rectStartY, rectStartX + rectWidth, rectStartY + rectHeight);
        // The view rectangle is each image edge times the scale plus the translation.
        mDrawRect = new RectF(value[Matrix.MTRANS_X] + rectStartX * value[Matrix.MSCALE_X], value[Matrix.MTRANS_Y] + rectStartY * value[Matrix.MSCALE_Y], value[Matrix.MTRANS_X] + (rectStartX + rectWidth) * value[Matrix.MSCALE_X], value[Matrix.MTRANS_Y] + (rectStartY + rectHeight) * value[Matrix.MSCALE_Y]);
        setGuideRect();
        invalidate();
    }

    private void addEntireRect() {
        float[] value = new float[9];
        mBaseMatrix.getValues(value);

        // Dividing the displayed size by the scale gives the full image size in image units, so
        // the rectangle covers the whole image.
        float rectWidth = mImagePosRect.width() / value[Matrix.MSCALE_X];
        float rectHeight = mImagePosRect.height() / value[Matrix.MSCALE_Y];
        float rectStartX = 0;
        float rectStartY = 0;

        mCropRect = new RectF(rectStartX, rectStartY, rectStartX + rectWidth, rectStartY + rectHeight);
        mDrawRect = new RectF(value[Matrix.MTRANS_X] + rectStartX * value[Matrix.MSCALE_X], value[Matrix.MTRANS_Y] + rectStartY * value[Matrix.MSCALE_Y], value[Matrix.MTRANS_X] + (rectStartX + rectWidth) * value[Matrix.MSCALE_X], value[Matrix.MTRANS_Y] + (rectStartY + rectHeight) * value[Matrix.MSCALE_Y]);
        setGuideRect();
        invalidate();
    }

    private void addDrawRect() {
        // The non-null marker that routes ACTION_DOWN into the lasso branch.
        mDrawRect = new RectF(-1, -1, -1, -1);
    }

    private void addQuadrangle(PointF[] quadCropPoints) {
        float[] value = new float[9];
        mBaseMatrix.getValues(value);

        if (quadCropPoints == null) {
            float width = mImagePosRect.width() / value[Matrix.MSCALE_X];
            float height = mImagePosRect.height() / value[Matrix.MSCALE_Y];
            // The default corners sit one sixth in from each edge, with sides of two thirds. For a
            // 1200×900 image they are (200, 150), (1000, 150), (1000, 750) and (200, 750).
            float x1 = width / 3.0f / 2f;
            float y1 = height / 3.0f / 2f;
            float w = width / 3.0f * 2f;
            float h = height / 3.0f * 2f;

            quadCropPoints = new PointF[4];
            quadCropPoints[0] = new PointF(x1, y1);
            quadCropPoints[1] = new PointF(x1 + w, y1);
            quadCropPoints[2] = new PointF(x1 + w, y1 + h);
            quadCropPoints[3] = new PointF(x1, y1 + h);
        } else if (quadCropPoints.length == 4) {
            PointF temp[] = new PointF[4];
            temp[0] = quadCropPoints[0];
            temp[1] = quadCropPoints[1];
            temp[2] = quadCropPoints[2];
            temp[3] = quadCropPoints[3];
            quadCropPoints = temp;
        }

        mQuadCropPoints = quadCropPoints;
        mQuadDrawPoints = new PointF[4];

        for (int i = 0; i < 4; i++) {
            mQuadDrawPoints[i] = new PointF(value[Matrix.MTRANS_X] + quadCropPoints[i].x * value[Matrix.MSCALE_X], value[Matrix.MTRANS_Y] + quadCropPoints[i].y * value[Matrix.MSCALE_Y]);
        }

        setQuadGuideRect();
        invalidate();
    }

    /**
     * Setting the mode to NONE here also lets initImgPos call setCropMode again with the same mode
     * without it being ignored.
     */
    private void resetCropMode() {
        mCropMode = CROP_MODE.NONE;
        mCropRect = null;
        mDrawRect = null;

        if (mCropPoints != null) {
            mCropPoints.clear();
            mCropPoints = null;
        }

        if (mDrawPoints != null) {
            mDrawPoints.clear();
            mDrawPoints = null;
        }

        if (mQuadCropPoints != null) {
            mQuadCropPoints = null;
        }

        if (mQuadDrawPoints != null) {
            mQuadDrawPoints = null;
        }

        invalidate();
    }

    /**
     * Fits the image inside the view, centred, at the largest scale that keeps both sides visible.
     * A 4000×3000 image in a 1080×1920 view gets scale min(0.27, 0.64) = 0.27, a size of 1080×810
     * and a y translation of 960 - 405 = 555.
     */
    private void initImgPos() {
        mDrawable = getDrawable();
        if (mDrawable == null) {
            return;
        }

        float value[] = new float[9];
        mBaseMatrix.getValues(value);

        // Before layout the view size is zero, and the fit waits for onLayout.
        float screenW = getWidth();
        float screenH = getHeight();

        if (screenW == 0 || screenH == 0) {
            return;
        }

        float imageW = mDrawable.getIntrinsicWidth();
        float imageH = mDrawable.getIntrinsicHeight();
        float widthScale = screenW / imageW;
        float heightScale = screenH / imageH;
        value[Matrix.MSCALE_X] = Math.min(widthScale, heightScale);
        value[Matrix.MSCALE_Y] = value[Matrix.MSCALE_X];

        float initW = imageW * value[Matrix.MSCALE_X];
        float initH = imageH * value[Matrix.MSCALE_Y];

        value[Matrix.MTRANS_X] = screenW / 2 - initW / 2;
        value[Matrix.MTRANS_Y] = screenH / 2 - initH / 2;

        // Only the scale and translation entries are replaced; other matrix entries keep their old
        // values.
        mBaseMatrix.setValues(value);
        setImageMatrix(mBaseMatrix);
        mImagePosRect.set(value[Matrix.MTRANS_X], value[Matrix.MTRANS_Y], value[Matrix.MTRANS_X] + initW, value[Matrix.MTRANS_Y] + initH);
        matrixTuning(mBaseMatrix);

        // Rebuilds a shape that was created while the image box was empty. Since the box is now
        // non-empty, setCropMode clears the flag.
        if (mIsCropShapePending) {
            CROP_MODE cropMode = mCropMode;
            resetCropMode();
            setCropMode(cropMode, null);
        }
    }

    // Determine the space between the first two fingers
    private float spacing(MotionEvent event) {
        // Needs at least two pointers, which ACTION_POINTER_DOWN guarantees.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Method for tuning matrix. It keeps the image inside the view and within the scale limits,
     * stores the result in the composite matrix and updates the drawn crop shapes.
     *
     * @param matrix matrix to tune.
     */
    private void matrixTuning(Matrix matrix) {
        mDrawable = getDrawable();
        if (mDrawable == null) {
            return;
        }

        float value[] = new float[9];
        matrix.getValues(value);
        // The previous composite values, used when the scale limit is exceeded.
        float saved[] = new float[9];
        mCompMatrix.getValues(saved);

        float screenW = getWidth();
        float screenH = getHeight();

        float imageW = mDrawable.getIntrinsicWidth();
        float imageH = mDrawable.getIntrinsicHeight();

        float scaledImageWidth = imageW * value[Matrix.MSCALE_X];
        float scaledImageHeight = imageH * value[Matrix.MSCALE_Y];

        // Keeps the translation in [screen - scaled size, 0], so no gap opens at an edge; a 2000
        // px wide image in a 1080 px view gets x in [-920, 0]. When the image is smaller than the
        // view, the later check to 0 wins, and centring below replaces it.
        if (value[Matrix.MTRANS_X] < screenW - scaledImageWidth) {
            value[Matrix.MTRANS_X] = screenW - scaledImageWidth;
        }
        if (value[Matrix.MTRANS_Y] < screenH - scaledImageHeight) {
            value[Matrix.MTRANS_Y] = screenH - scaledImageHeight;
        }
        if (value[Matrix.MTRANS_X] > 0) {
            value[Matrix.MTRANS_X] = 0;
        }
        if (value[Matrix.MTRANS_Y] > 0) {
            value[Matrix.MTRANS_Y] = 0;
        }

        // Too large a scale discards this call's scale and translation and keeps the previous
        // applied ones.
        if (value[Matrix.MSCALE_X] > MAX_SCALE_FACT || value[Matrix.MSCALE_Y] > MAX_SCALE_FACT) {
            value[Matrix.MSCALE_X] = saved[Matrix.MSCALE_X];
            value[Matrix.MSCALE_Y] = saved[Matrix.MSCALE_Y];
            value[Matrix.MTRANS_X] = saved[Matrix.MTRANS_X];
            value[Matrix.MTRANS_Y] = saved[Matrix.MTRANS_Y];
        }

        /** Condition handle - if canvas smaller than screen */
        if (!(imageW > screenW) && !(imageH > screenH)) {
            if (scaledImageWidth < screenW && scaledImageHeight < screenH) {
                int fitSide = 0;
                // Landscape and square images fit the width first, portrait ones the height. A
                // 600×400 image in a 1080×1920 view gets scale 1.8, giving 1080×720.
                if (imageW < imageH) {
                    fitSide = HEIGHT;
                } else {
                    fitSide = WIDTH;
                }

                if (fitSide == WIDTH) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = screenW / imageW;
                }

                if (fitSide == HEIGHT) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = screenH / imageH;
                }

                // Truncated sizes decide whether the first fit overflows the other side, in which
                // case that side is fitted instead.
                scaledImageWidth = (int) (imageW * value[Matrix.MSCALE_X]);
                scaledImageHeight = (int) (imageH * value[Matrix.MSCALE_Y]);

                if (scaledImageWidth > screenW) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = screenW / imageW;
                }

                if (scaledImageHeight > screenH) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = screenH / imageH;
                }
            } else {
                if (value[Matrix.MSCALE_X] < 1) {
                    value[Matrix.MSCALE_X] = 1;
                }
                if (value[Matrix.MSCALE_Y] < 1) {
                    value[Matrix.MSCALE_Y] = 1;
                }
            }
        } else {
            // Larger images get the same refit when shown smaller than the view on both axes;
            // otherwise the scale is left as it is.
            if (scaledImageWidth < screenW && scaledImageHeight < screenH) {
                int fitSide = 0;
                if (imageW < imageH) {
                    fitSide = HEIGHT;
                } else {
                    fitSide = WIDTH;
                }

                if (fitSide == WIDTH) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = screenW / imageW;
                }

                if (fitSide == HEIGHT) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = screenH / imageH;
                }

                scaledImageWidth = (int) (imageW * value[Matrix.MSCALE_X]);
                scaledImageHeight = (int) (imageH * value[Matrix.MSCALE_Y]);

                if (scaledImageWidth > screenW) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = screenW / imageW;
                }

                if (scaledImageHeight > screenH) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = screenH / imageH;
                }
            } else {
                // nothing to do...
            }
        }

        scaledImageWidth = imageW * value[Matrix.MSCALE_X];
        scaledImageHeight = imageH * value[Matrix.MSCALE_Y];

        // Any axis on which the image is smaller than the view is centred, replacing the clamp
        // above.
        if (scaledImageWidth < screenW) {
            value[Matrix.MTRANS_X] = screenW / 2 - scaledImageWidth / 2;
        }

        if (scaledImageHeight < screenH) {
            value[Matrix.MTRANS_Y] = screenH / 2 - scaledImageHeight / 2;
        }

        // The result is written back into the caller's matrix, so mBaseMatrix itself ends up
        // clamped, and it is copied to mCompMatrix for the scale check next time.
        matrix.setValues(value);
        mCompMatrix.set(matrix);

        // Every draw field is recomputed from its image-space source so the overlays follow the
        // image.
        if (mCropRect != null) {
            mDrawRect.left = value[Matrix.MTRANS_X] + mCropRect.left * value[Matrix.MSCALE_X];
            mDrawRect.top = value[Matrix.MTRANS_Y] + mCropRect.top * value[Matrix.MSCALE_Y];
            mDrawRect.right = value[Matrix.MTRANS_X] + mCropRect.right * value[Matrix.MSCALE_X];
            mDrawRect.bottom = value[Matrix.MTRANS_Y] + mCropRect.bottom * value[Matrix.MSCALE_Y];
            setGuideRect();
            invalidate();
        }

        // Relies on both lasso lists having the same length.
        if (mCropPoints != null) {
            for (int i = 0; i < mDrawPoints.size(); i++) {
                mDrawPoints.get(i).x = value[Matrix.MTRANS_X] + mCropPoints.get(i).x * value[Matrix.MSCALE_X];
                mDrawPoints.get(i).y = value[Matrix.MTRANS_Y] + mCropPoints.get(i).y * value[Matrix.MSCALE_Y];
            }
            setDrawRect();
            invalidate();
        }

        if (mQuadCropPoints != null) {
            for (int i = 0; i < 4; i++) {
                mQuadDrawPoints[i].x = value[Matrix.MTRANS_X] + mQuadCropPoints[i].x * value[Matrix.MSCALE_X];
                mQuadDrawPoints[i].y = value[Matrix.MTRANS_Y] + mQuadCropPoints[i].y * value[Matrix.MSCALE_Y];
            }

            setQuadGuideRect();
            invalidate();
        }

        // The image box always follows the tuned matrix, for drawing and for hit tests.
        if (mImagePosRect != null) {
            mImagePosRect.set(value[Matrix.MTRANS_X], value[Matrix.MTRANS_Y], value[Matrix.MTRANS_X] + scaledImageWidth, value[Matrix.MTRANS_Y] + scaledImageHeight);
        }
    }

    private void restore(Matrix m) {
        // The caller tunes and applies the composite matrix right after this.
        setImageMatrix(mBaseMatrix); // not CompMatrix!!!

    }

    /**
     * Sets mDrawRect, which must already exist, to the bounding box of the lasso's view points; an
     * empty list gives (0, 0, 0, 0).
     */
    private void setDrawRect() {
        float minX = 0;
        float minY = 0;
        float maxX = 0;
        float maxY = 0;

        for (int i = 0; i < mDrawPoints.size(); i++) {
            PointF p = mDrawPoints.get(i);
            if (i == 0) {
                minX = maxX = p.x;
                minY = maxY = p.y;
            } else {
                if (p.x < minX) {
                    minX = p.x;
                }
                if (p.x > maxX) {
                    maxX = p.x;
                }
                if (p.y < minY) {
                    minY = p.y;
                }
                if (p.y > maxY) {
                    maxY = p.y;
                }
            }
        }
        mDrawRect.set(minX, minY, maxX, maxY);
    }

    /**
     * Each square is twice the border size wide, centred on a corner; hit tests use squares twice
     * this size.
     */
    private void setQuadGuideRect() {
        for (int i = 0; i < 4; i++) {
            mQuadGuideRects[i] = new RectF(
                    mQuadDrawPoints[i].x - mRegionBorderSize,
                    mQuadDrawPoints[i].y - mRegionBorderSize,
                    mQuadDrawPoints[i].x + mRegionBorderSize,
                    mQuadDrawPoints[i].y + mRegionBorderSize);
        }
    }

    /**
     * Handles 0 to 2 run along the top (left, middle, right), 3 and 4 sit at the middle of the
     * left and right edges, and 5 to 7 run along the bottom. Each is a square of half-size border
     * centred on its point.
     */
    private void setGuideRect() {
        mGuideRects[0] = new RectF(mDrawRect.left - mRegionBorderSize, mDrawRect.top - mRegionBorderSize, mDrawRect.left + mRegionBorderSize, mDrawRect.top + mRegionBorderSize);
        mGuideRects[1] = new RectF(mDrawRect.left + mDrawRect.width() / 2 - mRegionBorderSize, mDrawRect.top - mRegionBorderSize, mDrawRect.left + mDrawRect.width() / 2 + mRegionBorderSize, mDrawRect.top + mRegionBorderSize);
        mGuideRects[2] = new RectF(mDrawRect.right - mRegionBorderSize, mDrawRect.top - mRegionBorderSize, mDrawRect.right + mRegionBorderSize, mDrawRect.top + mRegionBorderSize);
        mGuideRects[3] = new RectF(mDrawRect.left - mRegionBorderSize, mDrawRect.top + mDrawRect.height() / 2 - mRegionBorderSize, mDrawRect.left + mRegionBorderSize, mDrawRect.top + mDrawRect.height() / 2 + mRegionBorderSize);
        mGuideRects[4] = new RectF(mDrawRect.right - mRegionBorderSize, mDrawRect.top + mDrawRect.height() / 2 - mRegionBorderSize, mDrawRect.right + mRegionBorderSize, mDrawRect.top + mDrawRect.height() / 2 + mRegionBorderSize);
        mGuideRects[5] = new RectF(mDrawRect.left - mRegionBorderSize, mDrawRect.bottom - mRegionBorderSize, mDrawRect.left + mRegionBorderSize, mDrawRect.bottom + mRegionBorderSize);
        mGuideRects[6] = new RectF(mDrawRect.left + mDrawRect.width() / 2 - mRegionBorderSize, mDrawRect.bottom - mRegionBorderSize, mDrawRect.left + mDrawRect.width() / 2 + mRegionBorderSize, mDrawRect.bottom + mRegionBorderSize);
        mGuideRects[7] = new RectF(mDrawRect.right - mRegionBorderSize, mDrawRect.bottom - mRegionBorderSize, mDrawRect.right + mRegionBorderSize, mDrawRect.bottom + mRegionBorderSize);
    }

    /**
     * px = dp × densityDpi / 160; 12 dp at 480 dpi gives 36 px.
     */
    private float convertDpToPixel(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Inverse of convertDpToPixel.
     */
    private float convertPixelsToDp(Context context, float px) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * True when start lies strictly inside a ±3 px box around last and the lasso already has at
     * least ten points. The ten-point rule stops a stroke from closing as soon as it begins.
     */
    private boolean comparePoint(PointF start, PointF last) {
        int rangeX = 3;
        int rangeY = 3;
        // The bounds are truncated to int; for last at (100.7, 50.2), start must satisfy 97 < x <
        // 103 and 47 < y < 53.
        int findStartX = (int) (last.x - rangeX);
        int findStartY = (int) (last.y - rangeY);
        int findLastX = (int) (last.x + rangeX);
        int findLastY = (int) (last.y + rangeY);

        if ((findStartX < start.x && start.x < findLastX) && (findStartY < start.y && start.y < findLastY)) {
            if (mCropPoints.size() < 10) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * The z component of the 2D cross product a × b.
     */
    private double crossProductZ(PointF a, PointF b) {
        return a.x * b.y - a.y * b.x;
    }

    /**
     * The sum equals twice the signed area of triangle a-b-c. With y pointing down it is positive
     * when a, b, c run clockwise on screen, negative when they run counterclockwise, and zero when
     * they are collinear. For (0,0), (1,0), (0,1) it gives 1.
     */
    private double orientation(PointF a, PointF b, PointF c) {
        return crossProductZ(a, b) + crossProductZ(b, c) + crossProductZ(c, a);
    }

    private static final Comparator<PointF> yCoordComparator = new Comparator<PointF>() {
        @Override
        public int compare(PointF lhs, PointF rhs) {
            // Sorts by ascending y. It never returns 0, so for equal y values the left-hand point
            // is reported as smaller.
            return lhs.y > rhs.y ? 1 : -1;
        }
    };
}
