package com.cyletra.eid.sdk.data;

/**
 * Certificate information under the eID names the old stack uses: issuer, issuer serial number,
 * certificate serial number and subject.
 */
public class CertInfo extends com.cyletra.eid.sdk.defines.common.CertInfo {

	public String geteIDIssuer() {
		return getIssuer();
	}

	public void seteIDIssuer(String issuer) {
		setIssuer(issuer);
	}

	public String geteIDIssuerSn() {
		return getIssuerSN();
	}

	public void seteIDIssuerSn(String issuerSn) {
		setIssuerSN(issuerSn);
	}

	public String geteIDSn() {
		return getSN();
	}

	public void seteIDSn(String sn) {
		setSN(sn);
	}

	public String geteIDSc() {
		return getSubject();
	}

	public void seteIDSc(String subject) {
		setSubject(subject);
	}
}
