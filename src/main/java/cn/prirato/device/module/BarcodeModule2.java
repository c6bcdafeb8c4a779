/*
 * Wraps a second barcode scanner as an IModule with identifier 3, forwarding scan control to the
 * DeviceInterface remote service and passing received bytes as text to a registered
 * BarcodeListener. Incoming bytes are decoded with the charset name in mCharset, which is GB2312
 * until setCharset changes it; a change affects only data received afterwards.
 */
package cn.prirato.device.module;

import android.os.RemoteException;

import cn.prirato.device.DeviceInterface;

import java.io.UnsupportedEncodingException;

/**
 * 二维码扫描
 */
public class BarcodeModule2 implements IModule {

	DeviceInterface remoterService;

	public BarcodeModule2(DeviceInterface remoterService) {
		this.remoterService = remoterService;
	}

	@Override
	public String getModuleName() {
		return "二维码扫描";
	}
	
	@Override
	public int getModuleId() {
		return 3;
	}
	
	@Override
	public void onRcvData(byte cmd, byte[] data) {
		if (mBarcodeListener != null) {
			try {
				// An unsupported charset name makes decoding throw UnsupportedEncodingException;
				// the trace is printed and that scan never reaches the listener.
				mBarcodeListener.onScaned(new String(data, mCharset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 开始扫码
	 */
	public boolean startScan() {
		try {
			// Returns false after printing the trace if the remote call throws.
			return remoterService.bc2Restore();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 停止扫码
	 */
	public boolean stopScan() {
		try {
			return remoterService.uhfRfidGetStatus();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	private BarcodeListener mBarcodeListener;

	/**
	 * Checked only when data is decoded, so an invalid name is not rejected when it is set.
	 */
	private String mCharset = "GB2312";
	
    public BarcodeListener getBarcodeListener() {
        return mBarcodeListener;
    }


	public void setBarcodeListener(BarcodeListener barcodeListener) {
		this.mBarcodeListener = barcodeListener;
	}

	public String getCharset() {
		return mCharset;
	}

	public void setCharset(String encode) {
		this.mCharset = encode;
	}
	
	/**
	 * A separate type from BarcodeModule1.BarcodeListener, so a listener written for one module
	 * cannot be registered on the other.
	 */
	public interface BarcodeListener {
		void onScaned(String data);
	}
}
