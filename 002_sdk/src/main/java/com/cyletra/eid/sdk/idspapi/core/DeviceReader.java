package com.cyletra.eid.sdk.idspapi.core;

import com.cyletra.eid.sdk.defines.base.BoolResult;
import com.cyletra.eid.sdk.defines.base.ByteResult;
import com.cyletra.eid.sdk.defines.base.StringResult;
import com.cyletra.eid.sdk.defines.common.AbilityInfo;
import com.cyletra.eid.sdk.defines.common.CertInfo;
import com.cyletra.eid.sdk.defines.common.FinancialCardInfo;
import com.cyletra.eid.sdk.defines.common.HashDataFrom;
import com.cyletra.eid.sdk.defines.common.HashResult;
import com.cyletra.eid.sdk.defines.common.RandomLen;
import com.cyletra.eid.sdk.defines.common.SignAlgInfo;
import com.cyletra.eid.sdk.defines.common.SignResult;
import com.cyletra.eid.sdk.defines.common.alg.HashAlg;
import com.cyletra.eid.sdk.defines.common.alg.SignAlg;
import com.cyletra.eid.sdk.defines.common.pin.PinLenRange;
import com.cyletra.eid.sdk.defines.common.pin.PinResult;
import com.cyletra.eid.sdk.reader.CardReader;

/**
 * 
 *	eID卡读卡设备操作接口
 *
 */
public class DeviceReader {

	/**
	 * Every public method forwards to this one session and returns its long status code unchanged,
	 * with 0 meaning success. Failures can also arrive as an exception.
	 */
	private CardSignSession session = null;
	private CardReader cardReader = null;
	
	/**
	 * The reader is only handed to the session later, in openDevice.
	 */
	public DeviceReader(CardReader cardReader){
		session = new CardSignSession();
		this.cardReader = cardReader;
	}
	
	/**
	 * IDSPAPI 版本号
	 * 
	 * @return 版本号
	 */
	public static String getVersion() {
		// Fixed string that does not depend on the reader or the card.
		return "3.0.11.10-beta-Nov19-2015";
	}

	/**
	 * 初始化设备提供的连接操作.
	 * 
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long openDevice() throws Exception{
		// A nonzero code from selectReader is returned as is, and openCard is then not called.
		long res = session.selectReader(this.cardReader);
		if(0 != res){
			return res;
		}
		return session.openCard();
	}

	/**
	 * 关闭设备提供的连接。成功返回后句柄无效，不可再用指令与设备建立交互.
	 * 
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long closeDevice() throws Exception{
		
		// closeSession runs only when closeCard returns 0. Otherwise that status code is returned.
		long res = this.session.closeCard();
		if(0 != res){
			return res;
		}
		
		return session.closeSession();
	}

	/**
	 * 设备重置
	 * 
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long reset() throws Exception{
		return session.resetCard();
	}

	/**
	 * 锁定eID卡
	 * 
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long lock() throws Exception{
		return session.lockCard();
	}

	/**
	 * 解锁eID卡
	 * 
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long unlock() throws Exception{
		return session.unlockCard();
	}

	/**
	 * PIN 码的约束配置。
	 * 
	 * @param range 可接受的PIN码的最小长度和最大长度.
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long getPinRange(PinLenRange range) throws Exception{
		return session.getPinLenRange(range);
	}

	/**
	 * 根据输入的PIN码变更智能身份证卡的PIN码。
	 * 
	 * @param oldPin 原PIN 码
	 * @param newPin 新PIN 码
	 * @param pinResult 返回结果PIN码剩余可重试次数
	 * @return 0:成功其他错误码请参考错误码定义文档.
	 */
	public long changePin(String oldPin, String newPin, PinResult pinResult) throws Exception{
		return session.changePin(oldPin, newPin, pinResult);
	}

	/**
	 * 根据用户输入的PIN 码进行验证。
	 * 
	 * @param input 用户输入的PIN 码
	 * @param pinResult 返回结果 PIN码剩余的可重试次数
	 * @return 0:成功其他错误码请参考错误码定义文档.
	 */
	public long login(String input, PinResult pinResult) throws Exception{
		return session.verifyPin(input, pinResult);
	}

	/**
	 * 退出已登录的用户状态
	 * 
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long logout() throws Exception{
		return session.logout();
	}

	/**
	 * 判断是否是e证通卡.
	 * 
	 * @param isEIDCard 检测结果：true是e证通卡，false不是e证通卡
	 * @return 0:成功其他错误码请参考错误码定义文档.
	 */
	public long iseIDCard(BoolResult isEIDCard) throws Exception{
		// The check result is in isEIDCard. A 0 return alone does not mean the card is an eID
		// card.
		return session.isEidCard(isEIDCard);
	}

	/**
	 * 读取银行卡号
	 * 
	 * @param strCardBankNO 存储银行卡号
	 */
	public long getCardBankNO(StringResult strCardBankNO) throws Exception{
		return session.getCardNumber(strCardBankNO);	
	}
	
	/**
	 * 读取财适卡属性信息
	 * 
	 * @param financialCardInfo 财适卡信息结构体
	 * @return 0:成功其他错误码请参考错误码定义文档.
	 */
	public long getFinancialCardInfo(FinancialCardInfo financialCardInfo) throws Exception{
		return session.readFinancialCard(financialCardInfo);
	}
	
	/**
	 * 获取读卡器、卡片支持能力列表.
	 * 
	 * @param abilityInfo 能力结构体
	 * @return 0:成功其他错误码请参考错误码定义文档.
	 */
	public long getAbilityInfo(AbilityInfo abilityInfo) throws Exception{
		return session.getAbility(abilityInfo);
	}
	
	/**
	 * 获取随机数.
	 * 
	 * @param randomLen 请求返回随机数的长度
	 * @param randomBuffer 随机数缓存
	 * @return 0:成功其他错误码请参考错误码定义文档.
	 */
	public long getRandom(RandomLen randomLen, ByteResult randomBuffer) throws Exception{
		return session.getRandom(randomLen, randomBuffer);
	}

	/**
	 * 读取证书.
	 * 
	 * @param certBuffer 存储证书
	 * @return 0:成功其他错误码请参考错误码定义文档.
	 */
	public long getCert(ByteResult certBuffer) throws Exception{
		// This raw-buffer overload is backed by readCertificate. The CertInfo overload below uses
		// getCertInfo.
		return session.readCertificate(certBuffer);
	}

	/**
	 * 读取公钥证书.
	 * 
	 * @param certInfo 证书信息
	 * @return 0:成功其他错误码请参考错误码定义文档.
	 */
	public long getCert(CertInfo certInfo) throws Exception{
		return session.getCertInfo(certInfo);
	}

	/**
	 * 读取证件数据中的签名摘要算法信息.
	 * 
	 * @param algInfo 签名算法信息
	 * @return 0:成功其他错误码请参考错误码定义文档
	 */
	public long getSignAlg(SignAlgInfo algInfo) throws Exception{
		return session.getSignAlgInfo(algInfo);
	}

	/**
	 * 摘要初始化设备
	 * 
	 * @param hashAlg 摘要计算的算法
	 * @param hashDataFrom 待计算数据来源
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long hashInit(HashAlg hashAlg, HashDataFrom hashDataFrom)
			throws Exception {
		// hashInit, hashUpdate and hashFinal all work on the same session field, so two hash
		// sequences interleaved on one DeviceReader share that session.
		return session.initHash(hashAlg, hashDataFrom);
	}

	/**
	 * 摘要计算数据的更新
	 * 
	 * @param hashData
	 *            待摘要计算的数据记录
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long hashUpdate(byte[] hashData) throws Exception {
		return session.updateHash(hashData);
	}

	/**
	 * 摘要最后的数据更新操作和摘要值获取
	 * 
	 * @param finalParam
	 *            最后数据更新和摘要值返回
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long hashFinal(HashResult finalParam) throws Exception {
		return session.finishHash(finalParam);
	}

	/**
	 * 签名初始化设备
	 * 
	 * @param signAlg
	 *            签名摘要计算的算法
	 * @param hashDataFrom
	 *            参与签名摘要计算的待计算数据来源
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long signInit(SignAlg signAlg, HashDataFrom hashDataFrom)
			throws Exception {
		// The sign steps go through the same session object as the hash and verify steps.
		return session.initSign(signAlg, hashDataFrom);
	}

	/**
	 * 签名数据的更新
	 * 
	 * @param inputData
	 *            用户数据
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long signUpdate(byte[] inputData) throws Exception {
		return session.updateSign(inputData);
	}

	/**
	 * 签名值获取
	 * 
	 * @param finalParam
	 *            最后数据更新和签名摘要值返回
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long signFinal(SignResult finalParam) throws Exception {
		return session.finishSign(finalParam);
	}

	/**
	 * 设置原文和签名值信息
	 * 
	 * @param signVerifyData
	 *            原文和签名值信息
	 * @param hashDataFrom
	 *            待计算数据来源
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long verifyInit(SignResult signVerifyData, HashDataFrom hashDataFrom)
			throws Exception {
		// Takes the same SignResult type that signFinal fills.
		return session.initVerify(signVerifyData, hashDataFrom);
	}

	/**
	 * 更新待验证签名的用户数据
	 * 
	 * @param inputData
	 *            用户数据
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long verifyUpdate(byte[] inputData) throws Exception {
		return session.updateVerify(inputData);
	}

	/**
	 * 更新输入数据和签名验证获取
	 * 
	 * @param isPass
	 *            签名验证的结果 true为验证成功 false为验证失败
	 * @return 0: 成功 其他错误码请参考错误码定义文档.
	 */
	public long verifyFinal(BoolResult isPass) throws Exception {
		// A 0 return only means the call completed. The verification outcome is in isPass.
		return session.finishVerify(isPass);
	}
}
