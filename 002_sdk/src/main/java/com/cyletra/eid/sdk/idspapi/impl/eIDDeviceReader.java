package com.cyletra.eid.sdk.idspapi.impl;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.FinancialCardInfo;
import com.cyletra.eid.sdk.idspapi.core.DeviceReader;

/**
 * Device lifecycle calls on one CardReader, each returning the underlying status code with 0 as
 * success.
 */
public class eIDDeviceReader extends EidReaderBase {
	
	private CardReader reader;
	
	public eIDDeviceReader(CardReader reader) {
		this.reader = reader;
	}

	public static String getVersion() {
		return DeviceReader.getVersion();
	}
	
	/**
	 * @Brief 打开卡设备
	 */
	public long open() {
		// Activation runs only after a successful open. An open failure is returned as is.
		long dwRet = api.open(reader);
		if (dwRet != 0) {
			return dwRet;
		}
		return api.activate();
	}
	
	/**
	 * @Brief 关闭已打开的设备
	 */
	public long close() {
		// Teardown is the reverse of open. If deactivate fails, close still runs and the
		// deactivate failure is returned.
		long dwRet = api.deactivate();
		if (dwRet != 0) {
			api.close();
			return dwRet;
		}
		return api.close();
	}
	
	/**
	 * @Brief 查询当前设备的状态 
	 */
	public long getState(Object pHandle) {
		return api.getState(pHandle);
	}
	
	/**
	 * <p> 复位eID设备
	 */
	public long reset() {
		return api.reset();
	}
	
	/**
	 * <p> 独占锁定
	 */
	public long lock() {
		return api.lock();
	}
	
	/**
	 * <p> 解除独占锁定
	 */
	public long unLock() {
		return api.unlock();
	}
		
	/**
	 * 是否是eID卡
	 * @param is
	 */
	public long iseIDCard(BoolResult is) {
		return api.isEidCard(is);
	}
	
	/**
	 * 获取金融卡信息
	 * @param fi
	 */
	public long getFinancialCardInfo(FinancialCardInfo fi) {
		return api.getFinancialCardInfo(fi);
	}
}
