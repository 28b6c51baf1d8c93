/*
 * Pairs each signature algorithm with an int index and a two-character code. The index alone does
 * not identify every constant.
 */
package com.cyletra.eid.sdk.defines.common.alg;

/**
 * 签名算法
 *
 */
public enum SignAlg {
	TEID_ALG_AUTO(0x00,"00"),							///< 自动选择算法
    TEID_ALG_SHA1_WITH_RSA(0x01,"20"),					///< 签名算法为SHA1WithRSA
    TEID_ALG_SM3_WITH_SM2(0x02,"21"),					///< 签名算法为SM3WithSM2
    /**
     * Shares index 0x00 with TEID_ALG_AUTO, so only the "FF" code tells the two apart.
     */
    TEID_ALG_UNSUPPORTED(0x00,"FF");					///< 签名算法为UNSUPPORTED
	
	private int index;
	private String value;
	
    SignAlg(int index, String value) {
    	setIndex(index);
    	setValue(value);
    }

	public final int getIndex() {
		return index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}
}
