package com.cyletra.eid.sdk.idspapi.entity;

import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.idspapi.impl.EidReaderBase;

/**
 * Hashes data on the card through the shared EidApi.
 */
public final class Hash extends EidReaderBase {

	public static long execute(Constants.TEID_HASH_ALG hashAlg, byte[] data, ByteResult digest) {
		return api.hashData(hashAlg, data, digest);
	}
}
