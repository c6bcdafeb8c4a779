/*
 * Builds a barcode module and a UHF module on DeviceStandIn, then attaches both so DeviceStandIn
 * can hand raw data back to each one by its module id. It then scans one queued code and reads one
 * tag's user bank. Listeners are set before startScan and singleDistinguish, because results
 * arrive through them.
 */
package cn.prirato.device.example;

import cn.prirato.device.DeviceStandIn;
import cn.prirato.device.module.BarcodeModule1;
import cn.prirato.device.module.UHFRfidModule;

import java.nio.charset.Charset;

/**
 * What an app does with the modules, run against the device stand-in. On the device an app binds
 * the device's service and takes DeviceInterface.Stub.asInterface(binder) instead.
 */
public class ReaderExample {

    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        BarcodeModule1 barcode = new BarcodeModule1(device);
        UHFRfidModule uhf = new UHFRfidModule(device);
        device.attach(barcode);
        device.attach(uhf);

        barcode.setBarcodeListener(code -> System.out.println("scanned: " + code));
        device.queueCode(barcode.getModuleId(), "6901234567892", Charset.defaultCharset().name());
        barcode.startScan();

        byte[] password = {0x11, 0x22, 0x33, 0x44};
        // Bytes 4-7 of the reserved bank are the access password that read checks, so they equal
        // password. The UII starts at EPC byte 4, so it prints as E2001234.
        byte[] reserved = {0, 0, 0, 0, 0x11, 0x22, 0x33, 0x44};
        byte[] epc = {0, 0, 0x20, 0, (byte) 0xE2, 0x00, 0x12, 0x34};
        device.tags.add(new DeviceStandIn.Tag(reserved, epc, new byte[4], "reader".getBytes()));
        uhf.setTagListener(uii -> System.out.println("inventoried: " + uii));
        uhf.singleDistinguish();
        // Word 0 for three words is bytes 0-5 of the user bank, which is all of "reader".
        byte[] user = uhf.read(password, UHFRfidModule.BANK_USER, new byte[]{0}, 3);
        System.out.println("user bank: " + new String(user));
    }
}
