/*
 * Tests the 13.56MHz module against DeviceStandIn's single in-memory M1 1K card, which setUp puts
 * in the field with UID 1A2B3C4D before each test. Each test moves the card through a sequence and
 * checks every step. The steps are detect and halt; load a key, authenticate, then write and read
 * blocks and lock one; change a value block through the transfer buffer; and pack a sector
 * trailer, store it, read it and unpack it.
 */
package cn.prirato.device.module;

import cn.prirato.device.CardBlocks;
import cn.prirato.device.DeviceStandIn;
import cn.prirato.device.module.HFRfidModule.MirfarePermission;

import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class HFRfidModuleTest {

    private static final byte[] UID = {0x1A, 0x2B, 0x3C, 0x4D};
    /**
     * Six 0xFF bytes, the key A and key B that putCard writes into every sector trailer.
     */
    private static final byte[] FF = {-1, -1, -1, -1, -1, -1};

    private final DeviceStandIn device = new DeviceStandIn();
    private final HFRfidModule module = new HFRfidModule(device);

    @Before
    public void setUp() {
        device.putCard(UID);
    }

    private static byte[] filled(int length, int value) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) value);
        return data;
    }

    /**
     * The value is the first four bytes of a value block, little endian, as DeviceStandIn writes
     * it.
     */
    private static int money(byte[] block) {
        return ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }

    @Test
    public void cardIsDetectedFoundSelectedHaltedAndReset() {
        // value is UHFRfidModuleTest's helper that looks up a key in a StrKeyValue list.
        assertEquals("1A2B3C4D", UHFRfidModuleTest.value(module.detectTag(), "uid"));
        assertTrue(module.findCard());
        assertArrayEquals(UID, module.getTagId());
        assertArrayEquals(UID, module.readId());
        assertEquals("1A2B3C4D", module.readIdString());
        assertTrue(module.select(UID));
        assertFalse(module.select(new byte[]{1, 2, 3, 4}));
        // DeviceStandIn allows cascade levels below (4 - 1) / 3 = 1 for a 4-byte UID, so only
        // level 1 is accepted.
        assertTrue(module.anticollision(HFRfidModule.ANTICOL_LEVEL_1));
        assertFalse(module.anticollision(HFRfidModule.ANTICOL_LEVEL_2));
        // The size is the card memory in bytes: 64 blocks of 16 = 1024.
        assertEquals("1024", UHFRfidModuleTest.value(module.getCosInfo(), "size"));

        // Once halted, the card no longer answers findCard or readIdString until reset clears the
        // halt.
        assertTrue(module.halt());
        assertFalse(module.findCard());
        assertNull(module.readIdString());
        assertTrue(module.reset(10));
        assertTrue(module.findCard());
    }

    @Test
    public void setTagTypeKeepsTheLastAcceptedType() {
        // It is -1 before any setTagType is accepted, and a refused type (99) leaves the last
        // accepted one in place.
        assertEquals(-1, module.getTagType());
        assertTrue(module.setTagType(HFRfidModule.TAG_14443_M1_1K));
        assertFalse(module.setTagType(99));
        assertEquals(HFRfidModule.TAG_14443_M1_1K, module.getTagType());
    }

    @Test
    public void blocksAreAuthenticatedWrittenReadAndLocked() {
        // Key index 1 opens sector 1, whose trailer is block 1 * 4 + 3 = 7. The FF key matches key
        // A there, but a zero key B does not match the FF bytes stored at trailer bytes 10-15.
        assertTrue(module.loadKey(HFRfidModule.KEYTYPE_A, FF, 1));
        assertTrue(module.authentication(HFRfidModule.KEYTYPE_A, 1));
        assertTrue(module.loadKey(HFRfidModule.KEYTYPE_B, new byte[6], 1));
        assertFalse(module.authentication(HFRfidModule.KEYTYPE_B, 1));

        assertTrue(module.writeBlock(4, filled(16, 7)));
        assertArrayEquals(filled(16, 7), module.readBlock(4));
        // readBlocks(5, 32) takes a byte length, so it covers blocks 5 and 6 as written by
        // writeBlocks.
        assertTrue(module.writeBlocks(5, filled(32, 9)));
        assertArrayEquals(filled(32, 9), module.readBlocks(5, 32));
        CardBlocks written = new CardBlocks();
        written.put(8, filled(16, 1));
        written.put(9, filled(16, 2));
        assertTrue(module.writeBlocks(written));
        // Null data only names the blocks to read. The result comes back filled, and block 4 still
        // holds what writeBlock put there.
        CardBlocks names = new CardBlocks();
        names.put(9, null);
        names.put(4, null);
        CardBlocks read = module.readBlocks(names);
        assertArrayEquals(filled(16, 2), read.get(9));
        assertArrayEquals(filled(16, 7), read.get(4));

        // Locking needs the selected card's UID; after that, a write to block 4 fails and its old
        // data stays.
        assertTrue(module.lock(UID, 4));
        assertFalse(module.writeBlock(4, new byte[16]));
        assertArrayEquals(filled(16, 7), module.readBlock(4));
    }

    @Test
    public void walletValueIsChangedThroughTheTransferBuffer() {
        // Trace: 100 is written as a value block, and increment loads 100 + 50 = 150 into the
        // transfer buffer, which transfer writes back. Decrement then loads 150 - 30 = 120.
        // Restore reloads 120 unchanged, so transfer to block 5 copies it there.
        assertTrue(module.initializeValue(4, 100));
        assertTrue(module.increment(4, 50));
        assertTrue(module.transfer(4));
        assertTrue(module.decrement(4, 30));
        assertTrue(module.transfer(4));
        assertEquals(120, money(module.readBlock(4)));
        assertTrue(module.restore(4));
        assertTrue(module.transfer(5));
        assertEquals(120, money(module.readBlock(5)));
        // Block 6 is all zeros, so its second word is not the inverse of the first and increment
        // refuses it.
        assertFalse(module.increment(6, 1));
    }

    @Test
    public void packedTrailerIsWrittenReadAndUnpacked() throws Exception {
        MirfarePermission permission = new MirfarePermission();
        // The default trailer packs with both keys all FF and access bytes FF 07 80, the same
        // bytes putCard writes at positions 6-8.
        assertArrayEquals(new byte[]{-1, -1, -1, -1, -1, -1, -1, 0x07, (byte) 0x80, 0, -1, -1, -1, -1, -1, -1},
                permission.pack());
        permission.setBlock2Read(MirfarePermission.KEY_B);
        permission.setBlock2Write(MirfarePermission.KEY_B);
        permission.setBlock2Increment(MirfarePermission.KEY_NEVER);
        permission.setBlock2Decrement(MirfarePermission.KEY_NEVER);
        permission.setBlock4KeyAWrite(MirfarePermission.KEY_B);
        permission.setBlock4ControlWrite(MirfarePermission.KEY_B);
        permission.setBlock4KeyBRead(MirfarePermission.KEY_NEVER);
        permission.setBlock4KeyBWrite(MirfarePermission.KEY_B);
        permission.setKeyB(new byte[]{1, 2, 3, 4, 5, 6});
        // Block 7 is sector 1's trailer. DeviceStandIn returns it as stored, key B included, so
        // unPack sees the packed bytes.
        assertTrue(module.writeBlock(7, permission.pack()));

        MirfarePermission read = new MirfarePermission();
        read.unPack(module.readBlock(7));
        assertEquals(MirfarePermission.KEY_B, read.getBlock2Read());
        assertEquals(MirfarePermission.KEY_NEVER, read.getBlock2Increment());
        // Block 3 was never set, so it unpacks to the default KEY_ALL.
        assertEquals(MirfarePermission.KEY_ALL, read.getBlock3Write());
        assertEquals(MirfarePermission.KEY_B, read.getBlock4ControlWrite());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, read.getKeyB());
        // Repacking gives the same 16 bytes, so pack and unPack round-trip this setting.
        assertArrayEquals(permission.pack(), read.pack());
    }

    @Test
    public void packRejectsUnlistedCombinationsAndShortKeys_unPackReadsTrailer111As110() throws Exception {
        MirfarePermission permission = new MirfarePermission();
        permission.setBlock1Read(MirfarePermission.KEY_A);
        // Key A alone for block 1 reads is a combination pack does not accept, so it throws;
        // setKeyA throws for a 5-byte key.
        assertThrows(Exception.class, permission::pack);
        assertThrows(Exception.class, () -> permission.setKeyA(new byte[5]));

        // These access bytes unpack with key A writes and control writes at KEY_NEVER. Repacked,
        // they give 8F and 08 at bytes 7 and 8 instead of the 87 and 88 read in.
        permission.unPack(new byte[]{-1, -1, -1, -1, -1, -1, 0x77, (byte) 0x87, (byte) 0x88, 0, -1, -1, -1, -1, -1, -1});
        assertEquals(MirfarePermission.KEY_NEVER, permission.getBlock4KeyAWrite());
        assertEquals(MirfarePermission.KEY_NEVER, permission.getBlock4ControlWrite());
        assertEquals(0x8F, permission.pack()[7] & 0xFF);
        assertEquals(0x08, permission.pack()[8]);
    }
}
