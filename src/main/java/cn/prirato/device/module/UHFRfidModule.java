/*
 * Wraps a remote device service to drive a UHF RFID reader module. Each operation forwards its
 * arguments unchanged to the matching call on the DeviceInterface given at construction. When that
 * call throws RemoteException, the operation prints the stack trace and returns a fallback (false,
 * -1 or null) instead of propagating the error. Tag data pushed back by the device enters through
 * onRcvData, which turns the payload into a hex string and hands it to the TagListener set at that
 * moment. Lock permissions are collected in the inner LockParams and packed into three bytes
 * before being sent.
 */
package cn.prirato.device.module;

import android.os.RemoteException;

import cn.prirato.device.DeviceInterface;
import cn.prirato.device.DeviceUtil;
import cn.prirato.device.StrKeyValue;

import java.util.List;

/**
 * 超高频模块
 */

public class UHFRfidModule implements IModule {

    /** 频率模式:中国1 */
    public static final int FREMODE_CHINA1 = 0;
    /** 频率模式:中国2 */
    public static final int FREMODE_CHINA2 = 1;
    /** 频率模式:ETSI */
    public static final int FREMODE_ETSI = 2;
    /** 频率模式:固定 */
    public static final int FREMODE_FIXED = 3;
    /** 频率模式:自定义 */
    public static final int FREMODE_CUSTOM = 4;
    /** 频率基准:50K */
    public static final int FREBASE_50K = 0;
    /** 频率基准:125K */
    public static final int FREBASE_125K = 1;
    /** 频率调整规范:从高到低 */
    public static final int FREHOP_HIGH2LOW = 1;
    /** 频率调整规范:从低到高 */
    public static final int FREHOP_LOW2HIGH = 2;
    /** 频率调整规范:随机 */
    public static final int FREHOP_RANDOM = 0;

    /** 存储区:保留区 */
    public static final int BANK_RESERVED = 0x00;
    /** 存储区:EPC区，私有 */
    public static final int BANK_EPC_PRIVATE = 0x01;
    /** 存储区:EPC区，公有 */
    public static final int BANK_EPC_PUBLIC = 0x01;
    /** 存储区:TID 区 */
    public static final int BANK_TID = 0x02;
    /** 存储区:用户/ 预留区 */
    public static final int BANK_USER = 0x03;

    /**
     * Shared by every remote operation and never null-checked, so a null service passed to the
     * constructor surfaces as a NullPointerException on the first remote call rather than at
     * construction.
     */
    DeviceInterface remoterService;
    /**
     * Read on each onRcvData without synchronization; while it is null, incoming tag payloads are
     * discarded rather than queued.
     */
    private TagListener mTagListener;

    /**
     * Only stores the service reference; no remote call is made here, so a dead or unbound service
     * is not detected until the first operation.
     */
    public UHFRfidModule(DeviceInterface rService) {
        this.remoterService = rService;
    }

    @Override
    public String getModuleName() {
        return "超高频RFID";
    }

    @Override
    public int getModuleId() {
        return 1;
    }

    @Override
    public void onRcvData(byte cmd, byte[] data) {
        // The cmd byte is not examined, so every payload delivered here reaches the listener as a
        // tag string regardless of which command produced it.
        if (mTagListener != null) {
            mTagListener.onDistinguish(DeviceUtil.bytes2HexString(data));
        }
    }

    /**
     * 获取模块状态
     * @return
     */
    public boolean getStatus() {
        try {
            // False covers both a module that reports not ready and a failed remote call, so
            // callers cannot tell the two apart from the return value.
            return remoterService.uhfRfidGetStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取模块功率
     * @return
     */
    public int getPowerMeter() {
        try {
            return remoterService.uhfRfidGetPowerMeter();
        } catch (RemoteException e) {
            e.printStackTrace();
            // -1 signals a failed remote call; any other value is whatever the service reported.
            return -1;
        }
    }

    /**
     * 获取模块频率
     * @return
     */
    public List<StrKeyValue> getFreq() {
        try {
            // Returns null when the remote call fails, so callers must null-check before
            // iterating.
            return remoterService.uhfRfidGetFreq();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }


    public List<StrKeyValue> getModuleInfo() {
        try {
            // Same contract as getFreq: the service's list on success, null on a RemoteException.
            return remoterService.uhfRfidGetModuleInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 设置模块功率
     * @param power 功率
     * @return
     */
    public boolean setPowerMeter(int power) {
        try {
            // The first argument to the service is fixed at 1 and cannot be chosen by callers;
            // only the power value varies.
            return remoterService.uhfRfidSetPowerMeter(1, power);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 设置模块频率
     * @param mode int型 0-4
     * @param base int型 0为50K，1为125K
     * @param frequency float型
     * @param cn int型
     * @param space int型
     * @param hop int型
     * @return
     */
    public boolean setFreq(int mode, int base, float frequency, int cn, int space,
            int hop) {
        try {
            // No range checks happen here. mode is meant to take a FREMODE_* value, base a
            // FREBASE_* value and hop a FREHOP_* value; note that FREHOP_RANDOM is 0 while the
            // directional modes are 1 and 2.
            return remoterService.uhfRfidSetFreq(mode, base, frequency, cn, space, hop);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 单次识别开始指令(识别后标签信息将通过回调返回)
     */
    public boolean singleDistinguish() {
        try {
            // Returns only whether the scan was started; no tag data comes back from this call,
            // and onRcvData is the only path in this class that reaches the TagListener.
            return remoterService.uhfRfidSingleDistinguish();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 多次识别开始指令(识别后标签信息将通过回调返回)
     */
    public boolean multiDistinguish() {
        try {
            // Like singleDistinguish this only starts scanning; stopDistinguish is the call in
            // this class that ends it.
            return remoterService.uhfRfidMultiDistinguish();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 一次识别开始指令
     * @return 返回读到的标签信息
     */
    public String onceDisinguish() {
        try {
            // Unlike the two callback-based scans, the tag data is the return value here, with
            // null standing for a failed remote call.
            return remoterService.uhfRfidOneceDisinguish();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 停止识别，即停止多次识别
     * @return
     */
    public boolean stopDistinguish() {
        try {
            // A false result may mean the remote call failed, in which case the module may still
            // be scanning and pushing data to onRcvData.
            return remoterService.uhfRfidStopDistinguish();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 指定读取UII(16进制字符串)的指定存储区长度为cnt的数据，开始地址为ptr。
     *
     * @param apwd 访问密码
     * @param bank 存储区
     *              <p>0x00：保留区/访问密码存取区</p>
     *              <p>0x01：EPC区</p>
     *              <p>0x02：TID标识码区</p>
     *              <p>0x03：用户/预留区</p>
     * @param ptr 开始地址
     * @param cnt 读取长度
     * @param uii UII数据（16进制字符串）
     * @return
     */
    public byte[] readUII(byte[] apwd, int bank, byte[] ptr, int cnt, String uii) {
        try {
            // bank is passed as a raw int; BANK_EPC_PRIVATE and BANK_EPC_PUBLIC are both 0x01, so
            // either constant selects the same bank. A null result means the remote call failed.
            return remoterService.uhfRfidReadUII(apwd, bank, ptr, cnt, uii);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读取存储区的数据
     *
     * @param apwd 访问密码
     * @param bank 存储区
     * @param ptr 开始地址
     * @param cnt 读取长度
     * @return
     */
    public byte[] read(byte[] apwd, int bank, byte[] ptr, int cnt) {
        try {
            // Takes no uii, so unlike readUII the call does not name a particular tag; the other
            // arguments pass through as in readUII.
            return remoterService.uhfRfidRead(apwd, bank, ptr, cnt);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 指定写入UII(16进制字符串)的指定存储区的数据，开始地址为ptr。
     *
     * @param apwd 访问密码
     * @param bank 存储区
     * @param ptr 开始地址
     * @param data 数据
     * @param uii UII数据（16进制字符串）
     * @return
     */
    public boolean writeUII(byte[] apwd, int bank, byte[] ptr, byte[] data, String uii) {
        try {
            // Returns the service's success flag, or false when the remote call fails.
            return remoterService.uhfRfidWriteUII(apwd, bank, ptr, data, uii);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 写数据到存储区
     *
     * @param apwd 访问密码
     * @param bank 存储区
     * @param ptr 开始地址
     * @param data 数据
     * @return
     */
    public boolean write(byte[] apwd, int bank, byte[] ptr, byte[] data) {
        try {
            // The untargeted counterpart of writeUII; the amount written is given by data's length
            // on the service side, as no count is passed.
            return remoterService.uhfRfidWrite(apwd, bank, ptr, data);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 指定清除 UII(16进制字符串) 的指定存储区长度为cnt的数据，开始地址为ptr。
     *
     * @param apwd 访问密码
     * @param bank 存储区
     * @param ptr 开始地址
     * @param cnt 清除长度
     * @param uii UII数据（16进制字符串）
     * @return
     */
    public boolean clear(byte[] apwd, int bank, byte[] ptr, int cnt, String uii) {
        try {
            // cnt gives the length to clear; ptr, bank and uii follow the same rules as readUII.
            return remoterService.uhfRfidClear(apwd, bank, ptr, cnt, uii);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 锁定指定Uii(16进制字符串)或者访问密码
     *
     * @param apwd 访问密码
     * @param lockParams 锁定参数
     * @param uii UII数据（16进制字符串）
     * @return
     */
    public boolean lock(byte[] apwd, LockParams lockParams, String uii) {
        try {
            // getBytes runs before the remote call and outside the catch, so a null lockParams
            // throws NullPointerException to the caller instead of returning false.
            return remoterService.uhfRfidLock(apwd, lockParams.getBytes(), uii);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 销毁指定Uii(16进制字符串)或者访问密码
     *
     * @param apwd 访问密码
     * @param uii UII数据（16进制字符串）
     * @return
     */
    public boolean kill(byte[] apwd, String uii) {
        try {
            // Returns the service's result, or false on a RemoteException.
            return remoterService.uhfRfidKill(apwd, uii);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public TagListener getTagListener() {
        return mTagListener;
    }

    public void setTagListener(TagListener tagListener) {
        // Passing null is allowed and simply stops delivery, since onRcvData checks for null
        // before calling the listener.
        this.mTagListener = tagListener;
    }

    /**
     * Declared as a non-static inner class, so an instance must be created through a module
     * object, as in module.new LockParams(). A fresh instance has every enable false and every
     * flag 0, so its getBytes returns {0, 0, 0}.
     */
    public class LockParams {
        private boolean mKPRWEnable = false;
        private boolean mKPPLEnable = false;
        private boolean mAPRWEnable = false;
        private boolean mAPPLEnable = false;

        private boolean mEPCPWEnable = false;
        private boolean mEPCPLnable = false;
        private boolean mTIDPWEnable = false;
        private boolean mTIDPLnable = false;
        private boolean mUMPWEnable = false;
        private boolean mUMPLEnable = false;

        /**
         * The int flags only matter through getBytes, which sets a bit only when the value is
         * exactly 1; any other value, such as 2 or -1, packs the same as 0.
         */
        private int mKPRWFlag = 0;
        private int mKPPLFlag = 0;
        private int mAPRWFlag = 0;
        private int mAPPLFlag = 0;

        private int mEPCPWFlag = 0;
        private int mEPCPLFlag = 0;
        private int mTIDPWFlag = 0;
        private int mTIDPLFlag = 0;
        private int mUMPWFlag = 0;
        private int mUMPLFlag = 0;

        public boolean isKPRWEnable() {
            return mKPRWEnable;
        }

        public void setKPRWEnable(boolean mKPRWEnable) {
            this.mKPRWEnable = mKPRWEnable;
        }

        public boolean isKPPLEnable() {
            return mKPPLEnable;
        }

        public void setKPPLEnable(boolean mKPPLEnable) {
            this.mKPPLEnable = mKPPLEnable;
        }

        public boolean isAPRWEnable() {
            return mAPRWEnable;
        }

        public void setAPRWEnable(boolean mAPRWEnable) {
            this.mAPRWEnable = mAPRWEnable;
        }

        public boolean isAPPLEnable() {
            return mAPPLEnable;
        }

        public void setAPPLEnable(boolean mAPPLEnable) {
            this.mAPPLEnable = mAPPLEnable;
        }

        public boolean isEPCPWEnable() {
            return mEPCPWEnable;
        }

        public void setEPCPWEnable(boolean mEPCPWEnable) {
            this.mEPCPWEnable = mEPCPWEnable;
        }

        public boolean isEPCPLnable() {
            return mEPCPLnable;
        }

        public void setEPCPLnable(boolean mEPCPLnable) {
            this.mEPCPLnable = mEPCPLnable;
        }

        public boolean isTIDPWEnable() {
            return mTIDPWEnable;
        }

        public void setTIDPWEnable(boolean mTIDPWEnable) {
            this.mTIDPWEnable = mTIDPWEnable;
        }

        public boolean isTIDPLnable() {
            return mTIDPLnable;
        }

        public void setTIDPLnable(boolean mTIDPLnable) {
            this.mTIDPLnable = mTIDPLnable;
        }

        public boolean isUMPWEnable() {
            return mUMPWEnable;
        }

        public void setUMPWEnable(boolean mUMPWEnable) {
            this.mUMPWEnable = mUMPWEnable;
        }

        public boolean isUMPLEnable() {
            return mUMPLEnable;
        }

        public void setUMPLEnable(boolean mUMPLEnable) {
            this.mUMPLEnable = mUMPLEnable;
        }

        public int getKPRWFlag() {
            return mKPRWFlag;
        }

        public void setKPRWFlag(int mKPRWFlag) {
            this.mKPRWFlag = mKPRWFlag;
        }

        public int getKPPLFlag() {
            return mKPPLFlag;
        }

        public void setKPPLFlag(int mKPPLFlag) {
            this.mKPPLFlag = mKPPLFlag;
        }

        public int getAPRWFlag() {
            return mAPRWFlag;
        }

        public void setAPRWFlag(int mAPRWFlag) {
            this.mAPRWFlag = mAPRWFlag;
        }

        public int getAPPLFlag() {
            return mAPPLFlag;
        }

        public void setAPPLFlag(int mAPPLFlag) {
            this.mAPPLFlag = mAPPLFlag;
        }

        public int getEPCPWFlag() {
            return mEPCPWFlag;
        }

        public void setEPCPWFlag(int mEPCPWFlag) {
            this.mEPCPWFlag = mEPCPWFlag;
        }

        public int getEPCPLFlag() {
            return mEPCPLFlag;
        }

        public void setEPCPLFlag(int mEPCPLFlag) {
            this.mEPCPLFlag = mEPCPLFlag;
        }

        public int getTIDPWFlag() {
            return mTIDPWFlag;
        }

        public void setTIDPWFlag(int mTIDPWFlag) {
            this.mTIDPWFlag = mTIDPWFlag;
        }

        public int getTIDPLFlag() {
            return mTIDPLFlag;
        }

        public void setTIDPLFlag(int mTIDPLFlag) {
            this.mTIDPLFlag = mTIDPLFlag;
        }

        public int getUMPWFlag() {
            return mUMPWFlag;
        }

        public void setUMPWFlag(int mUMPWFlag) {
            this.mUMPWFlag = mUMPWFlag;
        }

        public int getUMPLFlag() {
            return mUMPLFlag;
        }

        public void setUMPLFlag(int mUMPLFlag) {
            this.mUMPLFlag = mUMPLFlag;
        }

        public byte[] getBytes() {
            // Reading the result as one 24-bit value data[2]data[1]data[0], each enable bit sits
            // exactly ten positions above its flag bit: KPRW enable is bit 19 and its flag bit 9,
            // UMPL enable bit 10 and its flag bit 0. The top four bits of data[2] are always zero.
            byte[] data = new byte[3];
            data[2] |= isKPRWEnable() ? 0x08 : 0;
            data[2] |= isKPPLEnable() ? 0x04 : 0;
            data[2] |= isAPRWEnable() ? 0x02 : 0;
            data[2] |= isAPPLEnable() ? 0x01 : 0;

            // The six memory-bank enables fill the top of data[1] and the two KP flags fill the
            // bottom two bits. For example, KPRW enabled with KPRWFlag 1 plus EPCPW enabled gives
            // data[2]=0x08, data[1]=0x82, data[0]=0x00.
            data[1] |= isEPCPWEnable() ? 0x80 : 0;
            data[1] |= isEPCPLnable() ? 0x40 : 0;
            data[1] |= isTIDPWEnable() ? 0x20 : 0;
            data[1] |= isTIDPLnable() ? 0x10 : 0;
            data[1] |= isUMPWEnable() ? 0x08 : 0;
            data[1] |= isUMPLEnable() ? 0x04 : 0;
            data[1] |= (getKPRWFlag() == 1) ? 0x02 : 0;
            data[1] |= (getKPPLFlag() == 1) ? 0x01 : 0;

            // Each of the eight remaining flags gets one bit of data[0]; 0x80 stored in a byte
            // reads back as -128, but the bit pattern is what the service receives.
            data[0] |= (getAPRWFlag() == 1) ? 0x80 : 0;
            data[0] |= (getAPPLFlag() == 1) ? 0x40 : 0;
            data[0] |= (getEPCPWFlag() == 1) ? 0x20 : 0;
            data[0] |= (getEPCPLFlag() == 1) ? 0x10 : 0;
            data[0] |= (getTIDPWFlag() == 1) ? 0x08 : 0;
            data[0] |= (getTIDPLFlag() == 1) ? 0x04 : 0;
            data[0] |= (getUMPWFlag() == 1) ? 0x02 : 0;
            data[0] |= (getUMPLFlag() == 1) ? 0x01 : 0;
            return data;
        }

    }

    /**
     * Receives the hex string that onRcvData builds from the raw payload.
     */
    public interface TagListener {
        void onDistinguish(String uii);
    }
}
