package com.cyletra.eid.sdk.idspapi.entity;

import com.cyletra.eid.sdk.idspapi.impl.EidReaderBase;

/**
 * Reads the card's container names (8 rows of 40 bytes) through the shared EidApi.
 */
public final class GetContainerList extends EidReaderBase {

	public static long execute(byte[][] containers) {
		return api.readCertificates(containers);
	}
}
