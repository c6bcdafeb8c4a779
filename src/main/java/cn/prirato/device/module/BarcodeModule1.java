/*
 * Wraps a barcode scanner as an IModule with identifier 2. Each control method forwards one
 * request to the DeviceInterface remote service and returns its boolean result, or false after
 * printing the stack trace if a RemoteException is thrown. Scan results arrive through onRcvData
 * and go to whatever BarcodeListener is registered at that moment; with none registered, the data
 * is dropped. The static constants supply the arguments for setBarcodeParams.
 */
package cn.prirato.device.module;

import android.os.RemoteException;

import cn.prirato.device.DeviceInterface;

/**
 * 一维码扫描
 */
public class BarcodeModule1 implements IModule {

	/**
	 * Set only by the constructor and never checked for null, so a null service fails with a
	 * NullPointerException, which the RemoteException handlers do not catch.
	 */
	DeviceInterface remoterService;

	public BarcodeModule1(DeviceInterface rService) {
		remoterService = rService;
	}

	@Override
	public String getModuleName() {
		return "一维码扫描";
	}
	
	@Override
	public int getModuleId() {
		// Distinguishes this module from BarcodeModule2, which returns 3.
		return 2;
	}
	
	@Override
	public void onRcvData(byte cmd, byte[] data) {
		// The cmd byte is ignored, and the payload is decoded with the platform default charset
		// rather than a configurable one.
		if (mBarcodeListener != null) {
			mBarcodeListener.onScaned(new String(data));
		}
	}

	/**
	 * 恢复设置
	 */
	public boolean restore() {
		try {
			// A false result here may mean either that the device refused or that the remote call
			// threw, because both paths return false.
			return remoterService.bc1Restore();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 切换状态
	 */
	public boolean switchStatus(int status) {
		try {
			return remoterService.bc1SwitchStatus(status);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 设置读码模式
	 */
	public boolean setReadMode(int value) {
		try {
			return remoterService.bc1SetReadMode(value);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 设置扫描条码参数
	 *
	 * @param CodeType
	 *            条码类型
	 * @param param
	 *            扫描条码参数 (PARAMS_DEFAULT,PARAMS_UNALOOWED,PARAMS_ALLOWED)
	 */
	public boolean setBarcodeParams(int CodeType, int param) {
		try {
			// Both ints pass through unchecked; for example, setBarcodeParams(CODETYPE_EAN13,
			// PARAMS_ALLOWED) sends (5, 2).
			return remoterService.bc1SetBarcodeParams(CodeType, param);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 开始扫码
	 */
	public boolean startScan() {
		try {
			// Uses the read-mode call with value 1, so this has the same effect as setReadMode(1).
			return remoterService.bc1SetReadMode(1);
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

	/**
	 * 开始设置
	 */
	public boolean beginSetting() {
		try {
			// No order among beginSetting, saveSetting and closeSetting is enforced here; each is
			// an independent remote call.
			return remoterService.bc1BeginSetting();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 保存设置
	 */
	public boolean saveSetting() {
		try {
			return remoterService.bc1SaveSetting();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 关闭设置
	 */
	public boolean closeSetting() {
		try {
			return remoterService.bc1CloseSetting();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 支持的一维条码类型
	 */
	public static final int CODETYPE_CODE128 = 0;
	/**
	 * Values are not contiguous: 8–15, 24–31, 35 and 40–47 are unassigned.
	 */
	public static final int CODETYPE_EAN128 = 1;
	public static final int CODETYPE_AIM128 = 2;
	public static final int CODETYPE_ISBT128 = 3;
	public static final int CODETYPE_EAN8 = 4;
	public static final int CODETYPE_EAN13 = 5;
	public static final int CODETYPE_ISSN = 6;
	public static final int CODETYPE_ISBN = 7;
	public static final int CODETYPE_UPC_E = 16;
	public static final int CODETYPE_UPC_A = 17;
	public static final int CODETYPE_INTERLEAVED2OF5 = 18;
	public static final int CODETYPE_ITF6 = 19;
	public static final int CODETYPE_ITF14 = 20;
	public static final int CODETYPE_DEUTSCHE14 = 21;
	public static final int CODETYPE_DEUTSCHE12 = 22;
	public static final int CODETYPE_COOP25 = 23;
	public static final int CODETYPE_MATRIX25 = 32;
	public static final int CODETYPE_INDUSTRIAL25 = 33;
	public static final int CODETYPE_STANDARD25 = 34;
	public static final int CODETYPE_CODE39 = 36;
	public static final int CODETYPE_CODABAR = 37;
	public static final int CODETYPE_CODE93 = 38;
	public static final int CODETYPE_CODE11 = 39;
	public static final int CODETYPE_PLESSEY = 48;
	public static final int CODETYPE_MSI_PLESSEY = 49;
	public static final int CODETYPE_GS1DATABAR = 50;
	

	/**
	 * Values for the param argument of setBarcodeParams.
	 */
	public static final int PARAMS_DEFAULT = 0;
	public static final int PARAMS_UNALOOWED = 1;
	public static final int PARAMS_ALLOWED = 2;

	/**
	 * Null until setBarcodeListener is called; setting it back to null stops delivery.
	 */
	private BarcodeListener mBarcodeListener;

	public BarcodeListener getBarcodeListener() {
		return mBarcodeListener;
	}

	public void setBarcodeListener(BarcodeListener barcodeListener) {
		this.mBarcodeListener = barcodeListener;
	}
	
	public interface BarcodeListener {
		/**
		 * Called synchronously inside onRcvData, on the thread that delivers the data.
		 */
		void onScaned(String data);
	}
}
