/*
 * Wraps a DeviceInterface remote service so application code can drive a 13.56 MHz card reader.
 * Nearly every public method forwards one call to mRemoterService, catches RemoteException, prints
 * its stack trace and returns null or false, so callers cannot tell a rejected operation from a
 * transport failure. A typical flow detects or finds a card, reads its serial, selects it, loads
 * and authenticates a key, then reads, writes or changes value blocks. The only state kept here is
 * the service reference and the last tag type the service accepted. The nested MirfarePermission
 * builds and parses the 16-byte control block: key A, access bits derived from per-block
 * permissions, and key B.
 */
package cn.prirato.device.module;

import android.os.RemoteException;

import cn.prirato.device.CardBlocks;
import cn.prirato.device.DeviceInterface;
import cn.prirato.device.DeviceUtil;
import cn.prirato.device.StrKeyValue;

import java.util.Arrays;
import java.util.List;

/**
 * 高频射频卡类
 *
 */
public class HFRfidModule implements IModule {

    /**
     * 静态常量表示
     */
    protected final static int TAG_15693 = 10;  // 15693卡.
    /**
     * Public tag-type codes for setTagType; the value goes to the service unchanged, and once
     * accepted getTagType reports it back.
     */
    public final static int TAG_15693_TI = 11;  // 15693卡.
    public final static int TAG_15693_ICode = 12; //15693卡
    protected final static int TAG_14443 = 20;  // 14443通用.
    protected final static int TAG_INTERNALCARD = 29; // 内建读卡器
    public final static int TAG_14443_Mifare = 21;  // CPU卡.
    public final static int TAG_14443_M1_1K = 22;   // mifare one 1k.
    public final static int TAG_14443_M1_4K = 23;   // mifare one 4k.
    public final static int TAG_14443_ULTRALIGHT = 24; // ultralight.
    /***********************************************************************************/
    /*      M1卡密钥类型 - M1 card key                                                    **/
    /***********************************************************************************/
    public static final int KEYTYPE_A = 1;
    /**
     * Key type codes for loadKey and authentication; numerically they equal
     * MirfarePermission.KEY_A and KEY_B, but nothing here converts between the two sets.
     */
    public static final int KEYTYPE_B = 2;
    /***********************************************************************************/
    /*      防碰撞级别 - anticollision level                                     **/
    /***********************************************************************************/
    /**
     * 一级防碰撞 level 1 anticollision
     */
    public static final int ANTICOL_LEVEL_1 = 0x93;
    /**
     * 二级防碰撞 level 2 anticollision
     */
    public static final int ANTICOL_LEVEL_2 = 0x95;
    /**
     * 三级防碰撞 level 3 anticollision
     */
    public static final int ANTICOL_LEVEL_3 = 0x97;
    /**
     * RFU level
     */
    public static final int ANTICOL_LEVEL_RFU = 0x9F;

    /**
     * 远程服务引用
     */
    DeviceInterface mRemoterService;

    /**
     * 标签类型
     **/
    int mTagType = -1;

    /**
     * Every card method dereferences this reference, so it has to be non-null before any of them
     * is called.
     */
    public HFRfidModule(DeviceInterface remoterService) {
        mRemoterService = remoterService;
    }

    @Override
    public String getModuleName() {
        // Fixed name reported through IModule; it does not depend on the service.
        return "13.56MHZ RFID";
    }
    @Override
    public int getModuleId(){
        return 11;
    }

    @Override
    public void onRcvData(byte cmd, byte[] data) {

    }

    /**
     * 检测标签
     *
     * @return 失败返回null
     */
    public List<StrKeyValue> detectTag() {
        try {
            // Returns the service's list as is; null can come from the service itself or from the
            // catch below.
            return mRemoterService.hfRfidDetectTag();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 寻卡
     *
     * @return
     */
    public boolean findCard() {
        try {
            // The boolean comes straight from the service; false also covers a RemoteException.
            return mRemoterService.hfRfidFindCard();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取标签 UID
     *
     * @return
     */
    public byte[] getTagId() {
        try {
            // Raw UID bytes from hfRfidGetTagId; readId uses a separate service call,
            // hfRfidReadID, so the two are not interchangeable by construction.
            return mRemoterService.hfRfidGetTagId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读卡序列号
     *
     * @return 成功返回卡序列号HEX字符串，失败返回null
     */
    public String readIdString() {
        // Delegates to readId and hex-encodes only a non-null array, so a null from readId
        // (including after a RemoteException) passes through as null.
        byte[] bt = readId();
        if (bt != null)
            return DeviceUtil.bytes2HexString(bt);
        return null;
    }
    /**
     * 读卡序列号
     *
     * @return 成功返回卡序列号，失败返回null
     */
    public byte[] readId() {
        try {
            return mRemoterService.hfRfidReadID();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 设置标签类型，成功时记录该类型
     *
     * @param tagType
     * @return
     */
    public boolean setTagType(int tagType) {
        try {
            // Only a true answer updates mTagType, so a rejected or failed change leaves the
            // previously accepted type, or -1, in place.
            boolean ret = mRemoterService.hfRfidSetTagType(tagType);
            if (ret) mTagType = tagType;
            return ret;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getTagType() {
        // Returns the local cache, not a fresh query: it stays -1 until setTagType succeeds once
        // and never reflects a type changed elsewhere.
        return mTagType;
    }

    /**
     * 批量读 batch read
     *
     * @param cbs
     * @return 失败返回null
     **/
    public CardBlocks readBlocks(CardBlocks cbs) {
        try {
            // CardBlocks variant: the request object goes to the service and a CardBlocks result
            // comes back; readBlocks(int, int) instead returns raw bytes.
            return mRemoterService.hfRfidReadBlocks(cbs);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 批量写 batch write
     * @param cbs
     * @return
     */
    public boolean writeBlocks(CardBlocks cbs) {
        try {
            // Writes everything described by cbs in one service call; false covers both a rejected
            // write and a RemoteException.
            return mRemoterService.hfRfidWriteBlocks(cbs);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 读连续块 Read continuous blocks data
     * @param startBlock
     * @param dataLength
     * @return 成功返回块数据，失败返回null
     */
    public byte[] readBlocks(int startBlock, int dataLength) {
        try {
            // startBlock and dataLength are passed through unchanged; no range check is made here.
            return mRemoterService.hfRfidReadContinuousBlocks(startBlock,dataLength);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 读单块 Read one block data
     * @param blockIndex
     * @return 成功返回块数据，失败返回null
     */
    public byte[] readBlock(int blockIndex) {
        try {
            // Single-block read by index; null on failure.
            return mRemoterService.hfRfidReadSingleBlock(blockIndex);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 写入单块数据 Write one block data
     * @return 成功返回true
     */
    public boolean writeBlock(int blockIndex, byte[] in) {
        try {
            // The data array is forwarded as given; its length is not checked here.
            return mRemoterService.hfRfidWriteSingleBlock(blockIndex, in);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 写入连续块 Write continuous blocks data
     * @param startBlock
     * @param in
     * @return
     */
    public boolean writeBlocks(int startBlock, byte[] in) {
        try {
            // Same as writeBlock but starting at startBlock; the array length is not checked here.
            return mRemoterService.hfRfidWriteContinuousBlocks(startBlock, in);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 选择指定序列号的卡 Select a specified card
     *
     * @param UID selected card
     * @return true if success
     */
    public boolean select(byte[] UID) {
        try {
            // The UID array is forwarded unchanged, with no length check here.
            return mRemoterService.hfRfidSelect(UID);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 防碰撞 Anticollision
     *
     * @param level 防碰撞级别
     * @return true if success
     */
    public boolean anticollision(int level) {
        try {
            // level is meant to be one of the ANTICOL_LEVEL_* values but is forwarded without
            // validation.
            return mRemoterService.hfRfidAnticollision(level);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 载入密钥 Load key
     * @return True -载入成功  False -载入失败
     */
    public boolean loadKey(int keyType, byte[] key, int keyIndex) {
        try {
            // authentication takes the same keyType and keyIndex and, per its doc, verifies a key
            // loaded here, so loadKey has to come first with matching arguments.
            return mRemoterService.hfRfidLoadKey(keyType, key, keyIndex);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * 验证加载的密钥
     * @param keyType
     * @param keyIndex
     * @return true if success
     */
    public boolean authentication(int keyType, int keyIndex) {
        try {
            // Succeeds only if the service accepts the key held under this keyType and keyIndex.
            return mRemoterService.hfRfidAuthentication(keyType, keyIndex);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * 退出卡使其进入hold状态. Card quit and hold
     * @return true if success
     */
    public boolean halt() {
        try {
            // Asks the service to put the card into the hold state; false on RemoteException.
            return mRemoterService.hfRfidHalt();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * 锁定块
     *
     * @param UID
     * @param block
     * @return
     */
    public boolean lock(byte[] UID,int block) {
        try {
            // Forwards UID and block index together; false on RemoteException.
            return mRemoterService.hfRfidLock(UID,block);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 初始化M1块为钱包 (Mifare one card  )
     * @param blockIndex
     * @param money
     * @return
     */
    public boolean initializeValue(int blockIndex,int money) {
        try {
            // The value-block calls (initialize, increment, decrement, restore, transfer) forward
            // blockIndex and any int amount unchanged; no sign or range check happens here, so a
            // negative money value reaches the service as is.
            return mRemoterService.hfRfidInitializeValue(blockIndex,money);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 增加M1块钱包金额 (Mifare one card  )
     * @param blockIndex
     * @param money
     * @return
     */
    public boolean increment(int blockIndex,int money) {
        try {
            // Amount is added by the service; false on failure.
            return mRemoterService.hfRfidIncrement(blockIndex,money);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 减少M1块钱包金额 (Mifare one card  )
     * @param blockIndex
     * @param money
     * @return
     */
    public boolean decrement(int blockIndex,int money) {
        try {
            // Amount is subtracted by the service; false on failure.
            return mRemoterService.hfRfidDecrement(blockIndex,money);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 恢复M1钱包 (Mifare one card  )
     * @param blockIndex
     * @return
     */
    public boolean restore(int blockIndex) {
        try {
            // Forwards only the block index; false on failure.
            return mRemoterService.hfRfidRestore(blockIndex);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 传输M1钱包(Mifare one card  )
     * @param blockIndex
     * @return
     */
    public boolean transfer(int blockIndex) {
        try {
            // Forwards only the block index; false on failure.
            return mRemoterService.hfRfidTransfer(blockIndex);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean pats() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean pps() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean i_block() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean deSelect() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean wtx() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean getBalance() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean getRecord() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean mac() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean i_blockEx() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean updateWorkKey() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean getRawRecord() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean des() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean getBalanceEx() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean wtxEx() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean getRecoardEx() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean des2() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean CPUCardInfo() {

        return false;

    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean checkBindInfo() {

        return false;

    }

    /**
     * 获取卡(COS)相关信息
     * @return 失败返回null
     */
    public List<StrKeyValue> getCosInfo(){
        try {
            // Key/value list from the service, null on RemoteException.
            return mRemoterService.hfRfidGetCosInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean bindUniqueID(){
        return false;
    }

    /**
     * Reset command
     * @param time
     * @return
     */
    public boolean reset(int time) {
        try {
            // time is forwarded unchanged; no unit or range is applied here.
            return mRemoterService.hfRfidReset(time);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 未实现，始终返回false
     * @return
     */
    public boolean fieldOn() {

        return false;

    }

    /**
     * M1卡权限
     */
    public static class MirfarePermission {
        /**
         * 密钥A
         */
        public static final int KEY_A = 1;
        /**
         * 密钥B
         */
        public static final int KEY_B = 2;
        /**
         * 密钥任意
         */
        public static final int KEY_ALL = 3;
        /**
         * 密钥永不
         */
        public static final int KEY_NEVER = 0;

        /* 块1(数据) */
        /**
         * 块1 读权限
         */
        private int mBlock1Read = KEY_ALL;
        /**
         * 块1 写权限
         */
        private int mBlock1Write = KEY_ALL;
        /**
         * 块1 增值权限
         */
        private int mBlock1Increment = KEY_ALL;
        /**
         * 块1 减值权限
         */
        private int mBlock1Decrement = KEY_ALL;

        /* 块2(数据) */
        /**
         * 块2 读权限
         */
        private int mBlock2Read = KEY_ALL;
        /**
         * 块2 写权限
         */
        private int mBlock2Write = KEY_ALL;
        /**
         * 块2 增值权限
         */
        private int mBlock2Increment = KEY_ALL;
        /**
         * 块2 减值权限
         */
        private int mBlock2Decrement = KEY_ALL;

        /* 块3(数据) */
        /**
         * 块3 读权限
         */
        private int mBlock3Read = KEY_ALL;
        /**
         * 块3 写权限
         */
        private int mBlock3Write = KEY_ALL;
        /**
         * 块3 增值权限
         */
        private int mBlock3Increment = KEY_ALL;
        /**
         * 块3 减值权限
         */
        private int mBlock3Decrement = KEY_ALL;

        /* 块4(控制块) */
        /**
         * 块4 KEYA 读权限KEY
         */
        private int mBlock4KeyARead = KEY_NEVER;
        /**
         * 块4 KEYA 写权限KEY
         */
        private int mBlock4KeyAWrite = KEY_ALL;
        /**
         * 块4 访问权限 读KEY
         */
        private int mBlock4ControlRead = KEY_ALL;
        /**
         * 块4 访问权限 写KEY
         */
        private int mBlock4ControlWrite = KEY_ALL;
        /**
         * 块4 KEYB 读权限KEY
         */
        private int mBlock4KeyBRead = KEY_ALL;
        /**
         * 块4 KEYB 写权限KEY
         */
        private int mBlock4KeyBWrite = KEY_ALL;

        /**
         * Null until a setter, getKeyA or unPack fills it; the getter substitutes a default so
         * pack always has six bytes.
         */
        private byte[] mKeyA;
        private byte[] mKeyB;

        /**
         * Starts with every data block at KEY_ALL and the trailer at the combination
         * getControlBlockParam maps to 001, so pack succeeds without any setter call.
         */
        public MirfarePermission() {
        }

        public int getBlock1Read() {
            return mBlock1Read;
        }

        /**
         * Setters store any int; an invalid combination surfaces only when pack calls
         * getDataBlockParam or getControlBlockParam, which throw.
         */
        public void setBlock1Read(int block1Read) {
            this.mBlock1Read = block1Read;
        }

        public int getBlock1Write() {
            return mBlock1Write;
        }

        public void setBlock1Write(int block1Write) {
            this.mBlock1Write = block1Write;
        }

        public int getBlock1Increment() {
            return mBlock1Increment;
        }

        public void setBlock1Increment(int block1Increment) {
            this.mBlock1Increment = block1Increment;
        }

        public int getBlock1Decrement() {
            return mBlock1Decrement;
        }

        public void setBlock1Decrement(int block1Decrement) {
            this.mBlock1Decrement = block1Decrement;
        }

        public int getBlock2Read() {
            return mBlock2Read;
        }

        public void setBlock2Read(int block2Read) {
            this.mBlock2Read = block2Read;
        }

        public int getBlock2Write() {
            return mBlock2Write;
        }

        public void setBlock2Write(int block2Write) {
            this.mBlock2Write = block2Write;
        }

        public int getBlock2Increment() {
            return mBlock2Increment;
        }

        public void setBlock2Increment(int block2Increment) {
            this.mBlock2Increment = block2Increment;
        }

        public int getBlock2Decrement() {
            return mBlock2Decrement;
        }

        public void setBlock2Decrement(int block2Decrement) {
            this.mBlock2Decrement = block2Decrement;
        }

        public int getBlock3Read() {
            return mBlock3Read;
        }

        public void setBlock3Read(int block3Read) {
            this.mBlock3Read = block3Read;
        }

        public int getBlock3Write() {
            return mBlock3Write;
        }

        public void setBlock3Write(int block3Write) {
            this.mBlock3Write = block3Write;
        }

        public int getBlock3Increment() {
            return mBlock3Increment;
        }

        public void setBlock3Increment(int block3Increment) {
            this.mBlock3Increment = block3Increment;
        }

        public int getBlock3Decrement() {
            return mBlock3Decrement;
        }

        public void setBlock3Decrement(int block3Decrement) {
            this.mBlock3Decrement = block3Decrement;
        }

        /**
         * No getter or setter exists for mBlock4KeyARead; only unPack changes it from KEY_NEVER.
         */
        public int getBlock4KeyAWrite() {
            return mBlock4KeyAWrite;
        }

        public void setBlock4KeyAWrite(int block4KeyAWrite) {
            this.mBlock4KeyAWrite = block4KeyAWrite;
        }

        public int getBlock4ControlRead() {
            return mBlock4ControlRead;
        }

        public void setBlock4ControlRead(int block4ControlRead) {
            this.mBlock4ControlRead = block4ControlRead;
        }

        public int getBlock4ControlWrite() {
            return mBlock4ControlWrite;
        }

        public void setBlock4ControlWrite(int block4ControlWrite) {
            this.mBlock4ControlWrite = block4ControlWrite;
        }

        public int getBlock4KeyBRead() {
            return mBlock4KeyBRead;
        }

        public void setBlock4KeyBRead(int block4KeyBRead) {
            this.mBlock4KeyBRead = block4KeyBRead;
        }

        public int getBlock4KeyBWrite() {
            return mBlock4KeyBWrite;
        }

        public void setBlock4KeyBWrite(int block4KeyBWrite) {
            this.mBlock4KeyBWrite = block4KeyBWrite;
        }

        public byte[] getKeyA() {
            // Lazily creates six 0xFF bytes and caches them; the stored array itself is returned,
            // so a caller's edits change what pack writes.
            if (mKeyA == null) {
                mKeyA = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,};
            }
            return mKeyA;
        }

        public void setKeyA(byte[] keyA) throws Exception {
            // Only a non-null 6-byte array is accepted; it is stored by reference, not copied.
            if (keyA == null || keyA.length != 6) {
                throw new Exception("\u5bc6\u94a5A\u5fc5\u987b\u75316\u4e2a\u5b57\u8282\u7684\u5b57\u8282\u6570\u7ec4\u7ec4\u6210");
            }
            this.mKeyA = keyA;
        }

        public byte[] getKeyB() {
            // Same lazy six-0xFF default as getKeyA, returned by reference.
            if (mKeyB == null) {
                mKeyB = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,};
            }
            return mKeyB;
        }

        public void setKeyB(byte[] keyB) throws Exception {
            // Same 6-byte rule as setKeyA.
            if (keyB == null || keyB.length != 6) {
                throw new Exception("\u5bc6\u94a5B\u5fc5\u987b\u75316\u4e2a\u5b57\u8282\u7684\u5b57\u8282\u6570\u7ec4\u7ec4\u6210");
            }
            this.mKeyB = keyB;
        }

        /**
         * 组成控制块数据（密钥A + 访问控制位 + 密钥B）
         * @return
         * @throws Exception
         */
        public byte[] pack()throws Exception{

            // Each call throws if its block's permissions match no table row, so pack fails before
            // any byte is built.
            int[] param1 = getDataBlockParam(1, mBlock1Read, mBlock1Write, mBlock1Increment, mBlock1Decrement);
            int[] param2 = getDataBlockParam(2, mBlock2Read, mBlock2Write, mBlock2Increment, mBlock2Decrement);
            int[] param3 = getDataBlockParam(3, mBlock3Read, mBlock3Write, mBlock3Increment, mBlock3Decrement);
            int[] param4 = getControlBlockParam(mBlock4KeyARead,mBlock4KeyAWrite,mBlock4ControlRead,mBlock4ControlWrite,mBlock4KeyBRead,mBlock4KeyBWrite);

            // Bytes 0-5 hold key A, 6-8 the access bits, 9 is zero and 10-15 hold key B.
            byte[] data=new byte[16];
            byte[] keyA=getKeyA();
            byte[] keyB=getKeyB();
            //密钥A
            data[0]= keyA[0];
            data[1]= keyA[1];
            data[2]= keyA[2];
            data[3]= keyA[3];
            data[4]= keyA[4];
            data[5]= keyA[5];

            // For each block, the three plain values are C1, C2, C3 and the n-suffixed ones their
            // inverses: block 1 gives p1-p3, block 2 p4-p6, block 3 p7-p9, the trailer p10-p12.
            int p1 = param1[0];
            int p2 = param1[1];
            int p3 = param1[2];
            int p1n = param1[0]==0?1:0;
            int p2n = param1[1]==0?1:0;
            int p3n = param1[2]==0?1:0;

            int p4 = param2[0];
            int p5 = param2[1];
            int p6 = param2[2];
            int p4n = param2[0]==0?1:0;
            int p5n = param2[1]==0?1:0;
            int p6n = param2[2]==0?1:0;

            int p7 = param3[0];
            int p8 = param3[1];
            int p9 = param3[2];
            int p7n = param3[0]==0?1:0;
            int p8n = param3[1]==0?1:0;
            int p9n = param3[2]==0?1:0;

            int p10 = param4[0];
            int p11 = param4[1];
            int p12 = param4[2];
            int p10n = param4[0]==0?1:0;
            int p11n = param4[1]==0?1:0;
            int p12n = param4[2]==0?1:0;

            // Byte 6 holds inverted C2 of blocks 4..1 in the high nibble and inverted C1 of blocks
            // 4..1 in the low one; the string is read base 2 with the leftmost digit as bit 7,
            // giving 0..255, and the cast keeps those eight bits.
            data[6]  =(byte)Integer.parseInt(p11n+""+p8n+""+p5n+""+p2n
                            +""+p10n+""+p7n+""+p4n+""+p1n,2);
            // Byte 7 holds C1 of blocks 4..1 high and inverted C3 of blocks 4..1 low.
            data[7]  =(byte)Integer.parseInt(p10+""+p7+""+p4+""+p1
                            +""+p12n+""+p9n+""+p6n+""+p3n,2);
            // Byte 8 holds C3 high and C2 low; with the defaults (data blocks 000, trailer 001)
            // bytes 6-8 come out as 11111111, 00000111, 10000000, i.e. 0xFF 0x07 0x80.
            data[8]  =(byte)Integer.parseInt(p12+""+p9+""+p6+""+p3
                            +""+p11+""+p8+""+p5+""+p2,2);
            // Always zero; unPack never reads it.
            data[9] = 0;

            data[10]=keyB[0];
            data[11]=keyB[1];
            data[12]=keyB[2];
            data[13]=keyB[3];
            data[14]=keyB[4];
            data[15]=keyB[5];

            return data;
        }

        /**
         * 解析控制块数据（pack 的逆操作）: keys from bytes 0-5 and 10-15, permissions from the C1 C2 C3
         * bits in bytes 7 and 8. Trailer bits 111 repeat the permissions of 110 and read as those.
         */
        public void unPack(byte[]data){
            // data is expected to be 16 bytes; keys are copied out, so later edits to data do not
            // affect them.
            mKeyA = Arrays.copyOfRange(data, 0, 6);
            mKeyB = Arrays.copyOfRange(data, 10, 16);

            // Each block's permissions are recovered independently by findParam from its own bit
            // position in bytes 7 and 8.
            int[] param1 = findParam(1, data);
            mBlock1Read = param1[0];
            mBlock1Write = param1[1];
            mBlock1Increment = param1[2];
            mBlock1Decrement = param1[3];

            int[] param2 = findParam(2, data);
            mBlock2Read = param2[0];
            mBlock2Write = param2[1];
            mBlock2Increment = param2[2];
            mBlock2Decrement = param2[3];

            int[] param3 = findParam(3, data);
            mBlock3Read = param3[0];
            mBlock3Write = param3[1];
            mBlock3Increment = param3[2];
            mBlock3Decrement = param3[3];

            // Order follows getControlBlockParam's parameters: key A read and write, access-bit
            // read and write, key B read and write.
            int[] param4 = findParam(4, data);
            mBlock4KeyARead = param4[0];
            mBlock4KeyAWrite = param4[1];
            mBlock4ControlRead = param4[2];
            mBlock4ControlWrite = param4[3];
            mBlock4KeyBRead = param4[4];
            mBlock4KeyBWrite = param4[5];
        }

        /**
         * Finds the permissions that getDataBlockParam (blocks 1 to 3) or getControlBlockParam
         * (block 4) maps to the block's C1 C2 C3, trying each value 0 to 3 for every permission.
         */
        private int[] findParam(int index, byte[] data) {
            // bit is the block's position inside each nibble: block 1 uses bits 0 and 4, block 4
            // bits 3 and 7.
            int bit = index - 1;
            // Rebuilds C1C2C3 with C1 as the high bit, the same way the loop combines a table
            // result; byte sign extension only affects bits above 7, which the & 1 discards. For
            // the default trailer (0x07, 0x80, bit 3) this gives 0, 0, 1, so c = 1.
            int c = (data[7] >> (4 + bit) & 1) << 2 | (data[8] >> bit & 1) << 1 | data[8] >> (4 + bit) & 1;
            // No candidate can map to 111 because getControlBlockParam returns 110 for that
            // permission set, so the search is redirected to 110.
            if (index == 4 && c == 7) c = 6;
            int count = index == 4 ? 6 : 4;
            // Enumerates every assignment of 0..3 to each permission, two bits apiece: 256
            // candidates for a data block, 4096 for the trailer. Each code other than trailer 111
            // has exactly one matching row, so the hit is unique.
            for (int n = 0; n < 1 << 2 * count; n++) {
                int[] p = new int[count];
                // p[i] takes bits 2i and 2i+1 of n; for example n = 255 with four permissions
                // gives {3,3,3,3}, all KEY_ALL.
                for (int i = 0; i < count; i++) p[i] = n >> 2 * i & 3;
                try {
                    int[] result = index == 4 ? getControlBlockParam(p[0], p[1], p[2], p[3], p[4], p[5])
                            : getDataBlockParam(index, p[0], p[1], p[2], p[3]);
                    // Combinations outside the table throw and are skipped by the catch, so only
                    // real rows are compared.
                    if ((result[0] << 2 | result[1] << 1 | result[2]) == c) return p;
                } catch (Exception e) {
                    // not a row of the table
                }
            }
            return null;
        }

        /**
         * Maps a data block's read, write, increment and decrement permissions to {C1, C2, C3};
         * exactly eight combinations are accepted and anything else, including any use of KEY_A
         * (1), throws.
         */
        private int[] getDataBlockParam(int index,int read,int write,int increment,int decrement) throws  Exception{
            int[] result=new int[3];

            // No two branches share a permission set, so the order of the tests does not change
            // the result.
            if(read==KEY_ALL && write==KEY_ALL && increment==KEY_ALL && decrement==KEY_ALL){
                result[0]=0;result[1]=0;result[2]=0;
            }else if(read==KEY_ALL && write==KEY_NEVER && increment==KEY_NEVER && decrement==KEY_NEVER){
                result[0]=0;result[1]=1;result[2]=0;
            }else if(read==KEY_ALL && write==KEY_B && increment==KEY_NEVER && decrement==KEY_NEVER){
                result[0]=1;result[1]=0;result[2]=0;
            }else if(read==KEY_ALL && write==KEY_B && increment==KEY_B && decrement==KEY_ALL){
                result[0]=1;result[1]=1;result[2]=0;
            }else if(read==KEY_ALL && write==KEY_NEVER && increment==KEY_NEVER && decrement==KEY_ALL){
                result[0]=0;result[1]=0;result[2]=1;
            }else if(read==KEY_B && write==KEY_B && increment==KEY_NEVER && decrement==KEY_NEVER){
                result[0]=0;result[1]=1;result[2]=1;
            }else if(read==KEY_B && write==KEY_NEVER && increment==KEY_NEVER && decrement==KEY_NEVER){
                result[0]=1;result[1]=0;result[2]=1;
            }else if(read==KEY_NEVER && write==KEY_NEVER && increment==KEY_NEVER && decrement==KEY_NEVER){
                result[0]=1;result[1]=1;result[2]=1;
            }else{
                // The message embeds index so the thrown Exception identifies which data block was
                // rejected.
                throw new Exception("\u6570\u636e\u5757"+index+"\u8bbf\u95ee\u63a7\u5236\u53c2\u6570\u9519\u8bef");
            }

            return result;
        }

        /**
         * Maps the six trailer permissions to the trailer's {C1, C2, C3}. Only the eight listed
         * combinations are accepted, and keyARead and controlRead must be 0 and 3 in all of them.
         * As with data blocks, the value 1 never matches.
         */
        private int[] getControlBlockParam(int keyARead,int keyAWrite,int controlRead,int controlWrite,int keyBRead,int keyBWrite)throws Exception{
            int[] result=new int[3];
            if(keyARead==KEY_NEVER && keyAWrite==KEY_ALL && controlRead==KEY_ALL && controlWrite==KEY_NEVER && keyBRead==KEY_ALL && keyBWrite==KEY_ALL){
                result[0]=0;result[1]=0;result[2]=0;
            }else if(keyARead==KEY_NEVER && keyAWrite==KEY_NEVER && controlRead==KEY_ALL && controlWrite==KEY_NEVER && keyBRead==KEY_ALL && keyBWrite==KEY_NEVER){
                result[0]=0;result[1]=1;result[2]=0;
            }else if(keyARead==KEY_NEVER && keyAWrite==KEY_B && controlRead==KEY_ALL && controlWrite==KEY_NEVER && keyBRead==KEY_NEVER && keyBWrite==KEY_B){
                result[0]=1;result[1]=0;result[2]=0;
            }else if(keyARead==KEY_NEVER && keyAWrite==KEY_NEVER && controlRead==KEY_ALL && controlWrite==KEY_NEVER && keyBRead==KEY_NEVER && keyBWrite==KEY_NEVER){
                result[0]=1;result[1]=1;result[2]=0;
            }else if(keyARead==KEY_NEVER && keyAWrite==KEY_ALL && controlRead==KEY_ALL && controlWrite==KEY_ALL && keyBRead==KEY_ALL && keyBWrite==KEY_ALL){
                result[0]=0;result[1]=0;result[2]=1;
            }else if(keyARead==KEY_NEVER && keyAWrite==KEY_B && controlRead==KEY_ALL && controlWrite==KEY_B && keyBRead==KEY_NEVER && keyBWrite==KEY_B){
                result[0]=0;result[1]=1;result[2]=1;
            }else if(keyARead==KEY_NEVER && keyAWrite==KEY_NEVER && controlRead==KEY_ALL && controlWrite==KEY_B && keyBRead==KEY_NEVER && keyBWrite==KEY_NEVER){
                result[0]=1;result[1]=0;result[2]=1;
            }else if(keyARead==KEY_NEVER && keyAWrite==KEY_NEVER && controlRead==KEY_ALL && controlWrite==KEY_NEVER && keyBRead==KEY_NEVER && keyBWrite==KEY_NEVER){
                // Same permission set as the 110 branch tested earlier, so this result is never
                // produced; findParam relies on that.
                result[0]=1;result[1]=1;result[2]=1;
            }else{
                throw new Exception("\u63a7\u5236\u5757\u8bbf\u95ee\u63a7\u5236\u53c2\u6570\u9519\u8bef");
            }

            return result;
        }
    }
}
