/*
 * Finger-drawing canvas: touch events build smoothed quadratic strokes into a reused Path, and
 * each stroke is stored both as Path–Paint pairs in paths and as a point record in upenPaths.
 * onDraw first paints the strokes of a loaded PaperModel, then the live strokes, then a pencil
 * bitmap or eraser circle under the finger while it is down or moving. Erasing paints over other
 * strokes in white, the view's background. undo and redo move entries between paths and
 * undonePaths two at a time, because each stroke adds two pairs. onCenterClickListener must be set
 * before the first touch and onDrawChangedListener before the first draw, as both are called
 * without a check.
 */
package com.garsalin.upen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.enums.UpenColorEnum;
import com.garsalin.upen.enums.UpenPaintWidthEnum;
import com.garsalin.upen.model.PaperModel;
import com.garsalin.upen.model.UpenInfo;
import com.garsalin.upen.model.base.UpenNoteSeg;
import com.garsalin.upen.model.base.UpenPath;
import com.garsalin.upen.model.base.UpenPoint;
import com.garsalin.upen.utils.ColorUtil;

import java.util.ArrayList;
import java.util.List;

public class EditPaperView extends View {

    /**
     * Strokes loaded by drawNoteSegs; they are drawn beneath the live strokes and rebuilt from
     * scratch on each load.
     */
    PaperModel paperModel;

    /**
     * Reused for every stroke: touch_start sets its color and width for the mode, and each stored
     * pair gets a copy so those values stay fixed for that stroke; it also draws the pencil
     * bitmap.
     */
    private Paint m_Paint;   //画笔1
    private Paint circlePaint;  //画笔2
    /**
     * The stroke in progress; touch_up swaps in a new Path so the finished one stays with its
     * pairs in paths.
     */
    private Path m_Path;
    private int width, height;
    /**
     * Last touch point, used as the control point of the next quadratic segment.
     */
    private float mX, mY;
    /**
     * Starts as NO_HAND so no icon is drawn before the first touch; after ACTION_UP the icon is
     * hidden again.
     */
    private String drawTag = NO_HAND;
    private static final float TOUCH_TOLERANCE = 4;
    public static final String START_TAG = "START_TAG";
    public static final String MOVE_TAG = "MOVE_TAG";
    public static final String UP_TAG = "UP_TAG";
    public static final String NO_HAND = "NO_HAND";
    public static final int STROKE = 0;
    public static final int ERASER = 1;
    public static final int DEFAULT_STROKE_SIZE = 0;
    /**
     * Where onDraw places the icon, derived in onTouchEvent from the touch point and the mode.
     */
    private float iconX, iconY;
    private Bitmap penBit;
    /**
     * A width level, not pixels: pen strokes get (strokeSize + 1) * 2 px and eraser strokes
     * (strokeSize + 1) * 20 px, so level 0 gives 2 and 20.
     */
    private int strokeSize = DEFAULT_STROKE_SIZE;
    /**
     * Color code passed to ColorUtil and UpenColorEnum; setMode switches it between "7" and "8".
     */
    private String strokeColor = "7" ;
    private int background = Color.WHITE;

    /**
     * Each stroke adds two pairs that share one Path object, one in touch_start and one in
     * touch_up, which is why undo and redo move entries in twos.
     */
    private ArrayList<Pair<Path, Paint>> paths = new ArrayList<>();
    /**
     * Redo stack; emptied whenever a new stroke starts.
     */
    private ArrayList<Pair<Path, Paint>> undonePaths = new ArrayList<>();

    /**
     * Point record of the current stroke; touch_start creates it before onTouchEvent adds the
     * ACTION_DOWN point.
     */
    private UpenPath upenPath;
    private List<UpenPath> upenPaths;

    private OnDrawChangedListener onDrawChangedListener;
    private OnCenterClickListener onCenterClickListener;
    private int mode = STROKE;
    private String noteId;
    private int paperBackgroudColor;


    /**
     * 每次绘制完成后的回调
     */
    public interface OnDrawChangedListener {
        void onDrawChanged();
    }

    /**
     * 手指按下时的回调
     */
    public interface OnCenterClickListener {
        void onCenterClick();
    }

    /**
     * All three constructors repeat the same setup and differ only in the eraser circle color:
     * dark gray in the attribute-set constructor used for layout inflation, red in the other two.
     */
    public EditPaperView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setBackgroundColor(Color.WHITE);
        m_Paint = new Paint();
        m_Paint.setAntiAlias(true);
        m_Paint.setDither(true);
        m_Paint.setColor(ColorUtil.getColorByCode(strokeColor));
        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setStrokeJoin(Paint.Join.ROUND);
        m_Paint.setStrokeCap(Paint.Cap.ROUND);
        m_Paint.setStrokeWidth(strokeSize);
        m_Path = new Path();
        Paint tempPaint = new Paint(m_Paint);
        circlePaint = new Paint(); //初始化圆形画笔
        circlePaint.setAntiAlias(false);
        circlePaint.setColor(Color.RED);
        // Loaded once; its height sets the pen icon offset in onTouchEvent.
        penBit = BitmapFactory.decodeResource(getResources(), R.drawable.pencil);
        upenPaths = new ArrayList<UpenPath>();
        invalidate();
    }

    public EditPaperView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setBackgroundColor(Color.WHITE);
        m_Paint = new Paint();
        m_Paint.setAntiAlias(true);
        m_Paint.setDither(true);
        m_Paint.setColor(ColorUtil.getColorByCode(strokeColor));
        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setStrokeJoin(Paint.Join.ROUND);
        m_Paint.setStrokeCap(Paint.Cap.ROUND);
        m_Paint.setStrokeWidth(strokeSize);
        m_Path = new Path();
        Paint tempPaint = new Paint(m_Paint);
        penBit = BitmapFactory.decodeResource(getResources(), R.drawable.pencil);
        circlePaint = new Paint(); //初始化圆形画笔
        circlePaint.setAntiAlias(false);
        circlePaint.setColor(Color.DKGRAY);
        upenPaths = new ArrayList<UpenPath>();
        invalidate();
    }

    public EditPaperView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setBackgroundColor(Color.WHITE);
        m_Paint = new Paint();
        m_Paint.setAntiAlias(true);
        m_Paint.setDither(true);
        m_Paint.setColor(ColorUtil.getColorByCode(strokeColor));
        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setStrokeJoin(Paint.Join.ROUND);
        m_Paint.setStrokeCap(Paint.Cap.ROUND);
        m_Paint.setStrokeWidth(strokeSize);
        m_Path = new Path();
        Paint tempPaint = new Paint(m_Paint);
        circlePaint = new Paint(); //初始化圆形画笔
        circlePaint.setAntiAlias(false);
        circlePaint.setColor(Color.RED);
        penBit = BitmapFactory.decodeResource(getResources(), R.drawable.pencil);
        upenPaths = new ArrayList<UpenPath>();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int vWidth = getResources().getDisplayMetrics().widthPixels;
        int vHeight = getResources().getDisplayMetrics().heightPixels;
        float centerFX = vWidth / 2;
        float centerFY = vHeight / 2;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: //按下
                drawTag = START_TAG;
                // Runs on every ACTION_DOWN, before the stroke starts, so the listener must
                // already be set.
                onCenterClickListener.onCenterClick();
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE: //移动
                drawTag = MOVE_TAG;
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP: //抬起
            case MotionEvent.ACTION_CANCEL: // a parent took the gesture over: the stroke ends here
                drawTag = UP_TAG;
                touch_up();
                invalidate();
                break;
            default:
                break;
        }
        // Eraser icon: a circle centered near the finger, shifted by strokeSize/2 in integer
        // division, e.g. 1 px right and up at size 3. Pen icon: the bitmap's top-left is set one
        // bitmap height above the touch, so its lower-left corner sits at the finger.
        if(mode == ERASER){
            iconX = x + strokeSize/2;
            iconY = y - strokeSize/2;
        }else{
            iconX = x;
            iconY = y - penBit.getHeight();
        }

        //记录点
        UpenPoint upenPoint = new UpenPoint();
        upenPoint.setX(x);
        upenPoint.setY(y);
        upenPath.addPoint(upenPoint);
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    /**
     * 设置编辑模式
     *
     * @param editMode 编辑模式 笔or橡皮擦
     */
    public void setMode(int editMode) {
        // Only the code changes here; the paint color and width are applied at the next
        // touch_start. Code "8" is also the code onDraw uses to give saved strokes the eraser
        // width.
        mode = editMode;
        if (mode == ERASER){
            strokeColor = "8" ;
        } else {
            strokeColor = "7" ;
        }

    }



    private void touch_start(float x, float y) {
        // clear history of undone paths
        undonePaths.clear();

        // The record takes the current width and color converted to their enum values, and it is
        // appended to upenPaths at once so undo can drop it.
        upenPath = new UpenPath();
        upenPath.setWidth(UpenPaintWidthEnum.fromValue((strokeSize + "")));
        upenPath.setColor(UpenColorEnum.fromValue(strokeColor));

        upenPaths.add(upenPath);
        // The eraser paints white over earlier strokes; at level 0 it is 20 px wide against 2 px
        // for the pen.
        if(mode == ERASER){
            m_Paint.setColor(Color.WHITE);
            m_Paint.setStrokeWidth((strokeSize + 1) * 20);
        }else{
            m_Paint.setColor(ColorUtil.getColorByCode(strokeColor));
            m_Paint.setStrokeWidth((strokeSize + 1)*2);
        }

        Paint tempPaint = new Paint(m_Paint);   //目的是创建不同画笔
        // This first pair shares m_Path with the pair touch_up adds, so the stroke shows while it
        // is still being drawn.
        paths.add(new Pair<Path, Paint>(m_Path, tempPaint));
        m_Path.reset();
        m_Path.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {

        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Smoothing: each move adds a curve controlled by the previous point and ending at the
        // midpoint to the new one, e.g. moving from (10,10) to (20,30) ends the curve at (15,20).
        m_Path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
        mX = x;
        mY = y;
    }

    private void touch_up() {
        // Closes the last half segment, from the last midpoint to the last touch point.
        m_Path.lineTo(mX, mY);
        Paint tempPaint = new Paint(m_Paint);   //目的是创建不同画笔
        paths.add(new Pair<Path, Paint>(m_Path, tempPaint));
        // A new Path keeps the stored pairs from being changed by the next stroke.
        m_Path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 先绘制之前画的内容
        if (paperModel != null && paperModel.getPaths() != null && paperModel.getPaths().size() > 0) {
            for (UpenPath upenPath : paperModel.getPaths()) {
                Path path = upenPath.getPath();
                UpenColorEnum color = upenPath.getColor();
                UpenPaintWidthEnum width = upenPath.getWidth();

                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Integer.valueOf(width.getValue()));

                // Code "8" takes the eraser width, e.g. width "1" gives 40 px, and any other code
                // gives 4 px.
                if (color != null && "8".equals(color.getValue())) {
                    p.setStrokeWidth((Integer.valueOf(width.getValue()) + 1) * 20);
                } else {
                    p.setStrokeWidth((Integer.valueOf(width.getValue()) + 1) * 2);
                }

                // Records without a color fall back to the app's current color.
                UpenInfo upenInfo = UpenApplication.getUpenInfo();
                int paintColor;
                // maybe color is null
                if (color != null) {
                    paintColor = ColorUtil.getColorByCode(color.getValue());
                } else {
                    paintColor = ColorUtil.getColorByCode(upenInfo.getCurrentColor());
                }

                p.setColor(paintColor);
                canvas.drawPath(path, p);
            }
        }

        // 绘制新的笔迹
        for (Pair<Path, Paint> p : paths) {
            canvas.drawPath(p.first, p.second);
        }

        // The icon shows only while the finger is down or moving. The eraser circle's radius is
        // half the eraser width, e.g. 10 px for a 20 px stroke at level 0.
        if (drawTag.equals(START_TAG)) {
            if( mode == ERASER){
                canvas.drawCircle(iconX, iconY, (strokeSize + 1) * 10, circlePaint);
            }else {
                canvas.drawBitmap(penBit, iconX, iconY, m_Paint);
            }
        } else if (drawTag.equals(MOVE_TAG)) {
            if (mode == ERASER){
                canvas.drawCircle(iconX, iconY, (strokeSize + 1) * 10, circlePaint);
            }else {
                canvas.drawBitmap(penBit, iconX, iconY, m_Paint);
            }
        } else if (drawTag.equals(NO_HAND)) {

        }

        // 更新页面数据
        onDrawChangedListener.onDrawChanged();
    }

    /**
     * Needs at least two entries, the pair set of one stroke. Taking the last two in turn leaves
     * undonePaths holding the touch_up pair and then the touch_start pair, which redo pops in
     * reverse to restore the original order.
     */
    public void undo() {
        // measure undo as the process of moving a drawn Path object onto a
        // different stack for persistant storage, so it will not be rendered
        // on redraw events
        if (paths.size() >= 2) {
            undonePaths.add(paths.remove(paths.size() - 1));
            undonePaths.add(paths.remove(paths.size() - 1));
            // The stroke leaves the saved strokes too.
            upenPaths.remove(upenPaths.size() - 1);
            invalidate();
        }

    }

    /**
     * Moves back the two entries of one undone stroke.
     */
    public void redo() {
        if (undonePaths.size() > 0) {
            paths.add(undonePaths.remove(undonePaths.size() - 1));
            paths.add(undonePaths.remove(undonePaths.size() - 1));
            invalidate();
        }
    }

    public int getPathsCount() {
        return paths.size();
    }

    /**
     * Returns the live list, not a copy, so changes made by callers affect what onDraw paints.
     */
    public ArrayList<Pair<Path, Paint>> getPaths() {
        return this.paths;
    }

    /**
     * undo and redo expect the entries of a list set here to come in stroke pairs.
     */
    public void setPaths(ArrayList<Pair<Path, Paint>> paths) {
        this.paths = paths;
    }

    public ArrayList<Pair<Path, Paint>> getUndonePaths() {
        return this.undonePaths;
    }


    public List<UpenPath> getUpenPaths() {
        return this.upenPaths;
    }

    public void setUpenPaths(List<UpenPath> upenPaths) {
        this.upenPaths = upenPaths;
    }


    public void setUndonePaths(ArrayList<Pair<Path, Paint>> undonePaths) {
        this.undonePaths = undonePaths;
    }


    public int getStrokeSize() {
        return Math.round(this.strokeSize);
    }

    /**
     * The next stroke uses the new level; the eraser icon's position and radius use it at once.
     */
    public void setSize(int size) {
        this.strokeSize = size;
    }

    public String getStrokeColor() {
        return this.strokeColor;
    }

    /**
     * Applied at the next touch_start; setMode overwrites it.
     */
    public void setStrokeColor(String color) {
        this.strokeColor = color;
    }

    /**
     * Clears only the live strokes and the redo stack; upenPaths and the strokes loaded by
     * drawNoteSegs stay.
     */
    public void erase() {
        paths.clear();
        undonePaths.clear();
        System.gc();
        invalidate();
    }

    /**
     * 设置OnDrawChangedListener监听 用于实时更新页面
     *
     * @param listener
     */
    public void setOnDrawChangedListener(OnDrawChangedListener listener) {
        this.onDrawChangedListener = listener;
    }

    public void setOnCenterClickListener(OnCenterClickListener listener) {
        this.onCenterClickListener = listener;
    }

    /**
     * A null or empty list leaves a fresh empty model, which clears the loaded strokes; the live
     * strokes in paths are untouched.
     */
    public void drawNoteSegs(List<UpenNoteSeg> segs,int pageNumber){
        if (paperModel != null) {
            paperModel = null;
        }

        paperModel = new PaperModel();

        if (segs != null && segs.size() > 0) {
            paperModel.addNoteSegs(segs,pageNumber);
        }

        invalidate();
    }
}
