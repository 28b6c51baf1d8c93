/*
 * Pairs each digest algorithm with a single-bit int index and a separate two-character code. The
 * code is not the hex of the index: SHA1 is 0x02 but "10", and MD5 is 0x08 but "01".
 */
package com.cyletra.eid.sdk.defines.common.alg;

/**
 * 摘要算法
 *
 */
public enum HashAlg {
	TEID_ALG_AUTO(0x00,"00"),   ///< 自动选择算法
    TEID_ALG_SM3(0x01,"12"),    ///< SM3
    TEID_ALG_SHA1(0x02,"10"),	///< SHA1
    TEID_ALG_SHA256(0x04,"11"),	///< SHA256
    TEID_ALG_MD5(0x08,"01");   ///< MD5
	
	private int index;
	private String value;
	
    HashAlg(int index, String value) {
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
