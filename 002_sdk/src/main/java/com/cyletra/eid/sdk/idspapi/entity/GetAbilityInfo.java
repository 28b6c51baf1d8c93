package com.cyletra.eid.sdk.idspapi.entity;

import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.cyletra.eid.sdk.idspapi.impl.EidReaderBase;

/**
 * Reads the card's ability information through the shared EidApi.
 */
public final class GetAbilityInfo extends EidReaderBase {

	public static long execute(UaiInfo.ABILITY_INFO abilityInfo) {
		return api.getAbilityInfo(abilityInfo);
	}
}
