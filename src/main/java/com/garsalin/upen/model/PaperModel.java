/*
 * Builds the drawable strokes of one paper page from pen points. The strokes are Android Path
 * objects kept in paths and grouped by color. addPoint works as a small pen state machine over
 * previousPoint and lastPaintPoint: a null previousPoint makes the next point a pen-down, zero
 * pressure is a pen-up that clears both, and other points extend the last path unless FlyPointTool
 * rejects them. addNoteSegs replays stored segments: it feeds type "0" points through addPoint and
 * draws other segments straight as polylines. Both methods convert paper coordinates to screen
 * coordinates with the x and y steps of the point's notebook type.
 */
package com.garsalin.upen.model;

import android.graphics.Path;

import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.enums.UpenColorEnum;
import com.garsalin.upen.enums.UpenPaintWidthEnum;
import com.garsalin.upen.model.base.UpenNoteSeg;
import com.garsalin.upen.model.base.UpenPath;
import com.garsalin.upen.model.base.UpenPoint;
import com.garsalin.upen.model.base.UpenPointWrapper;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.model.db.NotebookTypeDetail;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.FlyPointTool;
import com.garsalin.upen.utils.MyLog;
import com.garsalin.upen.utils.PaperToScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class PaperModel {
    private static final String TAG = PaperModel.class.getSimpleName();
    /**
     * Radius of the tiny circle drawn at each pen-down and at the last painted point on pen-up, so
     * a tap with no movement still leaves a visible dot.
     */
    public static final float RADIUS = 0.1f;

    private Path allDrawPath = new Path();
    /**
     * Strokes in drawing order. The last entry is the one that pen-down and move points extend,
     * and getPaths hands out this same list, not a copy.
     */
    private List<UpenPath> paths = new ArrayList<>();
    /**
     * Last point received since pen-down, kept even when it was rejected as a fly point; null
     * means the pen is up and the next point starts a stroke.
     */
    private UpenPointWrapper previousPoint;
    /**
     * Last point actually drawn. The second fly check measures against it, and pen-up puts its end
     * dot here.
     */
    private UpenPointWrapper lastPaintPoint;
    /**
     * Set from the first point that passes the pen-up check and not changed again by this class.
     */
    private int pageNumber = -1;

    private DatabaseUtil dbUtil;
    private List<NotebookType> notebookTypes;

    public PaperModel() {
        dbUtil = UpenApplication.getDatabaseUtil();

        // Notebook types are read once here, so types added to the database later are not seen by
        // this instance.
        notebookTypes = dbUtil.getAllNotebookTypes();
    }

    public List<UpenPath> getPaths() {
        return paths;
    }

    public void addPoint(UpenPointWrapper pointWrapper) {
        UpenPoint point = pointWrapper.getPoint();
        // Any pressure at or below zero counts as pen-up: the point is not stored and the stroke
        // state is cleared.
        if (point.getActualPressure() <= 0) {
            //点压力为0，为抬笔,则不再增加点
            MyLog.i(TAG, "当前点压力为0，为抬笔");

            // 在最后绘制的点上补一个圆点
            if (paths.size() > 0 && lastPaintPoint != null) {
                UpenPath upenPath = paths.get(paths.size() - 1);
                upenPath.getPath().addCircle(lastPaintPoint.getPoint().getxScreen(),
                        lastPaintPoint.getPoint().getyScreen(),
                        RADIUS, Path.Direction.CW);
            }

            // Clearing both makes the next point with pressure a pen-down, so it opens a new
            // subpath instead of being joined by a line to this stroke.
            previousPoint = null;
            lastPaintPoint = null;

            return;
        }

        // Fallback steps used when notebookTypes is empty or no type matches the wrapper's
        // notebook type.
        int xStep = 109;
        int yStep = 175;
        // 当前笔记本的坐标步长
        if (notebookTypes != null && notebookTypes.size() > 0) {
            // The first type whose id matches and which has details wins, and only its first
            // detail supplies the steps.
            for (NotebookType notebookType : notebookTypes) {
                if (notebookType.getId() == pointWrapper.getNotebookType() && notebookType.getDetails() != null
                        && notebookType.getDetails().size() > 0) {
                    NotebookTypeDetail notebookTypeDetail = notebookType.getDetails().get(0);
                    xStep = notebookTypeDetail.getxStep();
                    yStep = notebookTypeDetail.getyStep();
                    break;
                }
            }
        }

        float xScreen = PaperToScreenUtils.transX(point.getX(), xStep);
        float yScreen = PaperToScreenUtils.transY(point.getY(), yStep);

        point.setxScreen(xScreen);
        point.setyScreen(yScreen);

        if (pageNumber == -1) {
            pageNumber = pointWrapper.getPageNumber();
        }

        if (previousPoint == null) {
            //当前是点下
            MyLog.i(TAG, "当前是下笔");
            boolean isNewPath = true;

            if (paths.size() > 0) {
                UpenPath lastUpenPath = paths.get(paths.size() - 1);

                // Only color decides reuse: a same-color stroke joins the last path and is drawn
                // with that path's width even if the point's width differs. The last path may also
                // be a shape path from addNoteSegs. moveTo opens a new subpath so no line links
                // this stroke to the previous one.
                if (lastUpenPath.getColor().equals(point.getColor())) {
                    isNewPath = false;

                    //是同一种颜色才能在继续在这个path添加
                    lastUpenPath.getPath().moveTo(xScreen, yScreen);

                    //增加一个点
                    lastUpenPath.getPath().addCircle(xScreen, yScreen, RADIUS, Path.Direction.CW);
                }
            }

            if (isNewPath) {
                //新建Path
                UpenPath path = new UpenPath();
                path.setWidth(point.getWidth());
                path.setColor(point.getColor());
                path.addPoint(point);

                Path drawPath = new Path();
                drawPath.moveTo(xScreen, yScreen);

                //增加一个点
                drawPath.addCircle(xScreen, yScreen, RADIUS, Path.Direction.CW);

                path.setPath(drawPath);

                paths.add(path);
            }

            // A pen-down point is always painted, which is what lets the later fly checks rely on
            // lastPaintPoint.
            lastPaintPoint = pointWrapper;
        } else {
            //加入到当前
            boolean isFlyPoint = FlyPointTool.isFlyPoint(previousPoint.getPoint(), point);
            boolean isPlusFlyPoint = false;

            if (!isFlyPoint) {
                // lastPaintPoint is never null here: every pen-down sets it, and it is cleared
                // only together with previousPoint.
                isPlusFlyPoint = FlyPointTool.isFlyPointPlus(lastPaintPoint.getPoint(), point);
            }

            if (!isFlyPoint && !isPlusFlyPoint) {
                //说明不是飞笔
                UpenPath upenPath = paths.get(paths.size() - 1);
                upenPath.getPath().lineTo(xScreen, yScreen);
                upenPath.addPoint(point);

                lastPaintPoint = pointWrapper;
            }
        }

        // Rejected points still become previousPoint, so the next fly check compares with them.
        previousPoint = pointWrapper;
    }

    /**
     * Replays stored segments in order onto paths; a null or empty list leaves everything
     * unchanged. paperPageNum is stamped on each wrapper but only reaches pageNumber if no point
     * has set it yet.
     */
    public void addNoteSegs(List<UpenNoteSeg> segs, int paperPageNum) {
        if (segs != null && segs.size() > 0) {
            MyLog.d("PaperModel", "画笔记内容,共有 " + segs.size() + "段笔迹");
            int i = 0;
            for (UpenNoteSeg upenNoteSeg : segs) {
                // Type "0" is a pen stroke replayed through addPoint; every other type is drawn
                // directly from its points below.
                if (upenNoteSeg.getSegBase().getType().equals("0")) {
                    // 点,接着已经有的笔迹画
                    MyLog.d("PaperModel", "第" + (++i) + " 段轨迹共有 " + upenNoteSeg.getPoints().size() + "个点");
                    for (UpenPoint point : upenNoteSeg.getPoints()) {
                        UpenPointWrapper pointWrapper = new UpenPointWrapper();

                        // The segment's color and width are written into each point object in
                        // place, overriding what it held, since addPoint reads them for grouping.
                        point.setColor(UpenColorEnum.fromValue(upenNoteSeg.getSegBase().getColor()));
                        String width = upenNoteSeg.getSegBase().getWidth();

                        point.setWidth(UpenPaintWidthEnum.fromValue(width));

                        pointWrapper.setNotebookType(upenNoteSeg.getNotebookType());
                        pointWrapper.setPageNumber(paperPageNum);
                        pointWrapper.setPoint(point);

                        addPoint(pointWrapper);
                    }

                    // Ends the segment so its last point is not joined by a line to the next
                    // segment's first point. No end dot is added here, unlike with a zero-pressure
                    // point.
                    previousPoint = null;
                } else {
                    // 图形
                    if (upenNoteSeg.getPoints() != null && upenNoteSeg.getPoints().size() > 0) {
                        UpenPath upenPath = new UpenPath();

                        upenPath.setColor(UpenColorEnum.fromValue(upenNoteSeg.getSegBase().getColor()));
                        upenPath.setWidth(UpenPaintWidthEnum.fromValue(upenNoteSeg.getSegBase().getWidth()));

                        Path path = new Path();
                        upenPath.setPath(path);

                        // The shape path becomes the last path, so a following same-color pen
                        // stroke is appended to it by addPoint.
                        paths.add(upenPath);

                        // Unlike in addPoint, the steps stay 0 when no notebook type matches.
                        int xStep = 0, yStep = 0;

                        for (NotebookType notebookType : notebookTypes) {
                            if (notebookType.getId() == upenNoteSeg.getNotebookType() && notebookType.getDetails() != null
                                    && notebookType.getDetails().size() > 0) {
                                NotebookTypeDetail notebookTypeDetail = notebookType.getDetails().get(0);
                                xStep = notebookTypeDetail.getxStep();
                                yStep = notebookTypeDetail.getyStep();
                                break;
                            }
                        }

                        // A plain polyline: the first point moves and the rest draw lines, with no
                        // pressure, fly or dot handling, and previousPoint is left untouched.
                        for (int j = 0; j < upenNoteSeg.getPoints().size(); j++) {
                            UpenPoint point = upenNoteSeg.getPoints().get(j);

                            float xScreen = PaperToScreenUtils.transX(point.getX(), xStep);
                            float yScreen = PaperToScreenUtils.transY(point.getY(), yStep);

                            point.setxScreen(xScreen);
                            point.setyScreen(yScreen);

                            if (j == 0) {
                                path.moveTo(xScreen, yScreen);
                            } else {
                                path.lineTo(xScreen, yScreen);
                            }

                            upenPath.addPoint(point);
                        }
                    }
                }
            }
        }
    }
}
