/*
 * Holds the same ability fields as UaiInfo.ABILITY_INFO, but its arrays can be replaced, and reset
 * brings them back to their fixed sizes.
 */
package com.cyletra.eid.sdk.defines.common;

import java.util.Arrays;

/**
 * 能力信息类
 */

public class AbilityInfo {

	public int symmetricItems;
	public int asymmetricItems;
	public int hashItems;

	public byte[] issuerOrg = null;
	public byte[] idCarrier = null;

	public short shDllVer;
	public short shCosVer;
	public short shChipVer;
	public short shJavaVer;

	public short shOfflineFlag;
	public short shFileSystemVer;
	public short shUserAsymAlgType;
	public short shState;

	public byte[] reserved = new byte[36];

	public AbilityInfo() {
		super();
		this.reset();
	}

	/**
	 * Arrays that are null or the wrong length are re-created, so after reset issuerOrg, idCarrier
	 * and reserved are 2, 8 and 36 bytes, all zero; issuerOrg and idCarrier start null and get
	 * their arrays from the constructor's call to reset.
	 */
	public void reset() {

		this.symmetricItems = 0;
		this.asymmetricItems = 0;
		this.hashItems = 0;

		if (this.issuerOrg == null || this.issuerOrg.length != 2)
			this.issuerOrg = new byte[2];
		Arrays.fill(this.issuerOrg, (byte) 0x00);

		if (this.idCarrier == null || this.idCarrier.length != 8)
			this.idCarrier = new byte[8];
		Arrays.fill(this.idCarrier, (byte) 0x00);

		this.shDllVer = 0;
		this.shCosVer = 0;
		this.shChipVer = 0;
		this.shJavaVer = 0;

		this.shOfflineFlag = 0;
		this.shFileSystemVer = 0;
		this.shUserAsymAlgType = 0;
		this.shState = 0;

		if (this.reserved == null || this.reserved.length != 36)
			this.reserved = new byte[36];
		Arrays.fill(this.reserved, (byte) 0x00);
	}

}
