package com.cyletra.eid.sdk.idspapi.entity;

import com.cyletra.eid.sdk.data.CertInfo;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.idspapi.impl.EidReaderBase;

/**
 * Reads and parses the certificate of one container through the shared EidApi.
 */
public final class GetCertInfo extends EidReaderBase {

	public static long execute(byte[] container, Constants.TEID_KEY_TYPE keyType, CertInfo certInfo) {
		return api.getCertInfo(container, keyType, certInfo);
	}
}
