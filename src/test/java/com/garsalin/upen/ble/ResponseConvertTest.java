/*
 * Feeds pen notification frames, written as hex, to ConvertTool.convert and checks the Response it
 * builds. Status frames must map to their response classes, and valued frames must carry power,
 * firmware version or transfer length. Point frames must give coordinates, pressures or pen-up,
 * and frames no converter accepts must give null.
 */
package com.garsalin.upen.ble;

import com.garsalin.upen.ble.model.OriginalPoint;
import com.garsalin.upen.ble.response.FirmwareVersionResponse;
import com.garsalin.upen.ble.response.HistoryDataDeleteSuccessResponse;
import com.garsalin.upen.ble.response.HistoryDataExistsResponse;
import com.garsalin.upen.ble.response.HistoryDataNotExistsResponse;
import com.garsalin.upen.ble.response.HistoryDataTransFinishResponse;
import com.garsalin.upen.ble.response.HistoryDataTransStartResponse;
import com.garsalin.upen.ble.response.KeyExistsResponse;
import com.garsalin.upen.ble.response.KeyNotExistsResponse;
import com.garsalin.upen.ble.response.KeySetFailResponse;
import com.garsalin.upen.ble.response.KeySetSuccessResponse;
import com.garsalin.upen.ble.response.KeyVerifyFailResponse;
import com.garsalin.upen.ble.response.KeyVerifySuccessResponse;
import com.garsalin.upen.ble.response.PointResponse;
import com.garsalin.upen.ble.response.PowerResponse;
import com.garsalin.upen.ble.utils.UpenDecodeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResponseConvertTest {

    // As BleService hands a notification's bytes to ConvertTool.
    private static Response convert(String frame) {
        // hexString2Bytes turns the hex text into the frame's bytes; convert answers null, not an
        // exception, when no converter accepts the frame.
        return ConvertTool.convert(UpenDecodeUtils.hexString2Bytes(frame));
    }

    @Test
    public void statusFramesGiveTheirResponseTypes() {
        // Each pair of frames differs only in its last byte, and that byte alone picks between the
        // pair's two response classes.
        assertEquals(KeyNotExistsResponse.class, convert("0F0F57800100").getClass());
        assertEquals(KeyExistsResponse.class, convert("0F0F57800101").getClass());
        assertEquals(KeySetSuccessResponse.class, convert("0F0F57820100").getClass());
        assertEquals(KeySetFailResponse.class, convert("0F0F57820101").getClass());
        assertEquals(KeyVerifySuccessResponse.class, convert("0F0F57830100").getClass());
        assertEquals(KeyVerifyFailResponse.class, convert("0F0F57830101").getClass());
        assertEquals(HistoryDataExistsResponse.class, convert("0F0F710001").getClass());
        assertEquals(HistoryDataNotExistsResponse.class, convert("0F0F710000").getClass());
        assertEquals(HistoryDataTransFinishResponse.class, convert("0F0F81020000").getClass());
        assertEquals(HistoryDataDeleteSuccessResponse.class, convert("0F0F81030101").getClass());
    }

    @Test
    public void valuedFramesCarryTheirValue() {
        // The cast also checks the response type: a wrong class throws ClassCastException before
        // the value is compared.
        PowerResponse power = (PowerResponse) convert("0F0F57990155");
        assertEquals(Integer.valueOf(85), power.getValue());
        FirmwareVersionResponse firmware = (FirmwareVersionResponse) convert("0F0F910156312E302E31");
        assertEquals("V1.0.1", firmware.getValue());
        HistoryDataTransStartResponse start = (HistoryDataTransStartResponse) convert("0F0F8102000100A0");
        assertEquals(160, start.getValue());
    }

    @Test
    public void pointFramesGiveCoordinatesPressureOrPenUp() {
        // getValue gives the OriginalPoint the converter decoded, with positions on the paper and
        // the two pressures.
        OriginalPoint p = ((PointResponse) convert("60000204003200647882")).getValue();
        assertFalse(p.isPenOnAir());
        assertEquals(100.5f, p.getxOriginalOnPaper(), 0f);
        assertEquals(200.25f, p.getyOriginalOnPaper(), 0f);
        assertEquals(120f, p.getInitialPressure(), 0f);
        assertEquals(130f, p.getActualPressure(), 0f);

        // A fraction with its top bit set is negative: y 200 - 64/128, x 1 - 1/128.
        p = ((PointResponse) convert("60000C0FF03200011020")).getValue();
        assertEquals(199.5f, p.getyOriginalOnPaper(), 0f);
        assertEquals(0.9921875f, p.getxOriginalOnPaper(), 0f);

        // This frame matches the first point frame except for its last byte, and reads as pen up
        // with position and pressure set to zero.
        p = ((PointResponse) convert("60000204003200647800")).getValue();
        assertTrue(p.isPenOnAir());
        assertEquals(0f, p.getxOriginalOnPaper(), 0f);
        assertEquals(0f, p.getActualPressure(), 0f);
    }

    @Test
    public void framesNoConverterTakesGiveNull() {
        // Same layout as the status frames, but the pair of bytes after the header matches no
        // converter.
        assertNull(convert("0F0F12340100"));
        // A point frame cut short (9 of its 10 bytes).
        assertNull(convert("600002040032006478"));
        // A pressed point in a 71 frame is dropped by both point converters.
        assertNull(convert("71000204003200647882"));
    }
}
