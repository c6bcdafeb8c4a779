package cn.prirato.device.module;

/**
 * 模块接口
 */
public interface IModule {
    /**
     * 获得模块名称
     * @return
     */
    String getModuleName();

    /**
     * 获得模块id
     * @return
     */
    int getModuleId();

    /**
     * 接收到原始数据
     * @param cmd 命令
     * @param data 数据内容
     */
    void onRcvData(byte cmd,byte[] data);
}
