/*
 * Holds app-wide settings: version identifiers, default pen line colour and width, the server base
 * path, broadcast and storage keys, edge-deviation ratios and the point scale factor.
 */
package com.garsalin.upen;

import com.garsalin.upen.enums.UpenPaintWidthEnum;
import com.garsalin.upen.upgrade.AppVersionEnum;

public class AppConstants {

    public static final AppVersionEnum CURRENT_APP_VERSION = AppVersionEnum.V205;

    /**
     * Display string for the version. It is a separate literal, not derived from
     * CURRENT_APP_VERSION, so the two must be changed together.
     */
    public static final String CURRENT_APP_VERSION_CODE = "v2.0.5";
    // 默认线条颜色
    public static final String DEFAULT_LINE_COLOR = "7";
    // 默认 线条粗细
    public static final String DEFAULT_LINE_WIDTH = UpenPaintWidthEnum.ZERO.getValue();

    /**
     * Read once when the class loads; a upen.server system property set before then overrides the
     * built-in default.
     */
    public static final String BASE_UPEN_PATH = System.getProperty("upen.server", "http://203.0.113.7:9099/");

    /**
     * These two fields, like the deviation ratios below, are not final, so any code can change
     * them at runtime.
     */
    public static boolean IS_TEST = false;

    public static String TEST_VERSION = "20191226";

    public static final String BROAD_CASE_SYNC_SUCCESS = "BROAD_CASE_SYNC_SUCCESS";

    public static final String STORE_NOTE_COVER_IMAGE = "STORE_NOTE_COVER_IMAGE";

    // x轴偏移率
    public static float xEdgeDeviation = 0.1f;
    //y轴偏移率
    public static float yEdgeDeviation = 0.1f;

    //点坐标放大的比例
    public static final int LINE_WIDTH_SCALE = 2;

}
