/*
 * Drives BarcodeModule1 and BarcodeModule2 against DeviceStandIn and checks what reaches the
 * listener and DeviceStandIn's public fields. Codes are queued by module id before startScan: 2
 * for the 1D scanner and 3 for the 2D one. Scan output only reaches a module that has been
 * attached.
 */
package cn.prirato.device.module;

import cn.prirato.device.DeviceStandIn;

import org.junit.Test;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BarcodeModuleTest {

    private final DeviceStandIn device = new DeviceStandIn();
    private final List<String> scanned = new ArrayList<>();

    @Test
    public void startScanSendsTheQueuedCodeToThe1DListener() throws Exception {
        BarcodeModule1 module = new BarcodeModule1(device);
        device.attach(module);
        module.setBarcodeListener(scanned::add);
        device.queueCode(module.getModuleId(), "6901234567892", Charset.defaultCharset().name());

        assertTrue(module.startScan());
        assertEquals(List.of("6901234567892"), scanned);
    }

    @Test
    public void settingsReachThe1DScannerAndItsAnswersComeBack() {
        BarcodeModule1 module = new BarcodeModule1(device);
        // This module is never attached, because settings go straight to DeviceStandIn and do not
        // need data routed back.
        assertTrue(module.beginSetting());
        assertTrue(module.setBarcodeParams(BarcodeModule1.CODETYPE_EAN13, BarcodeModule1.PARAMS_ALLOWED));
        assertTrue(module.setReadMode(2));
        assertTrue(module.switchStatus(1));
        assertTrue(module.saveSetting());
        assertTrue(module.closeSetting());
        // After closeSetting, saving is refused, so only what was saved while setting was open
        // stays in bc1Saved.
        assertFalse(module.saveSetting());

        assertEquals(Map.of(BarcodeModule1.CODETYPE_EAN13, BarcodeModule1.PARAMS_ALLOWED), device.bc1Saved);
        assertEquals(2, device.bc1ReadMode);
        assertEquals(1, device.bc1Status);
        // Restore clears both the pending and the saved parameters and resets the read mode to 0.
        assertTrue(module.restore());
        assertTrue(device.bc1Saved.isEmpty());
    }

    @Test
    public void startScanDecodes2DCodesAsGB2312ByDefault() throws Exception {
        BarcodeModule2 module = new BarcodeModule2(device);
        device.attach(module);
        module.setBarcodeListener(scanned::add);
        // The code is queued as GB2312 bytes and setCharset is never called, so getting 二维码 back
        // shows GB2312 is the 2D module's default.
        device.queueCode(module.getModuleId(), "二维码", "GB2312");

        assertTrue(module.startScan());
        assertEquals(List.of("二维码"), scanned);
    }

    @Test
    public void setCharsetUnknownCharsetAndNullListener() throws Exception {
        BarcodeModule2 module2 = new BarcodeModule2(device);
        BarcodeModule1 module1 = new BarcodeModule1(device);
        device.attach(module2);
        device.attach(module1);
        module2.setBarcodeListener(scanned::add);
        module2.setCharset("UTF-8");
        device.queueCode(3, "条码", "UTF-8");
        module2.startScan();
        // With an unknown charset, the second code never reaches the listener, and the test
        // expects neither setCharset nor startScan to throw.
        module2.setCharset("NO-SUCH-CHARSET");
        device.queueCode(3, "lost", "UTF-8");
        module2.startScan();

        module1.setBarcodeListener(scanned::add);
        // A null listener drops codes: "dropped" is scanned but not recorded, and nothing throws.
        module1.setBarcodeListener(null);
        device.queueCode(2, "dropped", "UTF-8");
        module1.startScan();

        assertEquals(List.of("条码"), scanned);
    }
}
