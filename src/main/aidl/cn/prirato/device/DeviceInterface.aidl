package cn.prirato.device;

import cn.prirato.device.CardBlocks;
import cn.prirato.device.StrKeyValue;

/**
 * 设备服务接口: the device's service, as the modules call it.
 */
interface DeviceInterface {
    /* 一维码 - 1D scanner */
    boolean bc1BeginSetting();
    boolean bc1CloseSetting();
    boolean bc1Restore();
    boolean bc1SaveSetting();
    boolean bc1SetBarcodeParams(int codeType, int param);
    boolean bc1SetReadMode(int value);
    boolean bc1SwitchStatus(int status);

    /* 二维码 - 2D scanner */
    boolean bc2Restore();

    /* 超高频 - UHF RFID */
    boolean uhfRfidGetStatus();
    int uhfRfidGetPowerMeter();
    boolean uhfRfidSetPowerMeter(int flag, int power);
    List<StrKeyValue> uhfRfidGetFreq();
    boolean uhfRfidSetFreq(int mode, int base, float frequency, int cn, int space, int hop);
    List<StrKeyValue> uhfRfidGetModuleInfo();
    boolean uhfRfidSingleDistinguish();
    boolean uhfRfidMultiDistinguish();
    String uhfRfidOneceDisinguish();
    boolean uhfRfidStopDistinguish();
    byte[] uhfRfidRead(in byte[] apwd, int bank, in byte[] ptr, int cnt);
    byte[] uhfRfidReadUII(in byte[] apwd, int bank, in byte[] ptr, int cnt, String uii);
    boolean uhfRfidWrite(in byte[] apwd, int bank, in byte[] ptr, in byte[] data);
    boolean uhfRfidWriteUII(in byte[] apwd, int bank, in byte[] ptr, in byte[] data, String uii);
    boolean uhfRfidClear(in byte[] apwd, int bank, in byte[] ptr, int cnt, String uii);
    boolean uhfRfidLock(in byte[] apwd, in byte[] lock, String uii);
    boolean uhfRfidKill(in byte[] apwd, String uii);

    /* 13.56MHz - HF RFID */
    List<StrKeyValue> hfRfidDetectTag();
    boolean hfRfidFindCard();
    byte[] hfRfidGetTagId();
    byte[] hfRfidReadID();
    boolean hfRfidSetTagType(int tagType);
    CardBlocks hfRfidReadBlocks(in CardBlocks cbs);
    boolean hfRfidWriteBlocks(in CardBlocks cbs);
    byte[] hfRfidReadContinuousBlocks(int startBlock, int dataLength);
    byte[] hfRfidReadSingleBlock(int blockIndex);
    boolean hfRfidWriteSingleBlock(int blockIndex, in byte[] data);
    boolean hfRfidWriteContinuousBlocks(int startBlock, in byte[] data);
    boolean hfRfidSelect(in byte[] uid);
    boolean hfRfidAnticollision(int level);
    boolean hfRfidLoadKey(int keyType, in byte[] key, int keyIndex);
    boolean hfRfidAuthentication(int keyType, int keyIndex);
    boolean hfRfidHalt();
    boolean hfRfidLock(in byte[] uid, int block);
    boolean hfRfidInitializeValue(int blockIndex, int money);
    boolean hfRfidIncrement(int blockIndex, int money);
    boolean hfRfidDecrement(int blockIndex, int money);
    boolean hfRfidRestore(int blockIndex);
    boolean hfRfidTransfer(int blockIndex);
    List<StrKeyValue> hfRfidGetCosInfo();
    boolean hfRfidReset(int time);
}
