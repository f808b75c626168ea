/*
 * Surface that shows pen strokes held in a PaperModel and can replay them as an animation. A
 * thread started in surfaceCreated repaints the whole page in a loop while mIsDrawing is set;
 * surfaceDestroyed clears the flag and waits for the thread to end. drawPoint and drawNoteSegs
 * only change the model, and the loop shows the change on its next frame. drawPathAgain swaps in a
 * new model and chains one ValueAnimator per path on the calling thread. The animator and the
 * render thread share redrawingPath under its lock, and drawPaper switches to replay drawing while
 * isDrawAgain is set.
 */
package com.garsalin.upen.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.LinearInterpolator;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.enums.UpenColorEnum;
import com.garsalin.upen.enums.UpenPaintWidthEnum;
import com.garsalin.upen.model.PaperModel;
import com.garsalin.upen.model.UpenInfo;
import com.garsalin.upen.model.base.UpenNoteSeg;
import com.garsalin.upen.model.base.UpenPath;
import com.garsalin.upen.model.base.UpenPointWrapper;
import com.garsalin.upen.utils.ColorUtil;
import com.garsalin.upen.utils.MyLog;

import java.util.List;

public class PaperView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private static final String TAG = PaperView.class.getSimpleName();
    // 用于控制SurfaceView
    private SurfaceHolder mHolder;
    // 用于绘图的Canvas
    private Canvas mCanvas;
    // 子线程标志位
    private volatile boolean mIsDrawing;
    private Thread drawThread;
    /**
     * Used for the test text and for the stroke being replayed; its color and width are set again
     * for each replayed path.
     */
    protected Paint mPaint;

    private PaperModel paperModel;

    /**
     * Measures the path being replayed, one contour at a time.
     */
    private final PathMeasure redrawMeasure = new PathMeasure();
    /**
     * Partial copy of the path being replayed, grown by the animator and drawn by the render
     * thread.
     */
    private final Path redrawingPath = new Path();
    /**
     * During a replay, paths before this index are drawn whole.
     */
    private int currentRedrawPathIndex;
    private List<UpenPath> redrawPaths;
    /**
     * Set from drawPathAgain until the last path's animation ends or one is cancelled; while set,
     * a second replay is refused.
     */
    private boolean isDrawAgain = false;

    public PaperView(Context context) {
        super(context);
        initView();
    }

    public PaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PaperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        mHolder = getHolder();
        // Registers this view for surface lifecycle callbacks, which start and stop the render
        // thread.
        mHolder.addCallback(this);

        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setKeepScreenOn(true);

        // 画笔
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);     //画笔类型
        mPaint.setStrokeWidth(1);          //画笔粗细
        mPaint.setStrokeCap(Cap.ROUND);
        mPaint.setStrokeJoin(Join.ROUND);

        // An empty model lets the render loop draw a blank page before any data arrives.
        paperModel = new PaperModel();
    }

    public void drawPoint(UpenPointWrapper upenPointWrapper) {
        MyLog.i(TAG, upenPointWrapper.toString());
        // The render loop draws the model continuously, so no invalidate is needed here.
        paperModel.addPoint(upenPointWrapper);
    }

    // set color and width to paint
    private void setPaintColorAndWidth(UpenPath upenPath, Paint paint){
        UpenColorEnum color = upenPath.getColor();
        UpenPaintWidthEnum width = upenPath.getWidth();

        UpenInfo upenInfo = UpenApplication.getUpenInfo();
        // The raw width stays when the color code is null or empty; otherwise code "8" gets (w +
        // 1) * 20 and any other code (w + 1) * 2, so width "1" gives 40 or 4.
        paint.setStrokeWidth(Integer.valueOf(width.getValue()));

        if (color != null) {
            // maybe color's value is null because of data error.
            if (color.getValue() != null && !color.getValue().equals("")){
                // color 8 is eraser, when update eraser's width
                if (color.getValue().equals("8")) {
                    paint.setStrokeWidth((Integer.valueOf(width.getValue()) + 1) * 20);
                } else {
                    paint.setStrokeWidth((Integer.valueOf(width.getValue()) + 1) * 2);
                }
            }

            paint.setColor(ColorUtil.getColorByCode(color.getValue()));
        } else {
            // Paths without a color fall back to the app's current color.
            paint.setColor(ColorUtil.getColorByCode(upenInfo.getCurrentColor()));
        }
    }

    /**
     * A null or empty list leaves an empty model, which blanks the page on the next frame.
     */
    public void drawNoteSegs(List<UpenNoteSeg> segs,int pageNumber){
        if (paperModel != null) {
            paperModel = null;
        }

        paperModel = new PaperModel();

        if (segs != null && segs.size() > 0) {
            paperModel.addNoteSegs(segs,pageNumber);
        }
    }

    /**
     * 按顺序以动画方式重新绘制所有轨迹
     * @param segs
     * @param pageNumber
     */
    public void drawPathAgain(List<UpenNoteSeg> segs,int pageNumber) {
        // Refused while a replay is running or when there is nothing to replay.
        if (isDrawAgain) {
            MyLog.i(TAG, "当前正在重绘，请不要重复操作！");
            return;
        }
        if (segs == null || segs.size() == 0) {
            MyLog.w(TAG, "没有轨迹需要重绘");
            return;
        }
        // 为了统一代码逻辑，使用paperModel来管理轨迹
        paperModel = new PaperModel();
        paperModel.addNoteSegs(segs,pageNumber);
        // Kept as its own field so drawPaper can index the paths being replayed.
        redrawPaths = paperModel.getPaths();
        reDraw(paperModel.getPaths(),0);
        // Set once the paths and the index are in place, as the render thread reads them then.
        isDrawAgain = true;
    }

    /**
     * Animates one path: the animator runs from 0 to 1 over 300 ms and repeats without limit, each
     * repeat covering one contour. It ends when nextContour finds none left, and that end starts
     * the next path or finishes the replay.
     */
    private void reDraw(final List<UpenPath> upenPaths, final int index) {
        currentRedrawPathIndex = index;
        UpenPath upenPath = upenPaths.get(index);
        redrawMeasure.setPath(upenPath.getPath(), false);
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(300);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // 防止以前有残留
        // The render thread draws redrawingPath, so it is changed under its lock.
        synchronized (redrawingPath) {
            redrawingPath.reset();
            redrawingPath.moveTo(0, 0);
        }
        animator.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // A 200 px contour at value 0.5 yields its first 100 px. getSegment appends to
                // redrawingPath, so earlier contours of the same path stay until the next path
                // resets it.
                float distance = redrawMeasure.getLength() * value;
                synchronized (redrawingPath) {
                    redrawMeasure.getSegment(0, distance, redrawingPath, true);
                }
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Chaining through the end callback keeps the paths in order, because the index
                // advances only after a path has finished.
                if(index < upenPaths.size()-1) {
                    reDraw(upenPaths, index + 1);
                } else {
                    isDrawAgain = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel stops the replay, and drawPaper then draws the whole model the normal
                // way.
                isDrawAgain = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                // Moves to the next contour, whose segments the next cycle appends.
                boolean hasNext = redrawMeasure.nextContour();
                if (!hasNext) {
                    animation.end();
                }
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    public String toString() {
        return "PaperView:" + getTag();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set before the thread starts so its loop does not exit at once.
        mIsDrawing = true;
        drawThread = new Thread(this);
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsDrawing = false;
        // The render thread ends before the surface goes, so a new surface gets the only one.
        try {
            drawThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the thrown exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        // 不断地进行draw。
        while (mIsDrawing) {
            draw();
        }
    }

    private void draw() {
        try {
            // lockCanvas can return null, so unlockCanvasAndPost runs only for a canvas that was
            // actually obtained.
            mCanvas = mHolder.lockCanvas();
            drawPaper(mCanvas);
        } catch (Exception e) {
            // 本帧绘制失败时直接跳过
        } finally {
            if (mCanvas != null) {
                mHolder.unlockCanvasAndPost(mCanvas);
            }
        }
    }

    /**
     * View.draw (ShareUtil's page image) renders what the surface shows, a replay included.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawPaper(canvas);
    }

    private void drawPaper(Canvas canvas) {
        // Each frame repaints the whole page on white, so nothing carries over between frames.
        canvas.drawColor(Color.WHITE);
        if (AppConstants.IS_TEST) {
            canvas.drawText(AppConstants.TEST_VERSION,20,600,mPaint);
        }
        // 绘制轨迹
        if(isDrawAgain) {
            //将上次重绘后的轨迹重新绘制
            for (int i = 0; i < currentRedrawPathIndex; i++) {
                UpenPath upenPath = redrawPaths.get(i);
                drawUpenPath(canvas, upenPath);
            }
            // 将突出显示重绘的一个path画出来
            setPaintColorAndWidth(redrawPaths.get(currentRedrawPathIndex), mPaint);
            synchronized (redrawingPath) {
                canvas.drawPath(redrawingPath, mPaint);
            }

        } else {
            // 正常逻辑情况下的绘制
            if (paperModel != null && paperModel.getPaths() != null && paperModel.getPaths().size() > 0) {
                for (UpenPath upenPath : paperModel.getPaths()) {
                    drawUpenPath(canvas, upenPath);
                }
            }
        }
    }

    private void drawUpenPath(Canvas canvas, UpenPath upenPath){
        Path path = upenPath.getPath();
        // A fresh Paint for each path leaves mPaint's replay settings untouched.
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        setPaintColorAndWidth(upenPath, p);
        canvas.drawPath(path, p);
    }

}
