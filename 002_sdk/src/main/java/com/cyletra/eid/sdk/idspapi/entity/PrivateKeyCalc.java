package com.cyletra.eid.sdk.idspapi.entity;

import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.idspapi.impl.EidReaderBase;

/**
 * Runs the private-key operation of one container through the shared EidApi.
 */
public final class PrivateKeyCalc extends EidReaderBase {

	public static long execute(byte[] container, boolean pad, Constants.TEID_KEY_TYPE keyType, byte[] input, byte[] output) {
		return api.sign(container, pad, keyType, input, output);
	}
}
