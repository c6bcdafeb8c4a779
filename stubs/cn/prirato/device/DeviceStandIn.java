/*
 * Stand-in for the device's service: not the device, and not part of the library. It answers every
 * DeviceInterface call in memory, from what its caller gave it, for the tests and the example, and
 * sends raw data to the attached modules through onRcvData by module id, as the device does.
 */
package cn.prirato.device;

import android.os.IBinder;

import cn.prirato.device.module.HFRfidModule;
import cn.prirato.device.module.IModule;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceStandIn implements DeviceInterface {

    private final Map<Integer, IModule> mModules = new HashMap<>();
    private final Map<Integer, Deque<byte[]>> mCodes = new HashMap<>();

    public void attach(IModule module) {
        mModules.put(module.getModuleId(), module);
    }

    /**
     * Queues a code for the scanner with this module id, as bytes in the given charset.
     */
    public void queueCode(int moduleId, String code, String charset) throws UnsupportedEncodingException {
        mCodes.computeIfAbsent(moduleId, id -> new ArrayDeque<>()).add(code.getBytes(charset));
    }

    private boolean send(int moduleId, byte[] data) {
        IModule module = mModules.get(moduleId);
        if (module == null || data == null) return false;
        module.onRcvData((byte) moduleId, data);
        return true;
    }

    private boolean scan(int moduleId) {
        Deque<byte[]> codes = mCodes.get(moduleId);
        return send(moduleId, codes == null ? null : codes.poll());
    }

    @Override
    public IBinder asBinder() {
        // Returns null in this stub, unlike a real AIDL Stub, whose asBinder returns the Binder
        // itself.
        return null;
    }

    /* 一维码: read mode 1 scans the next queued code; parameters are set between begin and close. */
    public int bc1ReadMode;
    public int bc1Status;
    public boolean bc1Setting;
    public final Map<Integer, Integer> bc1Params = new HashMap<>();
    public final Map<Integer, Integer> bc1Saved = new HashMap<>();

    @Override
    public boolean bc1BeginSetting() {
        bc1Setting = true;
        return true;
    }

    @Override
    public boolean bc1CloseSetting() {
        boolean was = bc1Setting;
        bc1Setting = false;
        return was;
    }

    @Override
    public boolean bc1Restore() {
        bc1Params.clear();
        bc1Saved.clear();
        bc1ReadMode = 0;
        return true;
    }

    @Override
    public boolean bc1SaveSetting() {
        if (bc1Setting) bc1Saved.putAll(bc1Params);
        return bc1Setting;
    }

    @Override
    public boolean bc1SetBarcodeParams(int codeType, int param) {
        if (bc1Setting) bc1Params.put(codeType, param);
        return bc1Setting;
    }

    @Override
    public boolean bc1SetReadMode(int value) {
        bc1ReadMode = value;
        return value != 1 || scan(2);
    }

    @Override
    public boolean bc1SwitchStatus(int status) {
        bc1Status = status;
        return true;
    }

    /* 二维码: scans the next queued code. */
    @Override
    public boolean bc2Restore() {
        return scan(3);
    }

    /* 超高频 */

    /**
     * A UHF tag: reserved (kill password in words 0-1, access password in words 2-3), EPC (CRC,
     * PC, then the UII from word 2), TID and user banks, and the lock action bits in force.
     */
    public static class Tag {
        public final byte[][] banks;
        public int lockBits;

        public Tag(byte[] reserved, byte[] epc, byte[] tid, byte[] user) {
            banks = new byte[][]{reserved, epc, tid, user};
        }

        byte[] uii() {
            return Arrays.copyOfRange(banks[1], 4, banks[1].length);
        }
    }

    public final List<Tag> tags = new ArrayList<>();
    private int mPower;
    private List<StrKeyValue> mFreq = new ArrayList<>();
    private boolean mDistinguishing;

    private Tag tag(String uii) {
        for (Tag tag : tags) {
            if (uii == null || DeviceUtil.bytes2HexString(tag.uii()).equalsIgnoreCase(uii)) return tag;
        }
        return null;
    }

    private Tag tag(byte[] password, int from, String uii) {
        Tag tag = tag(uii);
        return tag != null && Arrays.equals(password, Arrays.copyOfRange(tag.banks[0], from, from + 4)) ? tag : null;
    }

    /** The byte offset of the word address in ptr, most significant byte first. */
    private static int offset(byte[] ptr) {
        int words = 0;
        for (byte b : ptr) words = words << 8 | b & 0xFF;
        return words * 2;
    }

    @Override
    public boolean uhfRfidGetStatus() {
        return mModules.containsKey(1);
    }

    @Override
    public int uhfRfidGetPowerMeter() {
        return mPower;
    }

    @Override
    public boolean uhfRfidSetPowerMeter(int flag, int power) {
        mPower = power;
        return true;
    }

    @Override
    public List<StrKeyValue> uhfRfidGetFreq() {
        return mFreq;
    }

    @Override
    public boolean uhfRfidSetFreq(int mode, int base, float frequency, int cn, int space, int hop) {
        mFreq = Arrays.asList(new StrKeyValue("mode", "" + mode), new StrKeyValue("base", "" + base),
                new StrKeyValue("frequency", "" + frequency), new StrKeyValue("cn", "" + cn),
                new StrKeyValue("space", "" + space), new StrKeyValue("hop", "" + hop));
        return true;
    }

    @Override
    public List<StrKeyValue> uhfRfidGetModuleInfo() {
        List<StrKeyValue> info = new ArrayList<>(mFreq);
        info.add(0, new StrKeyValue("power", "" + mPower));
        return info;
    }

    @Override
    public boolean uhfRfidSingleDistinguish() {
        return !tags.isEmpty() && send(1, tags.get(0).uii());
    }

    @Override
    public boolean uhfRfidMultiDistinguish() {
        mDistinguishing = true;
        for (Tag tag : tags) send(1, tag.uii());
        return true;
    }

    @Override
    public String uhfRfidOneceDisinguish() {
        return tags.isEmpty() ? null : DeviceUtil.bytes2HexString(tags.get(0).uii());
    }

    @Override
    public boolean uhfRfidStopDistinguish() {
        boolean was = mDistinguishing;
        mDistinguishing = false;
        return was;
    }

    @Override
    public byte[] uhfRfidRead(byte[] apwd, int bank, byte[] ptr, int cnt) {
        return uhfRfidReadUII(apwd, bank, ptr, cnt, null);
    }

    @Override
    public byte[] uhfRfidReadUII(byte[] apwd, int bank, byte[] ptr, int cnt, String uii) {
        Tag tag = tag(apwd, 4, uii);
        int from = offset(ptr);
        if (tag == null || from + cnt * 2 > tag.banks[bank].length) return null;
        return Arrays.copyOfRange(tag.banks[bank], from, from + cnt * 2);
    }

    @Override
    public boolean uhfRfidWrite(byte[] apwd, int bank, byte[] ptr, byte[] data) {
        return uhfRfidWriteUII(apwd, bank, ptr, data, null);
    }

    @Override
    public boolean uhfRfidWriteUII(byte[] apwd, int bank, byte[] ptr, byte[] data, String uii) {
        Tag tag = tag(apwd, 4, uii);
        int from = offset(ptr);
        // The write-lock action bit: kill password 9, access password 7, EPC 5, TID 3, user 1.
        int lockBit = bank == 0 && from < 4 ? 9 : 7 - 2 * bank;
        if (tag == null || (tag.lockBits >> lockBit & 1) != 0 || from + data.length > tag.banks[bank].length) {
            return false;
        }
        System.arraycopy(data, 0, tag.banks[bank], from, data.length);
        return true;
    }

    @Override
    public boolean uhfRfidClear(byte[] apwd, int bank, byte[] ptr, int cnt, String uii) {
        return uhfRfidWriteUII(apwd, bank, ptr, new byte[cnt * 2], uii);
    }

    @Override
    public boolean uhfRfidLock(byte[] apwd, byte[] lock, String uii) {
        Tag tag = tag(apwd, 4, uii);
        if (tag == null) return false;
        // 20 bits, data[2] highest: the top 10 choose which of the bottom 10 action bits apply.
        int payload = (lock[2] & 0xFF) << 16 | (lock[1] & 0xFF) << 8 | lock[0] & 0xFF;
        int mask = payload >> 10 & 0x3FF;
        tag.lockBits = tag.lockBits & ~mask | payload & mask;
        return true;
    }

    @Override
    public boolean uhfRfidKill(byte[] apwd, String uii) {
        Tag tag = tag(apwd, 0, uii);
        return tag != null && tags.remove(tag);
    }

    /* 13.56MHz: one M1 1K card, 64 blocks of 16 bytes; key index is the sector that a key opens. */

    // 10, 20 and 29 are HFRfidModule's protected TAG_15693, TAG_14443 and TAG_INTERNALCARD.
    private static final List<Integer> TAG_TYPES = Arrays.asList(10, HFRfidModule.TAG_15693_TI,
            HFRfidModule.TAG_15693_ICode, 20, HFRfidModule.TAG_14443_Mifare, HFRfidModule.TAG_14443_M1_1K,
            HFRfidModule.TAG_14443_M1_4K, HFRfidModule.TAG_14443_ULTRALIGHT, 29);
    private static final List<Integer> ANTICOL_LEVELS = Arrays.asList(HFRfidModule.ANTICOL_LEVEL_1,
            HFRfidModule.ANTICOL_LEVEL_2, HFRfidModule.ANTICOL_LEVEL_3);
    private byte[] mUid;
    private final byte[] mMemory = new byte[64 * 16];
    private final Set<Integer> mLocked = new HashSet<>();
    private final Map<List<Integer>, byte[]> mKeys = new HashMap<>();
    private boolean mHalted;
    private Integer mTransfer;

    /**
     * Puts a blank card in the field: the UID in block 0, and each sector trailer holding key A
     * and key B of six 0xFF bytes with access bits FF 07 80.
     */
    public void putCard(byte[] uid) {
        mUid = uid.clone();
        Arrays.fill(mMemory, (byte) 0);
        System.arraycopy(uid, 0, mMemory, 0, uid.length);
        for (int trailer = 48; trailer < mMemory.length; trailer += 64) {
            Arrays.fill(mMemory, trailer, trailer + 16, (byte) 0xFF);
            mMemory[trailer + 7] = 0x07;
            mMemory[trailer + 8] = (byte) 0x80;
            mMemory[trailer + 9] = 0x69;
        }
        mLocked.clear();
        mHalted = false;
    }

    @Override
    public List<StrKeyValue> hfRfidDetectTag() {
        if (mUid == null) return null;
        return Arrays.asList(new StrKeyValue("type", "" + HFRfidModule.TAG_14443_M1_1K),
                new StrKeyValue("uid", DeviceUtil.bytes2HexString(mUid)));
    }

    @Override
    public boolean hfRfidFindCard() {
        return mUid != null && !mHalted;
    }

    @Override
    public byte[] hfRfidGetTagId() {
        return mUid == null ? null : mUid.clone();
    }

    @Override
    public byte[] hfRfidReadID() {
        return hfRfidFindCard() ? mUid.clone() : null;
    }

    @Override
    public boolean hfRfidSetTagType(int tagType) {
        return TAG_TYPES.contains(tagType);
    }

    @Override
    public CardBlocks hfRfidReadBlocks(CardBlocks cbs) {
        CardBlocks result = new CardBlocks();
        for (int block : cbs.getBlocks()) {
            byte[] data = hfRfidReadSingleBlock(block);
            if (data == null) return null;
            result.put(block, data);
        }
        return result;
    }

    @Override
    public boolean hfRfidWriteBlocks(CardBlocks cbs) {
        for (int block : cbs.getBlocks()) {
            if (!hfRfidWriteSingleBlock(block, cbs.get(block))) return false;
        }
        return true;
    }

    @Override
    public byte[] hfRfidReadContinuousBlocks(int startBlock, int dataLength) {
        int from = startBlock * 16;
        if (!hfRfidFindCard() || from < 0 || dataLength < 0 || from + dataLength > mMemory.length) return null;
        return Arrays.copyOfRange(mMemory, from, from + dataLength);
    }

    @Override
    public byte[] hfRfidReadSingleBlock(int blockIndex) {
        return hfRfidReadContinuousBlocks(blockIndex, 16);
    }

    @Override
    public boolean hfRfidWriteSingleBlock(int blockIndex, byte[] data) {
        return data.length == 16 && hfRfidWriteContinuousBlocks(blockIndex, data);
    }

    @Override
    public boolean hfRfidWriteContinuousBlocks(int startBlock, byte[] data) {
        int from = startBlock * 16;
        if (!hfRfidFindCard() || from < 0 || data.length % 16 != 0 || from + data.length > mMemory.length) return false;
        for (int block = startBlock; block < startBlock + data.length / 16; block++) {
            if (mLocked.contains(block)) return false;
        }
        System.arraycopy(data, 0, mMemory, from, data.length);
        return true;
    }

    @Override
    public boolean hfRfidSelect(byte[] uid) {
        return hfRfidFindCard() && Arrays.equals(uid, mUid);
    }

    @Override
    public boolean hfRfidAnticollision(int level) {
        // A 4-byte UID takes one cascade level, 7 bytes two, 10 bytes three.
        int cascade = ANTICOL_LEVELS.indexOf(level);
        return hfRfidFindCard() && cascade >= 0 && cascade < (mUid.length - 1) / 3;
    }

    @Override
    public boolean hfRfidLoadKey(int keyType, byte[] key, int keyIndex) {
        if (key.length != 6) return false;
        mKeys.put(Arrays.asList(keyType, keyIndex), key.clone());
        return true;
    }

    @Override
    public boolean hfRfidAuthentication(int keyType, int keyIndex) {
        // Authentication here only compares the loaded key with the trailer bytes, and no block
        // read, write or value call checks that it happened. A real MIFARE Classic card uses a
        // challenge-response with the reader and refuses block access in a sector that has not
        // been authenticated.
        byte[] key = mKeys.get(Arrays.asList(keyType, keyIndex));
        byte[] trailer = hfRfidReadSingleBlock(keyIndex * 4 + 3);
        int from = keyType == HFRfidModule.KEYTYPE_A ? 0 : 10;
        return key != null && trailer != null && Arrays.equals(key, Arrays.copyOfRange(trailer, from, from + 6));
    }

    @Override
    public boolean hfRfidHalt() {
        if (!hfRfidFindCard()) return false;
        mHalted = true;
        return true;
    }

    @Override
    public boolean hfRfidLock(byte[] uid, int block) {
        if (!hfRfidSelect(uid)) return false;
        mLocked.add(block);
        return true;
    }

    /** An M1 value block: the value, its inverse and the value again (little endian), then the address. */
    private static byte[] valueBlock(int value, int block) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(value).putInt(~value).putInt(value)
                .put((byte) block).put((byte) ~block).put((byte) block).put((byte) ~block).array();
    }

    /** Loads the transfer buffer with the value block's value plus change; false if it is no value block. */
    private boolean load(int blockIndex, int change) {
        byte[] data = hfRfidReadSingleBlock(blockIndex);
        ByteBuffer value = data == null ? null : ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (value == null || value.getInt(4) != ~value.getInt(0) || value.getInt(8) != value.getInt(0)) return false;
        mTransfer = value.getInt(0) + change;
        return true;
    }

    @Override
    public boolean hfRfidInitializeValue(int blockIndex, int money) {
        return hfRfidWriteSingleBlock(blockIndex, valueBlock(money, blockIndex));
    }

    @Override
    public boolean hfRfidIncrement(int blockIndex, int money) {
        return load(blockIndex, money);
    }

    @Override
    public boolean hfRfidDecrement(int blockIndex, int money) {
        return load(blockIndex, -money);
    }

    @Override
    public boolean hfRfidRestore(int blockIndex) {
        return load(blockIndex, 0);
    }

    @Override
    public boolean hfRfidTransfer(int blockIndex) {
        return mTransfer != null && hfRfidWriteSingleBlock(blockIndex, valueBlock(mTransfer, blockIndex));
    }

    @Override
    public List<StrKeyValue> hfRfidGetCosInfo() {
        if (mUid == null) return null;
        return Arrays.asList(new StrKeyValue("uid", DeviceUtil.bytes2HexString(mUid)),
                new StrKeyValue("size", "" + mMemory.length));
    }

    @Override
    public boolean hfRfidReset(int time) {
        mHalted = false;
        return mUid != null;
    }
}
