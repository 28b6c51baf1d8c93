/*
 * Adapts an NFC IsoDep tag to the EidCard interface by wrapping it in an NFCReader, opening a
 * device reader over it, and answering each query through the card library's static command
 * classes. newInstance must succeed before isEidCard or isFinancialICCard run, because both call
 * deviceReader. One shared static instance is returned and reopened on each newInstance call, and
 * the status of the last library call stays in the public field ret. Non-zero statuses become
 * EidCardException codes from ErrorCodes, and certificate lookups search the card's container list
 * for a fixed RSA 1024 container name before an SM2 one.
 */
package com.veltefen.sdk.impl;

import android.nfc.tech.IsoDep;
import android.util.Base64;

import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.ErrorCodes;
import com.veltefen.sdk.NFCReader;
import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.CertInfo;
import com.cyletra.eid.sdk.data.ErrorCode;
import com.cyletra.eid.sdk.data.FinancialCardInfo;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.cyletra.eid.sdk.idspapi.entity.GetAbilityInfo;
import com.cyletra.eid.sdk.idspapi.entity.GetCardBankNO;
import com.cyletra.eid.sdk.idspapi.entity.GetCertInfo;
import com.cyletra.eid.sdk.idspapi.entity.GetContainerList;
import com.cyletra.eid.sdk.idspapi.entity.Hash;
import com.cyletra.eid.sdk.idspapi.entity.Login;
import com.cyletra.eid.sdk.idspapi.entity.PrivateKeyCalc;
import com.cyletra.eid.sdk.idspapi.impl.eIDDeviceReader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EidCardImplForNfc implements EidCard {

	
	private eIDDeviceReader deviceReader;
	/**
	 * Status of the most recent library call; 0 means success, and every card method overwrites
	 * it.
	 */
	public long ret = -1;//接口返回值
	/**
	 * Filled by GetContainerList in sign: up to eight container names of at most 40 bytes each.
	 */
	public  byte[][] storeList = new byte[8][40]; //容器名列表
	/**
	 * Every newInstance call returns this same object, so callers share its fields and its open
	 * reader.
	 */
	private static EidCardImplForNfc eid = new EidCardImplForNfc();
	
	/**
	 * If the reader does not open, the caller gets ERR_CARD_CALL with an empty detail.
	 */
	public static EidCard newInstance(IsoDep isodep) throws EidCardException{
		NFCReader nfcReader = new NFCReader(isodep);
		if(!eid.openDevice(nfcReader)){
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
        return eid;
    }
	
	/**
	 * Any earlier reader is closed first, so a newly presented tag replaces the old session; the
	 * result is true only when open() returns 0.
	 */
	private boolean openDevice(CardReader cardreader){
		long ret=-1;
		if(deviceReader != null){
			closeDevice();
		}
		deviceReader = new eIDDeviceReader(cardreader);
		
		ret = deviceReader.open();
		if (0 == ret) {
			return true;		
		}else{
			return false;
		}
	}
	
	/**
	 * Requires deviceReader to be non-null, which openDevice checks before calling.
	 */
	private boolean closeDevice(){
		long ret=-1;
		
		ret = deviceReader.close();
		if (0 == ret) {
			return true;		
		}else{
			return false;
		}
	}
	
	/**
	 * A non-zero status maps to ERR_CARD_CALL for the two short-contact and busy codes, and to the
	 * library's own description otherwise. One code is not treated as an error: the method answers
	 * false instead of throwing. For example, status 3759341602L throws ERR_CARD_CALL with the
	 * "device busy, try later" text.
	 */
	@Override
	public boolean isEidCard() throws EidCardException {
		BoolResult br = new BoolResult();
		try{
			ret = deviceReader.iseIDCard(br);
		}catch(Throwable ex){
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "未知错误");
		}
		if(0 != ret){
			String errorDetail = "";
			// 900 equals ErrorCodes.ERR_UNKNOW and stays the code for any status not matched
			// below.
			int errorCode = 900;
	        if(3759341569L == ret)
	        {
	        	errorCode = ErrorCodes.ERR_CARD_CALL;
	        	errorDetail = "未读取到数据，贴卡保持时间太短";
	        }
	        else if(3759341602L == ret){
	            errorCode = ErrorCodes.ERR_CARD_CALL;
	            errorDetail = "设备繁忙，请稍候再试";
	        }
	        else if(3759172226L == ret){
	        	return false;
	        }
	        else{
	        	errorDetail = ErrorCode.getErrorDescription(ret);
	        }
			throw new EidCardException(errorCode, errorDetail);
		}else{
			return br.data;
		}
	}

	/**
	 * Uses the same status mapping as isEidCard but with no false-return case, so every non-zero
	 * status throws; on success the answer comes from cardType.isOK().
	 */
	@Override
	public boolean isFinancialICCard() throws EidCardException {
		FinancialCardInfo cardType = new FinancialCardInfo();
		try{
			ret = deviceReader.getFinancialCardInfo(cardType);
		}catch(Throwable ex){
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "未知错误");
		}
		if(0 != ret){
			String errorDetail = "";
			int errorCode = 900;
	        if(3759341569L == ret)
	        {
	        	errorCode = ErrorCodes.ERR_CARD_CALL;
	        	errorDetail = "未读取到数据，贴卡保持时间太短";
	        }
	        else if(3759341602L == ret){
	            errorCode = ErrorCodes.ERR_CARD_CALL;
	            errorDetail = "设备繁忙，请稍候再试";
	        }
	        else{
	        	errorDetail = ErrorCode.getErrorDescription(ret);
	        }
			throw new EidCardException(errorCode, errorDetail);
		}else{
			return cardType.isOK();
		}
		
	}

	/**
	 * Activation is inferred from getCertInfo: true when a signing certificate can be read from
	 * the RSA 1024 or SM2 container. Errors while listing containers still throw rather than
	 * returning false.
	 */
	@Override
	public boolean isActivated() throws EidCardException {
		CertInfo certInfo = getCertInfo();
		if(certInfo == null)
			return false;
		return true;
	}

	/**
	 * Every non-zero login status becomes ERR_PIN with an empty detail, so callers cannot tell a
	 * wrong PIN from other login failures.
	 */
	@Override
	public void verifyPIN(String PIN) throws EidCardException {
		UaiInfo.PinResult objPinInfo = new UaiInfo.PinResult();
		
		try{
			ret = Login.execute(PIN, objPinInfo);
		}catch(Throwable ex){
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "未知错误");
		}
    	if(0 != ret){
    		throw new EidCardException(ErrorCodes.ERR_PIN, "");
    	}
		
	}

	/**
	 * The status that makes isEidCard return false is reported here as ERR_CARD_NOT_NUB.
	 */
	@Override
	public String getCarrierNumber() throws EidCardException {
		UaiInfo.StringResult strRes = new UaiInfo.StringResult();
		try{
			ret = GetCardBankNO.execute(strRes);
		}catch(Throwable ex){
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "未知错误");
		}
        if(0 != ret)
        {
        	String errorDetail = "";
			int errorCode = 900;
	        if(3759341569L == ret)
	        {
	        	errorCode = ErrorCodes.ERR_CARD_CALL;
	        	errorDetail = "未读取到数据，贴卡保持时间太短";
	        }
	        else if(3759341602L == ret){
	            errorCode = ErrorCodes.ERR_CARD_CALL;
	            errorDetail = "设备繁忙，请稍候再试";
	        }
	        else if(3759172226L == ret){
	        	errorCode = ErrorCodes.ERR_CARD_NOT_NUB;
	        	errorDetail = "获取卡号失败";
	        }
	        else{
	        	errorDetail = ErrorCode.getErrorDescription(ret);
	        }
			throw new EidCardException(errorCode, errorDetail);
        }
		return strRes.strData;
	}

	/**
	 * Confirms the card is an eID card, reads its ability info, and Base64-encodes the idCarrier
	 * bytes.
	 */
	@Override
	public String getCarrierId() throws EidCardException {
		String strCarrierId="";
		try{
		boolean iseid = isEidCard();
		if(iseid==false){
			throw new EidCardException(ErrorCodes.ERR_CARD_NOT_EID, "非eID卡");
		}
		
		UaiInfo.ABILITY_INFO info = new UaiInfo.ABILITY_INFO();
    	
    	try{
    		ret = GetAbilityInfo.execute(info);
    	}catch(Throwable ex){
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "未知错误");
		}
    	if(0 != ret){
    		throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
    	}
    	strCarrierId = getBASE64(info.idCarrier);
		}catch(EidCardException ex){
			throw ex;
		}catch(Throwable ex){
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, ex.getMessage());
		}
    	
		return strCarrierId;
	}

	/**
	 * The text is assembled by hand as {"eid_issuer":"…","eid_sn":"…","eid_issuer_sn":"…"}, with
	 * each certificate field inserted exactly as CertInfo returns it.
	 */
	@Override
	public String getEidCertId() throws EidCardException {
		CertInfo certInfo = getCertInfo();
		if(certInfo == null){
			throw new EidCardException(ErrorCodes.ERR_CARD_UNACTIVATED, "eID 卡未激活");
		}
		
		StringBuffer eid_cert_id = new StringBuffer();
		eid_cert_id.append('{');
		eid_cert_id.append("\"eid_issuer\":"+"\""+certInfo.geteIDIssuer()+"\""+",");
		eid_cert_id.append("\"eid_sn\":"+"\""+certInfo.geteIDSn()+"\""+",");
		eid_cert_id.append("\"eid_issuer_sn\":"+"\""+certInfo.geteIDIssuerSn()+"\"");
		eid_cert_id.append('}');
		
		return eid_cert_id.toString();
	}

	/**
	 * Only algId 10 is accepted. The card computes a SHA-1 hash of message through the Hash
	 * command, with no PIN, and any non-zero status becomes ERR_CARD_CALL.
	 */
	@Override
	public byte[] mac(byte[] message, int algId) throws EidCardException {
		if(algId!=10){
			throw new EidCardException(ErrorCodes.ERR_ALG_UNSUPPORTED, "");
		}
		
		ByteResult resultInfo=new ByteResult();
		try{
		ret = Hash.execute(Constants.TEID_HASH_ALG.TEID_ALG_SHA1, message, resultInfo);
		}catch(Throwable ex){
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "未知错误");
		}
		if(0 != ret){
    		throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
    	}
		
		return resultInfo.arrData;
	}

	/**
	 * Algorithm ids 20 and 21 follow the same path. The message is hashed, wrapped as a
	 * DigestInfo, and signed with the RSA 1024 container's key after the containers are listed and
	 * the PIN login succeeds.
	 */
	@Override
	public byte[] sign(String strPIN, byte[] message, int algId)
			throws EidCardException {
		if(algId!=20&&algId!=21){
			throw new EidCardException(ErrorCodes.ERR_ALG_UNSUPPORTED, "");
		}
		
		byte[] data_to_sign_sha1  = null;
		// SHA-1 DigestInfo 前缀
		final byte[] SHA1_OID =
				 {
				     0x30,0x21,0x30,0x09,0x06,0x05,0x2B,0x0E,0x03,0x02,0x1A,0x05,0x00,0x04,0x14
				 };

		
		data_to_sign_sha1 = SHA1(message);
		
		// 15 prefix bytes plus a 20-byte SHA-1 digest gives a 35-byte DigestInfo.
		byte[] newData = new byte[SHA1_OID.length+data_to_sign_sha1.length];
		System.arraycopy(SHA1_OID, 0, newData, 0, SHA1_OID.length);
		System.arraycopy(data_to_sign_sha1, 0, newData, SHA1_OID.length, data_to_sign_sha1.length);
		//获取容器列表
		try{
			// The container list is needed to locate the RSA 1024 container passed to
			// PrivateKeyCalc.
			ret = GetContainerList.execute(storeList);
		}catch(Throwable ex){
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "未知错误");
		}
        if(0 != ret){
            throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        
        //登录
    	ret = -1;
    	try{
    		// Login must succeed before the private-key operation, since the interface requires a
    		// PIN for sign.
    		ret = Login.execute(strPIN, objPinResult);
    	}catch(Throwable ex){
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "未知错误");
		}
    	if(0 != ret)
    	{
    		throw new EidCardException(ErrorCodes.ERR_PIN, "");
    	}
       
        ret = -1;
        	try{
		    	//获取私钥计算
				ret = PrivateKeyCalc.execute(getRsa1024Store(storeList), true, Constants.TEID_KEY_TYPE.TEID_SIGN, newData, outData_Rsa1024);
        	}catch(Throwable ex){
    			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "未知错误");
    		}
        if(0 != ret){
        	throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        
        // outData_Rsa1024 is a field reused by every call, so returning a copy keeps a later
        // signature from overwriting one already handed out.
        return outData_Rsa1024.clone();
        
        

	}

	
	/**
	 * 128 bytes is 1024 bits, the size of an RSA 1024 signature block.
	 */
	private static final int RSA1024_ENCRYPTTEXT_LENGTH = 128;
	private byte[] outData_Rsa1024 = new byte[RSA1024_ENCRYPTTEXT_LENGTH] ;
	private UaiInfo.PinResult objPinResult = new UaiInfo.PinResult();
	
	//容器名
	public static final String STORE_RSA1024 = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}";
	/**
	 * getRsa1024Store and getSm2Store compare these names with the trimmed container list entries.
	 */
	public static final String STORE_SM2 = "{A677D82B-35F5-4094-BC41-883EC0F67D79}";
	
	//获取证书信息
	public CertInfo getCertInfo() throws EidCardException
	{
		
		// A local list is used, so reading certificates does not touch the storeList field that
		// sign fills.
		byte[][] storeList = new byte[8][40]; //容器名列表
		
		try{
			ret = GetContainerList.execute(storeList);
		}catch(Throwable ex){
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "未知错误");
		}	
			
			if(0 != ret)
			{
				String errorDetail = "";
				int errorCode = 900;
		        if(3759341569L == ret)
		        {
		        	errorCode = ErrorCodes.ERR_CARD_CALL;
		        	errorDetail = "未读取到数据，贴卡保持时间太短";
		        }
		        else if(3759341602L == ret){
		            errorCode = ErrorCodes.ERR_CARD_CALL;
		            errorDetail = "设备繁忙，请稍候再试";
		        }
		        else{
		        	errorDetail = ErrorCode.getErrorDescription(ret);
		        }
				
				throw new EidCardException(errorCode, errorDetail);
			}
		
			//先尝试获取RSA 1024证书
			byte[] store = getRsa1024Store(storeList);
			// The RSA container wins when present, and SM2 is only tried when no RSA container is
			// listed. A failed read returns null, which isActivated reports as not activated and
			// getEidCertId as ERR_CARD_UNACTIVATED.
			if(store != null)
			{
				CertInfo certInfo = new CertInfo();
				
				try{
					ret = GetCertInfo.execute(store, Constants.TEID_KEY_TYPE.TEID_SIGN, certInfo);
				}catch(Throwable ex){
					throw new EidCardException(ErrorCodes.ERR_UNKNOW, "未知错误");
				}	
				if(0 != ret)
					return null;
				return certInfo;
			}
			
			//尝试获取SM2证书
			store = getSm2Store(storeList);
			if(store != null)
			{
				CertInfo certInfo = new CertInfo();
				
				ret = -1;
				try{
					ret = GetCertInfo.execute(store, Constants.TEID_KEY_TYPE.TEID_SIGN, certInfo);
				}catch(Throwable ex){
					throw new EidCardException(ErrorCodes.ERR_UNKNOW, "未知错误");
				}	
				if(0 != ret)
					return null;
				return certInfo;
			}
			else
			{
				return null;
			}
	}
	
	/**
	 * Returns the 20-byte SHA-1 digest of input, or null if the platform has no SHA-1 provider.
	 */
	public static byte[] SHA1(byte[] input) {
        MessageDigest d = null;  
        try {  
            d = MessageDigest.getInstance("SHA-1");  
            d.update(input);  
               
            return d.digest();  
        } catch (NoSuchAlgorithmException e) {  
            return null;
        }
    }
	
	/**
	 * Each slot is decoded with the default charset and trimmed; trim also strips NUL padding. For
	 * example, the 38-character name followed by two zero bytes in a 40-byte slot still matches.
	 * The untrimmed slot is returned as the library expects it.
	 */
	protected static byte[] getRsa1024Store(byte[][] storeList)
	{
		if(storeList == null)
			return null;

		for(int i = 0; i < storeList.length; i++)
		{
			byte[] store = storeList[i];
			String storeStr = new String(store);
			
			if(STORE_RSA1024.equals(storeStr.trim()))
			{
				return store;
			}

		}
		return null;
	}
	
	/**
	 * Same scan as getRsa1024Store, matching STORE_SM2; null input or no match gives null.
	 */
	protected static byte[] getSm2Store(byte[][] storeList)
	{
		if(storeList == null)
			return null;

		for(int i = 0; i < storeList.length; i++)
		{
			byte[] store = storeList[i];
			String storeStr = new String(store);
			
			if(STORE_SM2.equals(storeStr.trim()))
			{
				return store;
			}

		}
		return null;
	}
	
	
	/**
	 * NO_WRAP keeps the Base64 output on one line; a null array yields null.
	 */
	public String getBASE64(byte[] s) {
		if (s == null)
			return null;

		return Base64.encodeToString(s, Base64.NO_WRAP);
	}
}
