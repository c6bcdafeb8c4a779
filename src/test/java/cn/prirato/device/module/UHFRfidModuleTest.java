/*
 * Tests the UHF module against two tags in DeviceStandIn, with UIIs E20A and E20B, kill password
 * 01020304 and access password 05060708. setUp attaches the module so inventory results reach the
 * listener, which records each UII as hex text. Memory, lock and kill calls are then judged by
 * what later reads, writes and inventories return.
 */
package cn.prirato.device.module;

import cn.prirato.device.DeviceStandIn;
import cn.prirato.device.StrKeyValue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UHFRfidModuleTest {

    private static final byte[] KILL = {1, 2, 3, 4};
    private static final byte[] ACCESS = {5, 6, 7, 8};

    private final DeviceStandIn device = new DeviceStandIn();
    private final UHFRfidModule module = new UHFRfidModule(device);
    private final List<String> uiis = new ArrayList<>();

    @Before
    public void setUp() {
        device.attach(module);
        module.setTagListener(uiis::add);
        device.tags.add(tag(0x0A));
        device.tags.add(tag(0x0B));
    }

    private static DeviceStandIn.Tag tag(int id) {
        byte[] reserved = {1, 2, 3, 4, 5, 6, 7, 8};
        // The EPC bank is CRC, PC, then the UII from byte 4, so tag(0x0A) has UII E20A.
        return new DeviceStandIn.Tag(reserved, new byte[]{0, 0, 0x10, 0, (byte) 0xE2, (byte) id}, new byte[4], new byte[8]);
    }

    /**
     * Returns the value of the first pair with this key, or null; HFRfidModuleTest uses it too.
     */
    static String value(List<StrKeyValue> list, String key) {
        for (StrKeyValue keyValue : list) {
            if (keyValue.getKey().equals(key)) return keyValue.getValue();
        }
        return null;
    }

    @Test
    public void readerSettingsAreSetAndGotBack() {
        // True because setUp attached the module, and DeviceStandIn checks for a module under id
        // 1.
        assertTrue(module.getStatus());
        assertTrue(module.setPowerMeter(27));
        assertEquals(27, module.getPowerMeter());
        assertTrue(module.setFreq(UHFRfidModule.FREMODE_ETSI, UHFRfidModule.FREBASE_125K, 865.7f, 4, 2,
                UHFRfidModule.FREHOP_RANDOM));
        assertEquals("2", value(module.getFreq(), "mode"));
        // The frequency is kept as text from the float, so 865.7f comes back as "865.7".
        assertEquals("865.7", value(module.getFreq(), "frequency"));
        // Module info is the power pair followed by the frequency pairs.
        assertEquals("27", value(module.getModuleInfo(), "power"));
    }

    @Test
    public void inventoryReportsUiisAsHex() {
        assertTrue(module.singleDistinguish());
        assertEquals(List.of("E20A"), uiis);
        // singleDistinguish reported only the first tag; multiDistinguish reports every tag, so
        // E20A and E20B are added.
        assertTrue(module.multiDistinguish());
        assertEquals(List.of("E20A", "E20A", "E20B"), uiis);
        // onceDisinguish returns the first tag's UII directly instead of through the listener.
        // stopDistinguish succeeds because a multi inventory has run.
        assertEquals("E20A", module.onceDisinguish());
        assertTrue(module.stopDistinguish());

        // With no listener, the UIIs from this inventory are dropped, so the list stays at three.
        module.setTagListener(null);
        module.multiDistinguish();
        assertEquals(3, uiis.size());
    }

    @Test
    public void tagMemoryIsWrittenReadAndCleared() {
        byte[] data = {0x12, 0x34, 0x56, 0x78};
        // UII matching ignores case, so "e20b" finds tag E20B. ptr {0, 1} is word 1, so the data
        // lands in user bytes 2-5.
        assertTrue(module.writeUII(ACCESS, UHFRfidModule.BANK_USER, new byte[]{0, 1}, data, "e20b"));
        assertArrayEquals(data, module.readUII(ACCESS, UHFRfidModule.BANK_USER, new byte[]{0, 1}, 2, "E20B"));
        // read without a UII takes the first tag, E20A, whose user bank is still all zeros.
        assertArrayEquals(new byte[4], module.read(ACCESS, UHFRfidModule.BANK_USER, new byte[]{1}, 2));

        assertTrue(module.write(ACCESS, UHFRfidModule.BANK_USER, new byte[]{0}, data));
        // Clearing one word at word 1 zeroes bytes 2-3 of 12 34 56 78, leaving 12 34 00 00.
        assertTrue(module.clear(ACCESS, UHFRfidModule.BANK_USER, new byte[]{1}, 1, "E20A"));
        assertArrayEquals(new byte[]{0x12, 0x34, 0, 0}, module.read(ACCESS, UHFRfidModule.BANK_USER, new byte[]{0}, 2));

        // The kill password does not match the access password, so both the write and the read are
        // refused.
        assertFalse(module.write(KILL, UHFRfidModule.BANK_USER, new byte[]{0}, data));
        assertNull(module.read(KILL, UHFRfidModule.BANK_USER, new byte[]{0}, 2));
    }

    @Test
    public void lockRefusesWritesAndKillRemovesTheTag() {
        UHFRfidModule.LockParams params = module.new LockParams();
        // With UMPW enabled and flag 1, writeUII to E20A's user bank fails, while E20B is
        // unaffected.
        params.setUMPWEnable(true);
        params.setUMPWFlag(1);
        assertTrue(module.lock(ACCESS, params, "E20A"));
        assertFalse(module.writeUII(ACCESS, UHFRfidModule.BANK_USER, new byte[]{0}, new byte[2], "E20A"));
        assertTrue(module.writeUII(ACCESS, UHFRfidModule.BANK_USER, new byte[]{0}, new byte[2], "E20B"));

        // kill checks the kill password, so ACCESS fails and KILL removes E20A, which leaves E20B
        // as the first tag.
        assertFalse(module.kill(ACCESS, "E20A"));
        assertTrue(module.kill(KILL, "E20A"));
        assertEquals("E20B", module.onceDisinguish());
    }

    @Test
    public void lockParamsBytesSetAFlagBitOnlyForOne() {
        UHFRfidModule.LockParams params = module.new LockParams();
        assertArrayEquals(new byte[3], params.getBytes());
        params.setKPRWEnable(true);
        params.setKPRWFlag(1);
        // Flag 1 sets 0x02 in byte 1 and 0x08 in byte 2. In DeviceStandIn's 20-bit payload, these
        // are action bit 9 and its mask bit. Flag 2 keeps only the mask bit.
        assertArrayEquals(new byte[]{0x00, 0x02, 0x08}, params.getBytes());
        params.setKPRWFlag(2);
        assertArrayEquals(new byte[]{0x00, 0x00, 0x08}, params.getBytes());
    }
}
