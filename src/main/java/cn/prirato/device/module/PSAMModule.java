/*
 * Holds a DeviceInterface reference for PSAM card work and answers IModule with a fixed id of 0
 * and a null name; no method here calls the service.
 */
package cn.prirato.device.module;

import cn.prirato.device.DeviceInterface;

/**
 * PSAM 卡操作类
 */
public class PSAMModule implements IModule{

    private DeviceInterface mRemoterService;
    public PSAMModule(DeviceInterface remoterService){
        mRemoterService = remoterService;
    }

    @Override
    public int getModuleId() {
        return 0;
    }

    @Override
    public String getModuleName() {
        return null;
    }

    @Override
    public void onRcvData(byte cmd, byte[] data) {

    }
}
