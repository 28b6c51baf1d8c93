package com.veltefen.sdk;

/**
 * 用于定义 eID 卡技术提供者
 */
public interface EidCard {

	/**
	 * 获取卡片是否是 eID 卡。
	 * @return 卡片为 eID 卡则返回 true， 否则返回 false。
	 * @see EidCard#isFinancialICCard()
	 */
	public boolean isEidCard() throws EidCardException;
	
	/**
	 * 获取卡片是否是 financial IC card，即金融 IC 卡。
	 * @return 卡片是 financial IC card 则返回 true, 否则 false。
	 * @see EidCard#isEidCard()
	 */
	public boolean isFinancialICCard() throws EidCardException;
	
	/**
	 * 获取 eID 卡是否已激活。
	 * @return eID 卡已激活则返回 true, 否则返回 false。
	 */
	public boolean isActivated() throws EidCardException;
	
	/**
	 * 验证 eID 卡 PIN 是否是指定的 PIN，正确则不发生任何事情。否则抛出异常。<br>
	 * @param strPIN 指定 PIN
	 */
	public void verifyPIN(String strPIN) throws EidCardException;

	/**
	 * 获取 eID 载体卡的卡号。<br>
	 * @return 卡号
	 */
	public String getCarrierNumber() throws EidCardException;
	
	/**
	 * 获取 eID 载体 id，即 carrierId
	 * @return carrierId，Base64 编码。
	 */
	public String getCarrierId() throws EidCardException;
	
	/**
	 * 获取 eID 卡证书唯一 id，即 eidCertId。<br>
	 * @return eIDCertId 唯一包含如下字段：<br>
	 * "eid_issuer"，eID 卡中证书字段“颁发者”<br>
	 * "eid_sn"，eID 卡中证书字段“序列号”<br>
	 * "eid_issuer_sn"，eID 卡中证书字段“颁发者序列号”<br>
	 */
	public String getEidCertId() throws EidCardException;
	
	/**
	 * 计算 MAC。<br>
	 * MAC 无需验证 PIN。<br>
	 * @param message 待计算 MAC 的数据
	 * @param algId 计算 mac 时的算法标识
	 * @return mac
	 */
	public byte[] mac(byte[] message, int algId) throws EidCardException;
	
	/**
	 * 用于登录时提供签名。<br>
	 * sign 需验证 PIN。
	 * @param strPIN 验证 eID 卡 PIN
	 * @param message 拟签名数据
	 * @param algId 签名时的算法标识
	 * @return signature
	 */
	public byte[] sign(String strPIN, byte[] message, int algId) throws EidCardException;
}
