/*
 * Pairs each asymmetric algorithm with an int index and a two-character code that is the hex of
 * that index. Each named algorithm's index is a single bit, from 0x01 to 0x08.
 */
package com.cyletra.eid.sdk.defines.common.alg;

/**
 * 非对称算法
 *
 */
public enum AsymmetricAlg {
	TEID_ALG_AUTO(0x00,"00"), /// < 自动选择算法
	TEID_ALG_RSA1024(0x01,"01"), /// < RSA1024
	TEID_ALG_RSA1280(0x02,"02"), /// < RSA1280
	TEID_ALG_RSA2048(0x04,"04"), /// < RSA2048
	TEID_ALG_SM2(0x08,"08");	 /// < SM2
	
	private int index;
	private String value;
	
    AsymmetricAlg(int index, String value) {
    	setIndex(index);
    	setValue(value);
    }

	public final int getIndex() {
		return index;
	}

	/**
	 * Setters are public and each enum constant is a single shared instance, so a change here is
	 * seen by every user of that constant.
	 */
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
