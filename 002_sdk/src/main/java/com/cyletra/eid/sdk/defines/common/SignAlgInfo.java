package com.cyletra.eid.sdk.defines.common;

import com.cyletra.eid.sdk.defines.common.alg.SignAlg;

/**
 * The signature algorithm the card supports.
 */
public class SignAlgInfo {
	public SignAlg alg;
}
