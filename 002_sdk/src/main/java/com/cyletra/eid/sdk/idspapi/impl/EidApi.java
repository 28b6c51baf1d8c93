/*
 * Forwards card, PIN, key, hash, signature and symmetric-cipher operations to one NativeBridge,
 * returning its long status code unchanged; callers treat 0 as success. Most methods are one-line
 * delegations that add a trailing 0 argument. getSignAlgorithm is the only method with its own
 * logic: it queries the card's abilities, caches the asymmetric algorithm type and hash bitmask in
 * fields, and maps them to a signature algorithm. Those two fields are the only state the methods
 * share.
 */
package com.cyletra.eid.sdk.idspapi.impl;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.bridge.NativeBridge;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.CertInfo;
import com.cyletra.eid.sdk.data.FinancialCardInfo;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;

public class EidApi {
	private static final String TAG = EidApi.class.getName();
	// DER DigestInfo prefix for SHA-1
	private static final byte[] SHA1_DIGEST_INFO_PREFIX = new byte[] { 0x30, 0x21, 0x30, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20 };
	/**
	 * Every method talks to the card through this single bridge, created with the object and never
	 * replaced.
	 */
	private NativeBridge bridge = new NativeBridge();

	/**
	 * Holds 0xFF from construction until getSignAlgorithm gets a successful ability read. It keeps
	 * the last read value across calls, so the instance remembers the card it last queried.
	 */
	private short m_shUserAsymAlgType = 0xFF;
	/**
	 * Bitmask of supported hashes copied from the ability info. It is tested bit by bit in
	 * getSignAlgorithm and stays 0 until the first successful read.
	 */
	private int m_HashItems = 0;

	public EidApi() {
		m_shUserAsymAlgType = 0xFF;
	}

	public final long getState(Object DeviceState)
	{
		return bridge.getState();
	}
	
	public final long isEidCard(BoolResult is) {
		return bridge.isEidCard(is);
	}

	public final long getFinancialCardInfo(FinancialCardInfo info) {
		return bridge.getFinancialCardInfo(info , 0);
	}

	public final long open(CardReader reader) {
		return bridge.open(reader);
	}

	public final long close() {
		return bridge.close(0);
	}
	
	public final long reset() {
		return bridge.reset(0);
	}

	public final long lock() {
		return bridge.lock(0);
	}

	public final long unlock() {
		return bridge.unlock(0);
	}

	public final long activate() {
		return bridge.activate();
	}

	public final long deactivate() {
		return bridge.deactivate(0);
	}

	public final long getAbilityInfo(UaiInfo.ABILITY_INFO pAbilityInfo) {
		return bridge.getAbilityInfo(pAbilityInfo);
	}

	public final long getContainerInfo(byte[] conName, Constants.TEID_CONTAINER_INFO pConInfo) {
		return bridge.getContainerInfo(conName, pConInfo , 0);
	}

	public final long readKey(byte[] conName, Constants.TEID_KEY_TYPE keyType, ByteResult pKey){
		return bridge.readKey(conName, keyType, pKey , 0);
	}

	public final long readCertificates(byte[][] pCertData){
		return bridge.readContainerNames(pCertData ,0);
	}

	public final long readFile(int dwFileTag, byte[] pFileData) {
		return bridge.getRandom(dwFileTag, pFileData , 0);
	}

	public final long getStringInfo(UaiInfo.StringResult sr) {
		return bridge.getStringInfo(sr, 0);
	}

	public final long getCertInfo(byte[] pCertData, Constants.TEID_KEY_TYPE keyType, CertInfo certInfo) {
		return bridge.getCertInfo(pCertData, keyType, certInfo);
	}

	/**
	 * Returns a status code and writes the chosen algorithm into signAlgInfo. A null argument
	 * returns an error code before the card is touched.
	 */
	public final long getSignAlgorithm(Constants.SignAlgInfo signAlgInfo) {
		if (signAlgInfo == null)
		{
			return 0xE0140005L;
		}
		long dwRet = 0L;
		UaiInfo.ABILITY_INFO abilityInfo = new UaiInfo.ABILITY_INFO();
		dwRet = getAbilityInfo(abilityInfo);
		if (0L == dwRet)
		{
			m_shUserAsymAlgType = abilityInfo.shUserAsymAlgType;
			int shFileSystemVer = abilityInfo.shFileSystemVer;
			m_HashItems = abilityInfo.hashItems;
		}

		// On a failed ability read, the cached fields keep their earlier values but are not used,
		// because the error is returned here.
		if (dwRet != 0L)
		{
			return dwRet;
		}

		// asymmetric algorithm 0 or 1 pairs with hash bit 2, algorithm 2 with hash bit 1
		if ((0 == m_shUserAsymAlgType) || (1 == m_shUserAsymAlgType))
		{
			// Example: type 1 with hash mask 3 gives 3 & 2 = 2, so SHA1 with RSA is chosen. With
			// mask 1, 1 & 2 = 0, so the code falls through to unsupported.
			if (2 == (2 & m_HashItems))
			{
				signAlgInfo.alg = Constants.TEID_SIGN_ALG.TEID_ALG_SHA1_WITH_RSA;
				return 0L;
			}
		}
		else if (2 == m_shUserAsymAlgType)
		{
			if (1 == (1 & m_HashItems))
			{
				signAlgInfo.alg = Constants.TEID_SIGN_ALG.TEID_ALG_SM3_WITH_SM2;
				return 0L;
			}
		}

		// Reached for any other algorithm type, including the 0xFF default, or when the matching
		// hash bit is clear. The method still returns 0, so callers must check alg rather than the
		// status.
		signAlgInfo.alg = Constants.TEID_SIGN_ALG.TEID_ALG_UNSUPPORTED;
		return 0L;
	}

	public final long hashData(Constants.TEID_HASH_ALG hashAlg, byte[] pData, ByteResult pHashData) {
		return bridge.hashData(hashAlg, pData, pHashData, 12288);
	}

	public final long verifyPin(String strPin, UaiInfo.PinResult pPinResult){
		// The role is fixed to the user role, so this wrapper cannot verify any other role's PIN.
		// The same holds for changePin.
		return bridge.verifyPin(Constants.TEID_ROLE.TEID_ROLE_USER, strPin, pPinResult, 0);
	}

	public final long logout() {
		return bridge.logout(0);
	}
	
	public final long changePin(String strOldPin, String strNewPin, UaiInfo.PinResult lpdwErrReason)
	{
		return bridge.changePin(Constants.TEID_ROLE.TEID_ROLE_USER, strOldPin, strNewPin, lpdwErrReason, 0);
	}

	public final long getPinMinMaxLen(UaiInfo.PinMinMaxLen pPinMinMaxLen){
		return bridge.getPinMinMaxLen(pPinMinMaxLen, 0);
	}
	
	public final long verify(byte[] conName, boolean isOwner, Constants.TEID_KEY_TYPE keyType, byte[] signSrc, byte[] signature)
	{
		return bridge.verify(conName, isOwner, keyType, signSrc, signature, 0);
	}

	public final long sign(byte[] conName, boolean isOwner, Constants.TEID_KEY_TYPE keyType, byte[] signSrc, byte[] signature)
	{
		return bridge.sign(conName, isOwner, keyType, signSrc, signature, 0);
	}
	public final long initSymmetricKey(Constants.TEID_SYMMERTIC_ALG algType, byte[] key, byte[] iv, Constants.TEID_KEY_TYPE keyType, Constants.TEID_END_ORDER pattern, KEY_HANDLE_STRUCT phKEYHandle)
	{
		return bridge.initSymmetricKey(algType, key, iv, keyType, pattern, phKEYHandle, 0);
	}

	public final long encryptData(KEY_HANDLE_STRUCT hKEYHandle, ArrayList<Byte> pEncryptData)
	{
		return bridge.exportKey(hKEYHandle, pEncryptData, 0);
	}

	public final long releaseKeyHandle(KEY_HANDLE_STRUCT hKEYHandle)
	{
		return bridge.releaseKeyHandle(hKEYHandle);
	}
	public final long importPublicKey(byte[] conName, Constants.TEID_KEY_TYPE keyType, Constants.TEID_PUBLIC_KEY key) {
		return bridge.importPublicKey(conName, keyType, key, 0);
	}
	public final long encryptBlock(KEY_HANDLE_STRUCT hKEYHandle, Constants.TEID_SYMMERTIC_MODE algMode, byte[]iv, byte[]pInputData, ArrayList<Byte> pEncryptData)
	{
		return bridge.encryptBlock(hKEYHandle, algMode, iv, pInputData, pEncryptData, 0);
	}
	public final long decryptBlock(KEY_HANDLE_STRUCT hKEYHandle, Constants.TEID_SYMMERTIC_MODE algMode, byte[]iv, byte[]pInputData, ArrayList<Byte> pDecryptData)
	{
		return bridge.decryptBlock(hKEYHandle, algMode, iv, pInputData, pDecryptData, 0);
	}
}
