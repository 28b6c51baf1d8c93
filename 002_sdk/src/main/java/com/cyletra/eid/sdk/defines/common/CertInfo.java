/*
 * Stores certificate details as ten plain strings with getters and setters; no parsing or checks
 * happen here. The constructor calls reset, so every getter returns an empty string rather than
 * null until a setter runs.
 */
package com.cyletra.eid.sdk.defines.common;

/**
 * <b>类描述:</b><br>
 *
 * 证书信息类
 */
public class CertInfo {

	private String subject;

	private String issuer;

	private String issuerSN;

	private String sn;

	private String version;

	private String beginDate;

	private String endDate;

	private String sigAlgName;

	private String sigAlgOID;

	private String sigAlgParams;

	public CertInfo() {
		super();
		this.reset();
	}

	/**
	 * 重置所有信息
	 */
	public void reset() {
		// Sets all ten fields back to "", so one object can be reused for another certificate.
		this.issuer = "";
		this.issuerSN = "";
		this.subject = "";
		this.sn = "";
		this.version = "";
		this.beginDate = "";
		this.endDate = "";
		this.sigAlgName = "";
		this.sigAlgOID = "";
		this.sigAlgParams = "";
	}


  public String getSubject() {
    return this.subject;
  }

  /**
   * Setters store the value as given, null included, so a getter can return null after a set even
   * though reset never leaves a null.
   */
  public void setSubject(final String subject) {
    this.subject = subject;
  }

  public String getIssuer() {
    return this.issuer;
  }

  public void setIssuer(String issuer) {
    this.issuer = issuer;
  }

  public String getIssuerSN() {
    return this.issuerSN;
  }

  public void setIssuerSN(String issuerSN) {
    this.issuerSN = issuerSN;
  }

  public String getSN() {
    return this.sn;
  }

  public void setSN(final String sn) {
    this.sn = sn;
  }

  public String getVersion() {
    return this.version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

	/**
	 * Dates are kept as strings in whatever form the caller supplies; no date type or format is
	 * enforced.
	 */
	public String getBeginDate() {
		return this.beginDate;
	}

	public void setBeginDate(final String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return this.endDate;
	}

	public void setEndDate(final String endDate) {
		this.endDate = endDate;
	}

	public String getSigAlgName() {
		return this.sigAlgName;
	}

	public void setSigAlgName(final String sigAlgName) {
		this.sigAlgName = sigAlgName;
	}

	public String getSigAlgOID() {
		return this.sigAlgOID;
	}

	public void setSigAlgOID(final String sigAlgOID) {
		this.sigAlgOID = sigAlgOID;
	}

	public String getSigAlgParams() {
		return this.sigAlgParams;
	}

	public void setSigAlgParams(final String sigAlgParams) {
		this.sigAlgParams = sigAlgParams;
	}
}
