package com.cyletra.eid.sdk.idspapi.entity;

import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.cyletra.eid.sdk.idspapi.impl.EidReaderBase;

/**
 * Reads the number of the card's payment application through the shared EidApi.
 */
public final class GetCardBankNO extends EidReaderBase {

	public static long execute(UaiInfo.StringResult cardNo) {
		return api.getStringInfo(cardNo);
	}
}
