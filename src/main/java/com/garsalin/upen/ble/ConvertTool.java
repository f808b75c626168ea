/*
 * Decodes device responses by trying each registered converter in order and keeping the first
 * result that is not null. Byte input is first turned into hex text so that every converter works
 * on a string. Each result or failure is logged, and in test mode a timestamped line is also
 * appended to a file in the app's files directory. The class must not be loaded before
 * UpenApplication has set its context.
 */
package com.garsalin.upen.ble;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.ble.convert.FirmwareVersionResponseConvert;
import com.garsalin.upen.ble.convert.HistoryDataDeleteSuccessResponseConvert;
import com.garsalin.upen.ble.convert.HistoryDataExistsResponseConvert;
import com.garsalin.upen.ble.convert.HistoryDataNotExistsResponseConvert;
import com.garsalin.upen.ble.convert.HistoryDataTransFinishResponseConvert;
import com.garsalin.upen.ble.convert.HistoryDataTransStartResponseConvert;
import com.garsalin.upen.ble.convert.KeyExistsResponseConvert;
import com.garsalin.upen.ble.convert.KeyNotExistsResponseConvert;
import com.garsalin.upen.ble.convert.KeySetFailResponseConvert;
import com.garsalin.upen.ble.convert.KeySetSuccessResponseConvert;
import com.garsalin.upen.ble.convert.PointResponseConvert;
import com.garsalin.upen.ble.convert.PowerResponseConvert;
import com.garsalin.upen.ble.convert.SpecialFlyPointResponseConvert;
import com.garsalin.upen.ble.convert.VerifyKeyFailResponseConvert;
import com.garsalin.upen.ble.convert.VerifyKeySuccessResponseConvert;
import com.garsalin.upen.ble.utils.UpenDecodeUtils;
import com.garsalin.upen.utils.FileUtil;
import com.garsalin.upen.utils.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConvertTool {

    private static final String TAG = ConvertTool.class.getSimpleName();
    /**
     * Order matters: the first converter that returns a result wins, so an earlier entry takes
     * priority over a later one that would also match.
     */
    private static List<ResponseConvert> convertList = new ArrayList<>();
    /**
     * Evaluated during class initialization; if getContext is still null, this throws and loading
     * the class fails.
     */
    private static final String cmdFilePath = UpenApplication.getContext().getFilesDir().getAbsolutePath() + "/cmd_MyLog.txt";

    static {
        convertList.add(new PointResponseConvert());
        convertList.add(new FirmwareVersionResponseConvert());
        convertList.add(new HistoryDataDeleteSuccessResponseConvert());
        convertList.add(new HistoryDataExistsResponseConvert());
        convertList.add(new HistoryDataNotExistsResponseConvert());
        convertList.add(new HistoryDataTransFinishResponseConvert());
        convertList.add(new HistoryDataTransStartResponseConvert());
        convertList.add(new KeySetSuccessResponseConvert());
        convertList.add(new KeySetFailResponseConvert());
        convertList.add(new KeyExistsResponseConvert());
        convertList.add(new KeyNotExistsResponseConvert());
        convertList.add(new PowerResponseConvert());
        convertList.add(new VerifyKeyFailResponseConvert());
        convertList.add(new VerifyKeySuccessResponseConvert());
        convertList.add(new SpecialFlyPointResponseConvert());

        // The log file is created only in test mode; otherwise nothing is written to it.
        if (AppConstants.IS_TEST) {
            FileUtil.createFile(cmdFilePath);
        }
        // Assigned here, before the declaration below; that declaration has no initializer, so
        // this value is kept. Timestamps look like 14:03:07:042.
        sdf = new SimpleDateFormat("HH:mm:ss:SSS");
    }

    static SimpleDateFormat sdf;

    public static Response convert(String cmd) {
        // Taken before converting, so the file timestamp marks when the command arrived rather
        // than when decoding finished.
        Date now = new Date();

        MyLog.d(TAG, "开始解析响应, cmd=" + cmd);
        Response response = null;
        for (ResponseConvert convert : convertList) {
            response = convert.convert(cmd);
            if (response != null) {
                break;
            }
        }
        // A null result means that no converter accepted the command; null is also what callers
        // get back.
        if (response != null) {
            MyLog.d(TAG, "指令解析结果，类型是：" + response.getClass().getSimpleName() + "，内容：" + response.toString());
            if (AppConstants.IS_TEST) {
                FileUtil.appendInfoToFile(cmdFilePath, sdf.format(now) + " " + cmd + "  =>" + response.toString() + "\n");
            }

        } else {
            MyLog.d(TAG, "指令解析失败，未知的指令：" + cmd);
            if (AppConstants.IS_TEST) {
                FileUtil.appendInfoToFile(cmdFilePath, sdf.format(now) + " " + cmd + "  =>未知\n");
            }
        }
        return response;
    }

    public static Response convert(byte[] buffer) {
        // Turned into hex text by UpenDecodeUtils, then handled by the same string path.
        return convert(UpenDecodeUtils.bytes2HexString(buffer));
    }
}
