/*
 * Maps a raw pen sample from paper coordinates to a notebook page and a position within that page.
 * It searches the given notebook types for the first detail whose rectangle holds the point, then
 * takes the page number and step sizes from that detail and returns them wrapped with the point. A
 * sample with the pen in the air skips the search.
 */
package com.garsalin.upen.utils;

import com.garsalin.upen.ble.model.OriginalPoint;
import com.garsalin.upen.model.base.UpenPoint;
import com.garsalin.upen.model.base.UpenPointWrapper;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.model.db.NotebookTypeDetail;

import java.util.List;

/**
 * 点解析工具类
 */
public class PointParseUtils {

    private static final String TAG = PointParseUtils.class.getSimpleName();

    /**
     * 解析接收到的笔迹点，转换为笔记可用的点。
     */
    public static UpenPointWrapper parse(OriginalPoint originalPoint, List<NotebookType> notebookTypes) {

        MyLog.d(TAG, "开始转换坐标，原始坐标信息：" + originalPoint.toString());

        UpenPointWrapper ret = new UpenPointWrapper();

        UpenPoint upenPoint = new UpenPoint();

        // A pen-in-air sample becomes a zeroed point marked in air, with no notebook type or page
        // set, so this path never returns null.
        if (originalPoint.isPenOnAir()) {
            upenPoint.setInitialPressure(0);
            upenPoint.setActualPressure(0);
            upenPoint.setX(0);
            upenPoint.setY(0);
            upenPoint.setPenOnAir(true);
            ret.setPoint(upenPoint);
            return ret;
        }
        upenPoint.setInitialPressure(originalPoint.getInitialPressure());
        upenPoint.setActualPressure(originalPoint.getActualPressure());
        float xOriginalOnPaper = originalPoint.getxOriginalOnPaper();
        float yOriginalOnPaper = originalPoint.getyOriginalOnPaper();

        NotebookType rightType = null;
        NotebookTypeDetail rightDetail = null;
        // The label lets the first matching detail end both loops. Bounds include the start and
        // exclude the end, so a point on a shared edge belongs to the region that starts there.
        out:
        for (NotebookType type : notebookTypes) {
            if (type.getDetails() != null && type.getDetails().size() > 0) {
                for (NotebookTypeDetail detail : type.getDetails()) {
                    //找到点所属的笔记本
                    if (xOriginalOnPaper >= detail.getxStart() && xOriginalOnPaper < detail.getxEnd()
                            && yOriginalOnPaper >= detail.getyStart() && yOriginalOnPaper < detail.getyEnd()) {
                        rightType = type;
                        rightDetail = detail;
                        break out;
                    }
                }
            }
        }

        if (rightType == null || rightDetail == null) {
            MyLog.d(TAG, "接收的点，没有找到符合条件的笔记本类型！");
            // Null tells the caller the point lies outside every known region; types with null or
            // empty details never match.
            return null;
        }

        ret.setNotebookType(rightType.getId());

        //通过点所在区域计算点所在页码和点在页中位置
        if (rightDetail.isLandscape()) {
            // Pages lie side by side along x, each xStep wide. Example: xStart 100, xStep 500,
            // pageNumberStart 1 and x 1234.5 give (int) 1134.5 / 500 = 2, so page 3.
            ret.setPageNumber(
                    ((int) (xOriginalOnPaper - rightDetail.getxStart()) / rightDetail.getxStep()) + rightDetail.getPageNumberStart()
            );

            upenPoint.setY(yOriginalOnPaper - rightDetail.getyStart());
            // The integer part is reduced modulo the step and the fraction is added back on the
            // next line: (1234 - 100) % 500 = 134, plus 0.5 gives 134.5.
            upenPoint.setX((((int) xOriginalOnPaper) - rightDetail.getxStart()) % rightDetail.getxStep());
            upenPoint.setX(upenPoint.getX() + (xOriginalOnPaper - ((int) xOriginalOnPaper)));
        } else {
            // The portrait case mirrors this along y: pages stack vertically, each yStep tall, and
            // x is only shifted by xStart.
            ret.setPageNumber(
                    ((int) (yOriginalOnPaper - rightDetail.getyStart()) / rightDetail.getyStep()) + rightDetail.getPageNumberStart()
            );

            upenPoint.setX(xOriginalOnPaper - rightDetail.getxStart());
            upenPoint.setY((((int) yOriginalOnPaper) - rightDetail.getyStart()) % rightDetail.getyStep());
            upenPoint.setY(upenPoint.getY() + (yOriginalOnPaper - ((int) yOriginalOnPaper)));
        }

        ret.setxStep(rightDetail.getxStep());
        ret.setyStep(rightDetail.getyStep());

        ret.setPoint(upenPoint);

        MyLog.d("PointParseUtils", "点解析完成，解析结果是：" + ret.toString());

        return ret;

    }

}
