package com.cyletra.eid.sdk.idspapi.entity;

import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.cyletra.eid.sdk.idspapi.impl.EidReaderBase;

/**
 * Verifies the user PIN through the shared EidApi.
 */
public final class Login extends EidReaderBase {

	public static long execute(String pin, UaiInfo.PinResult pinResult) {
		return api.verifyPin(pin, pinResult);
	}
}
