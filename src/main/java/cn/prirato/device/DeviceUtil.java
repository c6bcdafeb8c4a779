/*
 * Formats bytes as upper-case hex. For example, {0x1A, -1} gives "1AFF", and an empty array gives
 * "".
 */
package cn.prirato.device;

/**
 * 设备工具类
 */
public class DeviceUtil {

    /**
     * 字节数组转16进制字符串, two upper-case digits a byte
     */
    public static String bytes2HexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
