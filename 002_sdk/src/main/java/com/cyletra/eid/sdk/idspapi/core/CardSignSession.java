/*
 * Provides three streamed digest flows over a smart-card session: plain hashing, signing and
 * signature checking. It also offers thin pass-throughs for reader, PIN, certificate and card
 * calls. Each flow runs init, then one or more updates, then finish. The hash algorithm comes from
 * the card's reported abilities: an RSA-type card gives SHA1 with a DigestInfo prefix, and an
 * SM2-type card gives SM3 seeded with a block built from the card's ID and public key. The SHA1
 * and SM3 engines are shared by all three flows, and each reset nulls both, so starting one flow
 * discards a digest another flow left open. Results go into the caller's holder objects, and the
 * long return is 0 on success or an error code.
 */
package com.cyletra.eid.sdk.idspapi.core;

import com.cyletra.eid.sdk.apdu.HashDigest;
import com.cyletra.eid.sdk.card.CardSession;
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
import com.cyletra.eid.sdk.defines.common.alg.AsymmetricAlg;
import com.cyletra.eid.sdk.defines.common.alg.HashAlg;
import com.cyletra.eid.sdk.defines.common.alg.SignAlg;
import com.cyletra.eid.sdk.defines.common.pin.PinLenRange;
import com.cyletra.eid.sdk.defines.common.pin.PinResult;
import com.cyletra.eid.sdk.defines.filesystem.FileSystemType;
import com.cyletra.eid.sdk.defines.filesystem.HashItem;
import com.cyletra.eid.sdk.defines.filesystem.KeyUsage;
import com.cyletra.eid.sdk.defines.filesystem.SignContext;
import com.cyletra.eid.sdk.defines.filesystem.UserAsymAlg;
import com.cyletra.eid.sdk.defines.filesystem.UserRole;
import com.cyletra.eid.sdk.idspapi.codec.Sm3Hash;
import com.cyletra.eid.sdk.reader.CardReader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Each flow method checks the card with verifyCard first and returns that call's code unchanged
 * when it is non-zero.
 */
public class CardSignSession
{
	// DER DigestInfo header for a SHA-1 hash
	private static final byte[] digestInfoPrefix = new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03,
			0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

	/**
	 * Every card command goes through this one session, which the constructor creates.
	 */
	private CardSession cardSession = null;
	/**
	 * Set by resolveHashAlg from the card's abilities. The update and finish methods of all three
	 * flows branch on it, so the matching init must resolve it first. It starts as AUTO, which no
	 * branch handles.
	 */
	private HashAlg hashAlg = HashAlg.TEID_ALG_AUTO;
	/**
	 * Set in initHash. Only EXTERNAL_AND_CARD changes behaviour: the data then goes to the card
	 * instead of being hashed locally.
	 */
	private HashDataFrom hashDataFrom = HashDataFrom.EXTERNAL;
	/**
	 * In card hashing mode, holds the latest chunk passed to updateHash. It is held back so that
	 * the last chunk can go with the card's final hash call.
	 */
	private byte[] externalData = null;

	/**
	 * Stage flags: each update needs its init flag, each finish needs its update flag, and the
	 * reset methods clear them.
	 */
	private boolean hashInited = false;
	private boolean hashUpdated = false;
	private boolean signInited = false;
	private boolean signUpdated = false;
	private boolean verifyInited = false;
	private boolean verifyUpdated = false;
	/**
	 * The signature that initVerify captures and finishVerify checks. It is stored by reference,
	 * so changes the caller makes before finishVerify are seen there.
	 */
	private SignResult signResult = null;

	/**
	 * Local digest engines. Each reset method nulls both, so they belong to whichever flow was
	 * started last.
	 */
	private MessageDigest digest = null;
	private HashDigest sm3Digest = null;

	/**
	 * All flags start cleared, so a finish called before any init and update returns that flow's
	 * not-updated code.
	 */
	public CardSignSession()
	{
		this.cardSession = new CardSession();
		this.resetHash();
		this.resetSign();
		this.resetVerify();
	}

	private void resetHash()
	{
		// Returning to EXTERNAL means card hashing is used only when initHash asks for it again.
		this.hashDataFrom = HashDataFrom.EXTERNAL;
		this.externalData = null;

		this.hashInited = false;
		this.hashUpdated = false;
		this.digest = null;
		this.sm3Digest = null;
	}

	private void resetSign()
	{
		this.signInited = false;
		this.signUpdated = false;
		this.digest = null;
		this.sm3Digest = null;
	}

	private void resetVerify()
	{
		this.verifyInited = false;
		this.verifyUpdated = false;
		this.digest = null;
		this.sm3Digest = null;
		this.signResult = null;
	}

	public final long isEidCard(BoolResult p_ResultPtr) throws Exception
	{
		return this.cardSession.checkStatus(p_ResultPtr);
	}

	public final long readFinancialCard(FinancialCardInfo p_FinancialCardInfo) throws Exception
	{
		return this.cardSession.getFinancialCardInfo(p_FinancialCardInfo);
	}

	public final long selectReader(CardReader p_Reader) throws Exception
	{
		return this.cardSession.open(p_Reader);
	}

	public final long closeSession() throws Exception
	{
		return this.cardSession.close(0);
	}

	public final long resetCard() throws Exception
	{
		return this.cardSession.resetCard(0);
	}

	public final long lockCard() throws Exception
	{
		return this.cardSession.lockCard(0);
	}

	public final long unlockCard() throws Exception
	{
		return this.cardSession.unlockCard(0);
	}

	/**
	 * Queries the card's abilities to choose the signing key id, then reads the certificate stored
	 * for that key under the signing usage. A card type with no key id gets an error code without
	 * any certificate read.
	 */
	public final long readCertificate(ByteResult p_ResultPtr) throws Exception
	{
		AbilityInfo v_AbilityInfo = new AbilityInfo();
		long v_nErrCode = getAbility(v_AbilityInfo);

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		byte[] v_KeyId = getKeyId(v_AbilityInfo);
		if (v_KeyId == null)
		{
			return 3759407139L;
		}

		return this.cardSession.readCertificate(v_KeyId, KeyUsage.TEID_SIGN, p_ResultPtr, 0);
	}

	/**
	 * Uses the same key lookup as readCertificate but fills parsed certificate details instead of
	 * raw bytes.
	 */
	public final long getCertInfo(CertInfo p_CertInfo) throws Exception
	{
		AbilityInfo v_AbilityInfo = new AbilityInfo();
		long v_nErrCode = getAbility(v_AbilityInfo);

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		byte[] v_KeyId = getKeyId(v_AbilityInfo);
		if (v_KeyId == null)
		{
			return 3759407139L;
		}

		return this.cardSession.getCertInfo(v_KeyId, KeyUsage.TEID_SIGN, p_CertInfo);
	}

	public final long getAbility(AbilityInfo p_AbilityInfoPtr) throws Exception
	{
		return this.cardSession.getAbility(p_AbilityInfoPtr);
	}

	/**
	 * Starts a check of p_SignResultPtr against data still to come. It rejects a null or empty
	 * signature and the EXTERNAL_AND_CARD source, then resolves the card's hash algorithm. Only
	 * SHA1 with an RSA1024 signature, or SM3 with an SM2 signature, goes on; any other pairing
	 * returns the same code as a rejected argument.
	 */
	public final long initVerify(SignResult p_SignResultPtr, HashDataFrom p_HashDataFrom) throws Exception
	{
		long v_nErrCode = this.cardSession.verifyCard();

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		// Any verify in progress is dropped here, before the arguments are checked, so a rejected
		// call still ends the earlier flow.
		this.resetVerify();

		boolean v_bParamCheckPassed = true;
		if (p_SignResultPtr == null || p_SignResultPtr.alg == null || p_SignResultPtr.data == null
				|| p_SignResultPtr.data.length <= 0 || p_HashDataFrom == null
				|| p_HashDataFrom == HashDataFrom.EXTERNAL_AND_CARD)
		{
			v_bParamCheckPassed = false;
		}
		else
		{
			v_bParamCheckPassed = !(p_SignResultPtr.alg == AsymmetricAlg.TEID_ALG_AUTO
					&& p_SignResultPtr.alg == AsymmetricAlg.TEID_ALG_RSA1280
					&& p_SignResultPtr.alg == AsymmetricAlg.TEID_ALG_RSA2048);
		}
		if (!v_bParamCheckPassed)
		{
			return 3759407109L;
		}

		this.signResult = p_SignResultPtr;
		v_nErrCode = resolveHashAlg();

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		if (HashAlg.TEID_ALG_SHA1 == this.hashAlg && this.signResult.alg == AsymmetricAlg.TEID_ALG_RSA1024)
		{
			initSha1();
			this.verifyInited = true;

			return 0;
		}
		else if (HashAlg.TEID_ALG_SM3 == this.hashAlg && this.signResult.alg == AsymmetricAlg.TEID_ALG_SM2)
		{
			// For SM3 the digest is seeded with the hash of the ID-and-key block before any
			// message data, the same way initSign seeds it.
			startSm3();
			AbilityInfo v_AbilityInfo = new AbilityInfo();
			v_nErrCode = getAbility(v_AbilityInfo);

			if (0 != v_nErrCode)
			{
				return v_nErrCode;
			}

			ByteResult v_SM3_Block = new ByteResult();
			v_nErrCode = buildSignBlock(v_AbilityInfo, v_SM3_Block);

			if (0 != v_nErrCode)
			{
				// On failure the flag stays false. The SM3 engine is left started, but
				// updateVerify refuses to run until a new init succeeds.
				this.verifyInited = false;

				return v_nErrCode;
			}

			updateSm3(v_SM3_Block.data);
			this.verifyInited = true;

			return 0;
		}

		return 3759407109L;
	}

	/**
	 * Adds one chunk to the verify digest. Chunks are hashed in call order, and any number of
	 * calls may follow initVerify. A null or empty chunk is rejected and the state is left
	 * unchanged.
	 */
	public final long updateVerify(byte[] p_Data) throws Exception
	{
		long v_nErrCode = this.cardSession.verifyCard();

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		if (!this.verifyInited)
		{
			return 3759407175L;
		}

		if (p_Data == null || p_Data.length <= 0)
		{
			return 3759407109L;
		}

		if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
		{
			updateSha1(p_Data, 0, p_Data.length);
		}
		else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
		{
			updateSm3(p_Data);
		}

		this.verifyUpdated = true;

		return 0;
	}

	/**
	 * Finishes the digest and has the card check the stored signature against it. The local hash
	 * is built in the layout signHash signs, and its length and the signature length are checked
	 * before any card call. p_BoolResultPtr receives the outcome; the return is a card or argument
	 * code. State is reset at the end, except on the early returns before the hash is finished.
	 */
	public final long finishVerify(BoolResult p_BoolResultPtr) throws Exception
	{
		long v_nErrCode = this.cardSession.verifyCard();

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		if (!this.verifyUpdated)
		{
			return 3759407176L;
		}

		HashResult v_Result = new HashResult();

		if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
		{
			byte[] v_sha1Data = finishSha1();
			if (v_sha1Data == null)
			{
				return 3759407110L;
			}

			// The SHA1 result is the 15-byte DigestInfo prefix followed by the 20 hash bytes, 35
			// bytes in all.
			byte[] v_Data = new byte[digestInfoPrefix.length + v_sha1Data.length];
			System.arraycopy(digestInfoPrefix, 0, v_Data, 0, digestInfoPrefix.length);
			System.arraycopy(v_sha1Data, 0, v_Data, digestInfoPrefix.length, v_sha1Data.length);
			v_Result.alg = HashAlg.TEID_ALG_SHA1;
			v_Result.data = new byte[v_Data.length];
			System.arraycopy(v_Data, 0, v_Result.data, 0, v_Data.length);
		}
		else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
		{
			int v_nLength = getHashLength(this.hashAlg);

			v_Result.alg = HashAlg.TEID_ALG_SM3;
			v_Result.data = new byte[v_nLength];
			finishSm3(v_Result.data);
		}

		SignResult v_SignResult = this.signResult;
		HashResult v_HashResult = v_Result;
		long v_nErrorCode = 0;

		// The checks below form a chain. Each one runs only while v_bParamCheckPassed is still
		// true, and the first failure sets v_nErrorCode, which is returned after the reset.
		boolean v_bParamCheckPassed = true;
		if (v_HashResult == null || v_HashResult.data == null || v_HashResult.data.length <= 0
				|| v_HashResult.alg == null || HashAlg.TEID_ALG_AUTO == v_HashResult.alg || v_SignResult == null
				|| v_SignResult.data == null || v_SignResult.data.length <= 0 || p_BoolResultPtr == null)
		{
			v_bParamCheckPassed = false;
			v_nErrorCode = 3759407109L;
		}

		if (v_bParamCheckPassed)
		{
			// Resolving again compares the hash just built with the card's current algorithm; a
			// difference yields the code set just below.
			v_nErrCode = resolveHashAlg();

			if (0 != v_nErrCode)
			{
				v_bParamCheckPassed = false;
				v_nErrorCode = v_nErrCode;
			}
		}

		if (v_bParamCheckPassed && v_HashResult.alg != this.hashAlg)
		{
			v_bParamCheckPassed = false;
			v_nErrorCode = 3759407169L;
		}

		if (v_bParamCheckPassed)
		{
			int v_nPrefixLen = digestInfoPrefix.length + 20;
			int v_nHashResultDataLen = v_HashResult.data.length;

			// Expected hash lengths: 35 for SHA1 (15 prefix plus 20) and 32 for SM3. The next
			// check expects signatures of 128 and 64 bytes.
			v_bParamCheckPassed = (this.hashAlg != HashAlg.TEID_ALG_SHA1 || v_nHashResultDataLen == v_nPrefixLen)
					&& (this.hashAlg != HashAlg.TEID_ALG_SM3 || v_HashResult.data.length == 32);
			if (!v_bParamCheckPassed)
			{
				v_nErrorCode = 3759407109L;
			}
		}

		if (v_bParamCheckPassed)
		{
			v_bParamCheckPassed = (this.hashAlg != HashAlg.TEID_ALG_SHA1 || v_SignResult.data.length == 128)
					&& (this.hashAlg != HashAlg.TEID_ALG_SM3 || v_SignResult.data.length == 64);
			if (!v_bParamCheckPassed)
			{
				v_nErrorCode = 3759407109L;
			}
		}

		if (v_bParamCheckPassed)
		{
			AbilityInfo v_AbilityInfo = new AbilityInfo();
			v_nErrCode = getAbility(v_AbilityInfo);

			if (0 != v_nErrCode)
			{
				v_bParamCheckPassed = false;
				v_nErrorCode = v_nErrCode;
			}
			else
			{
				byte[] v_KeyId = getKeyId(v_AbilityInfo);
				if (v_KeyId == null)
				{
					v_bParamCheckPassed = false;
					v_nErrorCode = 3759407139L;
				}
				else
				{
					if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
					{
						// The card's encrypt call with the signing key turns the 128-byte
						// signature into a 35-byte buffer. The signature is accepted only if both
						// the buffer's 15-byte prefix and its 20 hash bytes equal the locally
						// built ones.
						byte[] v_Data = new byte[digestInfoPrefix.length + 20];
						v_nErrCode = this.cardSession.encrypt(v_KeyId, false, KeyUsage.TEID_SIGN, v_SignResult.data,
								v_Data, 0);

						// A value of 8 in the low 16 bits counts as a failed match. The result is
						// false, and v_nErrorCode stays 0, so the method returns success.
						if ((0xffff & v_nErrCode) == 8L)
						{
							p_BoolResultPtr.result = false;
						}
						else
						{
							if (0 == v_nErrCode)
							{
								byte[] v_Data_DigestInfoPrefix = new byte[digestInfoPrefix.length];
								System.arraycopy(v_Data, 0, v_Data_DigestInfoPrefix, 0, digestInfoPrefix.length);

								boolean v_Data_DigestInfoPrefix_Result = Arrays.equals(v_Data_DigestInfoPrefix,
										digestInfoPrefix);

								byte[] v_Data_Hash = new byte[20];
								System.arraycopy(v_Data, digestInfoPrefix.length, v_Data_Hash, 0, 20);

								byte[] v_Sha1orSm3Hash = new byte[20];
								System.arraycopy(v_HashResult.data, digestInfoPrefix.length, v_Sha1orSm3Hash, 0, 20);
								boolean v_Data_Hash_Result = Arrays.equals(v_Sha1orSm3Hash, v_Data_Hash);

								p_BoolResultPtr.result = v_Data_DigestInfoPrefix_Result && v_Data_Hash_Result;
							}

							v_bParamCheckPassed = true;
							v_nErrorCode = v_nErrCode;
						}
					}
					else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
					{
						// For SM3 the card receives one 96-byte buffer: the 32-byte hash followed
						// by the 64-byte signature.
						byte[] v_Data = new byte[32 + 64];
						System.arraycopy(v_HashResult.data, 0, v_Data, 0, 32);
						System.arraycopy(v_SignResult.data, 0, v_Data, 32, 64);

						v_nErrCode = this.cardSession.encrypt(v_KeyId, false, KeyUsage.TEID_SIGN, v_Data,
								v_SignResult.data, 0);

						// Either of these two low-16-bit values means the signature did not
						// verify. The result is false and the method still returns 0. Any other
						// non-zero code also gives false but is returned to the caller.
						if ((0xffff & v_nErrCode) == 27016L
								|| (0xffff & v_nErrCode) == 25344L)
						{
							p_BoolResultPtr.result = false;
						}
						else
						{
							if (0 != v_nErrCode)
							{
								p_BoolResultPtr.result = false;
							}
							else
							{
								p_BoolResultPtr.result = true;
							}

							v_bParamCheckPassed = true;
							v_nErrorCode = v_nErrCode;
						}
					}
				}
			}
		}

		v_nErrCode = v_nErrorCode;
		resetVerify();

		return v_nErrCode;
	}

	/**
	 * Signs an already finished hash on the card. p_MaxAlg must be AUTO or the algorithm that
	 * pairs with the card's hash: RSA1024 for SHA1, SM2 for SM3. The hash must use that algorithm
	 * and have the right length, 35 for SHA1 or 32 for SM3. The signature buffer is sized from the
	 * chosen algorithm (128 or 64 bytes) and filled by the card's decrypt call with the signing
	 * key.
	 */
	private long signHash(AsymmetricAlg p_MaxAlg, HashResult p_HashResult, SignResult p_SignResultPtr) throws Exception
	{
		boolean v_bParamCheckPassed = true;
		if (p_MaxAlg == null || p_HashResult == null || p_HashResult.data == null || p_HashResult.data.length <= 0
				|| p_HashResult.alg == null || HashAlg.TEID_ALG_AUTO == p_HashResult.alg || p_SignResultPtr == null)
		{
			v_bParamCheckPassed = false;
		}

		if (!v_bParamCheckPassed)
		{
			return 3759407109L;
		}

		if (v_bParamCheckPassed)
		{
			long v_nErrCode = resolveHashAlg();

			if (0 != v_nErrCode)
			{
				return v_nErrCode;
			}
		}

		if (v_bParamCheckPassed)
		{
			v_bParamCheckPassed = (this.hashAlg != HashAlg.TEID_ALG_SHA1
					|| AsymmetricAlg.TEID_ALG_AUTO == p_MaxAlg
					|| AsymmetricAlg.TEID_ALG_RSA1024 == p_MaxAlg)
					&& (this.hashAlg != HashAlg.TEID_ALG_SM3 || AsymmetricAlg.TEID_ALG_AUTO == p_MaxAlg || AsymmetricAlg.TEID_ALG_SM2 == p_MaxAlg);

			if (!v_bParamCheckPassed)
			{
				return 3759407170L;
			}
		}

		if (v_bParamCheckPassed)
		{
			if (p_HashResult.alg != this.hashAlg)
			{
				return 3759407169L;
			}

			int v_nPrefixLen = digestInfoPrefix.length + 20;
			int v_nHashResultDataLen = p_HashResult.data.length;

			v_bParamCheckPassed = (this.hashAlg != HashAlg.TEID_ALG_SHA1 || v_nHashResultDataLen == v_nPrefixLen)
					&& (this.hashAlg != HashAlg.TEID_ALG_SM3 || p_HashResult.data.length == 32);

			if (!v_bParamCheckPassed)
			{
				return 3759407109L;
			}
		}

		AbilityInfo v_AbilityInfo = new AbilityInfo();
		long v_nErrCode = getAbility(v_AbilityInfo);

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		byte[] v_KeyId = getKeyId(v_AbilityInfo);
		if (v_KeyId == null)
		{
			return 3759407139L;
		}

		if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
		{
			p_SignResultPtr.alg = AsymmetricAlg.TEID_ALG_RSA1024;
			p_SignResultPtr.data = new byte[getSignatureLength(p_SignResultPtr.alg)];
			v_nErrCode = this.cardSession.decrypt(v_KeyId, true, KeyUsage.TEID_SIGN, p_HashResult.data,
					p_SignResultPtr.data, 0);
		}
		else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
		{
			p_SignResultPtr.alg = AsymmetricAlg.TEID_ALG_SM2;
			p_SignResultPtr.data = new byte[getSignatureLength(p_SignResultPtr.alg)];
			v_nErrCode = this.cardSession.decrypt(v_KeyId, true, KeyUsage.TEID_SIGN, p_HashResult.data,
					p_SignResultPtr.data, 0);
		}

		return v_nErrCode;
	}

	/**
	 * Starts a signing flow. With AUTO, whatever the card supports is accepted; any other value
	 * must equal the card's algorithm, and a card reporting UNSUPPORTED is refused. SHA1 starts a
	 * local SHA1 digest. SM3 starts an SM3 digest seeded with the buildSignBlock hash, as
	 * initVerify does.
	 */
	public final long initSign(SignAlg p_SignAlg, HashDataFrom p_HashDataFrom) throws Exception
	{
		long v_nErrCode = this.cardSession.verifyCard();
		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		this.resetSign();

		boolean v_bParamCheckPassed = true;
		if (p_SignAlg == null || p_SignAlg == SignAlg.TEID_ALG_UNSUPPORTED || p_HashDataFrom == null
				|| HashDataFrom.EXTERNAL_AND_CARD == p_HashDataFrom)
		{
			v_bParamCheckPassed = false;
		}

		if (!v_bParamCheckPassed)
		{
			return 3759407109L;
		}

		SignAlgInfo v_SignAlgInfo = new SignAlgInfo();

		v_nErrCode = getSignAlgInfo(v_SignAlgInfo);

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		if (v_SignAlgInfo.alg == SignAlg.TEID_ALG_UNSUPPORTED)
		{
			return 3759407170L;
		}

		if (p_SignAlg != SignAlg.TEID_ALG_AUTO && v_SignAlgInfo.alg != p_SignAlg)
		{
			return 3759407170L;
		}

		v_nErrCode = resolveHashAlg();

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
		{
			initSha1();
			this.signInited = true;
		}
		else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
		{
			startSm3();
			AbilityInfo v_AbilityInfo = new AbilityInfo();
			v_nErrCode = getAbility(v_AbilityInfo);

			if (0 != v_nErrCode)
			{
				return v_nErrCode;
			}

			ByteResult v_SM3_Block = new ByteResult();
			v_nErrCode = buildSignBlock(v_AbilityInfo, v_SM3_Block);

			if (0 != v_nErrCode)
			{
				this.signInited = false;

				return v_nErrCode;
			}

			updateSm3(v_SM3_Block.data);
			this.signInited = true;
		}

		return 0;
	}

	// Builds the block (ID length, ID, curve constants, card public key), hashes it
	// and returns the result, which is fed into the SM3 digest ahead of the message.
	private long buildSignBlock(AbilityInfo p_AbilityInfoPtr, ByteResult p_ByteResultPtr)
	{
		if (p_ByteResultPtr == null || p_AbilityInfoPtr == null || p_AbilityInfoPtr.idCarrier == null)
		{
			return 3759407109L;
		}

		byte[] v_Param_A = new byte[] { (byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xfffffffe,
				(byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff,
				(byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff,
				(byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff,
				(byte) 0xffffffff, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0xffffffff, (byte) 0xffffffff,
				(byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff, (byte) 0xffffffff,
				(byte) 0xfffffffc };

		byte[] v_Param_B = new byte[] { (byte) 0x28, (byte) 0xe9, (byte) 0xfa, (byte) 0x9e, (byte) 0x9d, (byte) 0x9f,
				(byte) 0x5e, (byte) 0x34, (byte) 0x4d, (byte) 0x5a, (byte) 0x9e, (byte) 0x4b, (byte) 0xcf, (byte) 0x65,
				(byte) 0x09, (byte) 0xa7, (byte) 0xf3, (byte) 0x97, (byte) 0x89, (byte) 0xf5, (byte) 0x15, (byte) 0xab,
				(byte) 0x8f, (byte) 0x92, (byte) 0xdd, (byte) 0xbc, (byte) 0xbd, (byte) 0x41, (byte) 0x4d, (byte) 0x94,
				(byte) 0x0e, (byte) 0x93 };

		byte[] v_Param_Gx = new byte[] { (byte) 0x32, (byte) 0xc4, (byte) 0xae, (byte) 0x2c, (byte) 0x1f,
				(byte) 0x19, (byte) 0x81, (byte) 0x19, (byte) 0x5f, (byte) 0x99, (byte) 0x04, (byte) 0x46, (byte) 0x6a,
				(byte) 0x39, (byte) 0xc9, (byte) 0x94, (byte) 0x8f, (byte) 0xe3, (byte) 0x0b, (byte) 0xbf, (byte) 0xf2,
				(byte) 0x66, (byte) 0x0b, (byte) 0xe1, (byte) 0x71, (byte) 0x5a, (byte) 0x45, (byte) 0x89, (byte) 0x33,
				(byte) 0x4c, (byte) 0x74, (byte) 0xc7 };

		byte[] v_Param_Gy = new byte[] { (byte) 0xbc, (byte) 0x37, (byte) 0x36, (byte) 0xa2, (byte) 0xf4, (byte) 0xf6,
				(byte) 0x77, (byte) 0x9c, (byte) 0x59, (byte) 0xbd, (byte) 0xce, (byte) 0xe3, (byte) 0x6b, (byte) 0x69,
				(byte) 0x21, (byte) 0x53, (byte) 0xd0, (byte) 0xa9, (byte) 0x87, (byte) 0x7c, (byte) 0xc6, (byte) 0x2a,
				(byte) 0x47, (byte) 0x40, (byte) 0x02, (byte) 0xdf, (byte) 0x32, (byte) 0xe5, (byte) 0x21, (byte) 0x39,
				(byte) 0xf0, (byte) 0xa0 };

		// Layout: 2-byte big-endian bit length of the ID, the ID, four 32-byte constants, then 64
		// bytes of public key. For a 16-byte ID the bit length is 128 (bytes 0x00, 0x80), and the
		// block is 2 + 16 + 128 + 64 = 210 bytes.
		int nIDLength = p_AbilityInfoPtr.idCarrier.length;
		int nMaxSignBlockLength = nIDLength + 64 + 32 + 32 + 32 + 32 + 2;
		int nPLength = nIDLength * 8;

		byte[] v_SignBlock = new byte[nMaxSignBlockLength];
		Arrays.fill(v_SignBlock, (byte) 0);

		v_SignBlock[0] = (byte) (nPLength >> 8);
		v_SignBlock[1] = (byte) nPLength;
		int start = 2;

		System.arraycopy(p_AbilityInfoPtr.idCarrier, 0, v_SignBlock, start, nIDLength);
		start += nIDLength;

		System.arraycopy(v_Param_A, 0, v_SignBlock, start, v_Param_A.length);
		start += v_Param_A.length;

		System.arraycopy(v_Param_B, 0, v_SignBlock, start, v_Param_B.length);
		start += v_Param_B.length;

		System.arraycopy(v_Param_Gx, 0, v_SignBlock, start, v_Param_Gx.length);
		start += v_Param_Gx.length;

		System.arraycopy(v_Param_Gy, 0, v_SignBlock, start, v_Param_Gy.length);
		start += v_Param_Gy.length;

		// Only eccPublicKey is read afterwards, and only its first 64 bytes are copied into the
		// block.
		SignContext v_SignContext = new SignContext();

		v_SignContext.eccPublicKey = null;
		v_SignContext.modulus = null;
		v_SignContext.exponent = null;

		try
		{
			long v_nErrCode = 0;
			AbilityInfo v_AbilityInfo = new AbilityInfo();
			v_nErrCode = getAbility(v_AbilityInfo);

			if (0 != v_nErrCode)
			{
				return v_nErrCode;
			}

			byte[] v_KeyId = getKeyId(v_AbilityInfo);
			if (v_KeyId == null)
			{
				return 3759407139L;
			}

			v_nErrCode = this.cardSession.getSignContext(v_KeyId, KeyUsage.TEID_SIGN, v_SignContext, 0);

			if (0 != v_nErrCode)
			{
				return v_nErrCode;
			}
		}
		catch (Exception e)
		{
			// An exception from the ability query or the key read becomes this one error code
			// instead of propagating.
			return 3759407105L;
		}

		System.arraycopy(v_SignContext.eccPublicKey, 0, v_SignBlock, start, 64);

		try
		{
			// The hash of the whole block is returned, not the block itself; callers feed these
			// bytes into the SM3 digest first.
			p_ByteResultPtr.data = Sm3Hash.hash(v_SignBlock);
		}
		catch (Exception e)
		{
			return 3759407109L;
		}

		return 0;
	}

	/**
	 * Adds one chunk to the signing digest. It follows the same rules as updateVerify, but is
	 * guarded by signInited.
	 */
	public final long updateSign(byte[] p_Data) throws Exception
	{
		long v_nErrCode = this.cardSession.verifyCard();

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		if (!this.signInited)
		{
			return 3759407173L;
		}

		if (p_Data == null || p_Data.length <= 0)
		{
			return 3759407109L;
		}

		if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
		{
			updateSha1(p_Data, 0, p_Data.length);
		}
		else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
		{
			updateSm3(p_Data);
		}

		this.signUpdated = true;

		return 0;
	}

	/**
	 * Finishes the signing digest, builds the same layout finishVerify uses, and passes it to
	 * signHash with the algorithm that pairs with the hash. Once signHash has run, signing state
	 * is reset whether it succeeded or not, so a failed finish needs a new initSign.
	 */
	public final long finishSign(SignResult p_SignResultPtr) throws Exception
	{
		long v_nErrCode = this.cardSession.verifyCard();
		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		if (!this.signUpdated)
		{
			return 3759407174L;
		}

		if (p_SignResultPtr == null)
		{
			return 3759407109L;
		}

		HashResult v_Result = new HashResult();

		if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
		{
			byte[] v_sha1Data = finishSha1();
			if (v_sha1Data == null)
			{
				return 3759407110L;
			}

			byte[] v_Data = new byte[digestInfoPrefix.length + v_sha1Data.length];
			System.arraycopy(digestInfoPrefix, 0, v_Data, 0, digestInfoPrefix.length);
			System.arraycopy(v_sha1Data, 0, v_Data, digestInfoPrefix.length, v_sha1Data.length);
			v_Result.alg = HashAlg.TEID_ALG_SHA1;
			v_Result.data = new byte[v_Data.length];
			System.arraycopy(v_Data, 0, v_Result.data, 0, v_Data.length);

			v_nErrCode = this.signHash(AsymmetricAlg.TEID_ALG_RSA1024, v_Result, p_SignResultPtr);
		}
		else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
		{
			int v_nLength = getHashLength(this.hashAlg);

			v_Result.alg = HashAlg.TEID_ALG_SM3;
			v_Result.data = new byte[v_nLength];
			finishSm3(v_Result.data);

			v_nErrCode = this.signHash(AsymmetricAlg.TEID_ALG_SM2, v_Result, p_SignResultPtr);
		}

		this.resetSign();

		return v_nErrCode;
	}

	/**
	 * The PIN calls below always act for the user role.
	 */
	public final long getPinLenRange(PinLenRange p_PinLenRange) throws Exception
	{
		return this.cardSession.getPinRange(p_PinLenRange, 0);
	}

	public final long verifyPin(String p_Pin, PinResult p_PinResultPtr) throws Exception
	{
		return this.cardSession.verifyPin(UserRole.TEID_ROLE_USER, p_Pin, p_PinResultPtr, 0);
	}

	public final long logout() throws Exception
	{
		return this.cardSession.logout(0);
	}

	public final long changePin(String p_OldPin, String p_NewPin, PinResult p_PinResultPtr) throws Exception
	{
		return this.cardSession.changePin(UserRole.TEID_ROLE_USER, p_OldPin, p_NewPin, p_PinResultPtr, 0);
	}

	public final long getRandom(RandomLen p_RandomLen, ByteResult p_ByteResultPtr) throws Exception
	{
		return this.cardSession.generateRandom(p_RandomLen, p_ByteResultPtr, 0);
	}

	/**
	 * Derives the signing algorithm from the card's abilities. A default or RSA key type needs the
	 * SHA1 bit in hashItems; an SM2 key type needs the SM3 bit. Missing bits or any other key type
	 * give UNSUPPORTED and still return 0, so callers must test the algorithm, not just the code.
	 * The card is queried before the holder's null check, so a card error is reported first.
	 */
	public final long getSignAlgInfo(SignAlgInfo p_SignAlgInfoPtr) throws Exception
	{
		long v_nErrCode = 0;

		AbilityInfo v_AbilityInfo = new AbilityInfo();
		v_nErrCode = getAbility(v_AbilityInfo);

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		if (p_SignAlgInfoPtr == null)
		{
			return 3759407109L;
		}

		if (UserAsymAlg.TEID_USER_ASYM_ALG_DEFAULT.getValue() == v_AbilityInfo.shUserAsymAlgType
				|| UserAsymAlg.TEID_USER_ASYM_ALG_RSA.getValue() == v_AbilityInfo.shUserAsymAlgType)
		{
			if ((v_AbilityInfo.hashItems & HashItem.TEID_SHA1.getValue()) == HashItem.TEID_SHA1.getValue())
			{
				p_SignAlgInfoPtr.alg = SignAlg.TEID_ALG_SHA1_WITH_RSA;
				return 0;
			}
			else
			{
				p_SignAlgInfoPtr.alg = SignAlg.TEID_ALG_UNSUPPORTED;
				return 0;
			}
		}
		else if (UserAsymAlg.TEID_USER_ASYM_ALG_SM2.getValue() == v_AbilityInfo.shUserAsymAlgType)
		{
			if ((v_AbilityInfo.hashItems & HashItem.TEID_SM3.getValue()) == HashItem.TEID_SM3.getValue())
			{
				p_SignAlgInfoPtr.alg = SignAlg.TEID_ALG_SM3_WITH_SM2;
				return 0;
			}
			else
			{
				p_SignAlgInfoPtr.alg = SignAlg.TEID_ALG_UNSUPPORTED;
				return 0;
			}
		}

		p_SignAlgInfoPtr.alg = SignAlg.TEID_ALG_UNSUPPORTED;
		return 0;
	}

	/**
	 * Reuses an existing SM3 engine but always resets it, discarding any earlier input.
	 */
	private void startSm3()
	{
		if (this.sm3Digest == null)
		{
			this.sm3Digest = new HashDigest();
		}

		this.sm3Digest.reset();
	}

	private void updateSm3(byte[] p_Data)
	{
		if (null != this.sm3Digest)
		{
			this.sm3Digest.update(p_Data);
		}
	}

	/**
	 * Writes the digest into the caller's array, which callers size with getHashLength, and then
	 * drops the engine. With no engine started, nothing is written and the array keeps its zeros.
	 */
	private void finishSm3(byte[] p_Data)
	{
		if (null != this.sm3Digest)
		{
			this.sm3Digest.digest(p_Data);
			this.sm3Digest = null;
		}
	}

	/**
	 * Creates the SHA1 engine only when none exists. If the provider lacks SHA1, it returns false
	 * and the digest stays null. Updates are then ignored, and finishSha1 returns null, which the
	 * finish methods turn into an error code.
	 */
	private boolean initSha1()
	{
		boolean v_bSucc = true;

		try
		{
			if (this.digest == null)
			{
				this.digest = MessageDigest.getInstance("SHA1");
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			v_bSucc = false;
		}

		return v_bSucc;
	}

	private void updateSha1(byte[] p_Data, int p_Offset, int p_Length)
	{
		if (this.digest != null)
		{
			this.digest.update(p_Data, 0, p_Length);
		}
	}

	/**
	 * Returns null when no engine was started. MessageDigest.digest also resets the engine after
	 * producing the hash.
	 */
	private byte[] finishSha1()
	{
		if (this.digest != null)
		{
			return this.digest.digest();
		}

		return null;
	}

	/**
	 * Maps the card's signing algorithm to a hash: SHA1_WITH_RSA gives SHA1 and SM3_WITH_SM2 gives
	 * SM3. AUTO, UNSUPPORTED or an unmapped value returns an error code and leaves hashAlg
	 * unchanged.
	 */
	private long resolveHashAlg() throws Exception
	{
		SignAlgInfo v_SignAlgInfo = new SignAlgInfo();
		long v_nErrCode = getSignAlgInfo(v_SignAlgInfo);
		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		switch (getSignAlgOrdinals()[v_SignAlgInfo.alg.ordinal()])
		{
		case 2:
			this.hashAlg = HashAlg.TEID_ALG_SHA1;
			break;

		case 3:
			this.hashAlg = HashAlg.TEID_ALG_SM3;
			break;

		default:
			return 3759407169L;
		}

		return 0;
	}

	/**
	 * Starts a plain hashing flow. MD5 and SHA256 are refused; AUTO takes the card's algorithm,
	 * and any other value must equal it. With EXTERNAL_AND_CARD the card starts its own hash;
	 * otherwise a local SHA1 or SM3 engine is used.
	 */
	public final long initHash(HashAlg p_HashAlg, HashDataFrom p_HashDataFrom) throws Exception
	{
		long v_nErrCode = this.cardSession.verifyCard();
		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		this.resetHash();

		boolean v_bParamCheckPassed = true;
		if (p_HashAlg == null || p_HashDataFrom == null)
		{
			v_bParamCheckPassed = false;
		}
		else
		{
			v_bParamCheckPassed = p_HashAlg != HashAlg.TEID_ALG_MD5 && p_HashAlg != HashAlg.TEID_ALG_SHA256;
		}
		if (!v_bParamCheckPassed)
		{
			return 3759407109L;
		}

		v_nErrCode = resolveHashAlg();

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		if (HashAlg.TEID_ALG_AUTO != p_HashAlg && this.hashAlg != p_HashAlg)
		{
			return 3759407169L;
		}

		this.hashDataFrom = p_HashDataFrom;

		if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom)
		{
			externalData = null;
			long m_nInitEnv = this.cardSession.hashInit(this.hashAlg, 0x3000);
			if (0 != m_nInitEnv)
			{
				return m_nInitEnv;
			}
		}
		else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
		{
			initSha1();
		}
		else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
		{
			startSm3();
		}

		this.hashInited = true;

		return 0;
	}

	public final long updateHash(byte[] p_Data)
	{
		long v_nErrCode = this.cardSession.verifyCard();

		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		if (!this.hashInited)
		{
			return 3759407171L;
		}

		if (p_Data == null || p_Data.length <= 0)
		{
			return 3759407109L;
		}

		if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom)
		{
			// Card mode holds one chunk back. Each call first sends the previously held chunk to
			// the card, then stores a copy of the new one. For chunks A, B, C: A is held; B sends
			// A and is held; C sends B and is held; finishHash sends C with the final call.
			if (externalData != null)
			{
				long v_nHashData = this.cardSession.hashData(this.hashAlg, externalData);

				if (0 != v_nHashData)
				{
					// On a failed send the new chunk is not stored and the held one stays, so a
					// repeated call resends the same held chunk.
					return v_nHashData;
				}
			}

			externalData = new byte[p_Data.length];
			System.arraycopy(p_Data, 0, externalData, 0, p_Data.length);
		}
		else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
		{
			updateSha1(p_Data, 0, p_Data.length);
		}
		else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
		{
			updateSm3(p_Data);
		}

		this.hashUpdated = true;

		return 0;
	}

	/**
	 * Unlike signing and verifying, the SHA1 result here is the bare 20-byte hash without the
	 * DigestInfo prefix; SM3 gives 32 bytes. In card mode, the held chunk and a buffer of that
	 * length go to the card's final hash call.
	 */
	public final long finishHash(HashResult p_ResultPtr) throws Exception
	{
		long v_nErrCode = this.cardSession.verifyCard();
		if (0 != v_nErrCode)
		{
			return v_nErrCode;
		}

		if (!this.hashUpdated)
		{
			return 3759407172L;
		}

		if (p_ResultPtr == null)
		{
			return 3759407109L;
		}

		int v_nLength = getHashLength(this.hashAlg);
		p_ResultPtr.alg = this.hashAlg;

		if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom)
		{
			ByteResult v_ByteResult = new ByteResult();
			v_ByteResult.data = new byte[v_nLength];

			long v_nHashData = this.cardSession.hashDataResult(this.hashAlg, externalData, v_ByteResult);

			if (0 != v_nHashData)
			{
				return v_nHashData;
			}

			p_ResultPtr.data = new byte[v_nLength];
			System.arraycopy(v_ByteResult.data, 0, p_ResultPtr.data, 0, v_nLength);
		}
		else
		{
			p_ResultPtr.data = new byte[v_nLength];

			if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
			{
				byte[] v_sha1Data = finishSha1();
				if (v_sha1Data == null)
				{
					return 3759407110L;
				}

				System.arraycopy(v_sha1Data, 0, p_ResultPtr.data, 0, v_sha1Data.length);
			}
			else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
			{
				finishSm3(p_ResultPtr.data);
			}
		}

		// Reset happens only on success; each earlier error return leaves the flow open.
		this.resetHash();

		return 0;
	}

	/**
	 * Lengths follow the switch numbers set in getHashAlgOrdinals: SM3 (2) is 32 bytes, SHA1 (3)
	 * is 20, and MD5, SHA256 and AUTO give 0.
	 */
	private static int getHashLength(HashAlg p_HashAlg)
	{
		int v_nLength = 0;
		switch (getHashAlgOrdinals()[p_HashAlg.ordinal()])
		{
		case 5:
			break;

		case 2:
			v_nLength = 32;
			break;

		case 3:
			v_nLength = 20;
			break;

		case 4:
		default:
			break;
		}

		return v_nLength;
	}

	/**
	 * RSA1024 (2) gives 128 bytes and SM2 (5) gives 64; every other algorithm falls back to 128.
	 */
	private static int getSignatureLength(AsymmetricAlg p_SignAsymmetricAlg)
	{
		int v_nLength = 128;
		switch (getAsymAlgOrdinals()[p_SignAsymmetricAlg.ordinal()])
		{
		case 1:
		case 3:
		case 4:
		default:
			break;

		case 2:
			v_nLength = 128;
			break;

		case 5:
			v_nLength = 64;
			break;
		}

		return v_nLength;
	}

	public final long openCard() throws Exception
	{
		return this.cardSession.openCard();
	}

	public final long closeCard() throws Exception
	{
		return this.cardSession.closeCard(0);
	}

	public final long getCardNumber(StringResult resStrPtr) throws Exception
	{
		return this.cardSession.getCardNumber(resStrPtr, 0);
	}

	/**
	 * Picks the signing key identifier from the card's key type and, for SM2 cards, its
	 * file-system version. Default and RSA cards share one identifier with SM2 cards on FS_101.
	 * Any other key type gives null, which every caller turns into an error code.
	 */
	private static byte[] getKeyId(AbilityInfo p_AbilityInfoPtr)
	{
		byte[] v_KeyId = null;

		if (UserAsymAlg.TEID_USER_ASYM_ALG_DEFAULT.getValue() == p_AbilityInfoPtr.shUserAsymAlgType
				|| UserAsymAlg.TEID_USER_ASYM_ALG_RSA.getValue() == p_AbilityInfoPtr.shUserAsymAlgType)
		{
			v_KeyId = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
		}
		else if (UserAsymAlg.TEID_USER_ASYM_ALG_SM2.getValue() == p_AbilityInfoPtr.shUserAsymAlgType)
		{
			if (FileSystemType.TEID_FS_101.getCode() == p_AbilityInfoPtr.shFileSystemVer)
			{
				v_KeyId = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
			}
			else
			{
				v_KeyId = "{A677D82B-35F5-4094-BC41-883EC0F67D79}".getBytes();
			}
		}

		return v_KeyId;
	}

	/**
	 * These caches map enum ordinals to fixed switch numbers, so the switches above do not depend
	 * on constant order. Each is built once on first use. If a constant is missing at run time,
	 * the NoSuchFieldError is caught and its slot stays 0, which falls to the default branch.
	 */
	private static int[] signAlgOrdinals = null;

	private static int[] getSignAlgOrdinals()
	{
		if (signAlgOrdinals != null)
		{
			return signAlgOrdinals;
		}

		int[] ia = new int[SignAlg.values().length];
		try
		{
			ia[SignAlg.TEID_ALG_AUTO.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError1)
		{
		}
		try
		{
			ia[SignAlg.TEID_ALG_SHA1_WITH_RSA.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError2)
		{
		}
		try
		{
			ia[SignAlg.TEID_ALG_SM3_WITH_SM2.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError3)
		{
		}
		try
		{
			ia[SignAlg.TEID_ALG_UNSUPPORTED.ordinal()] = 4;
		}
		catch (NoSuchFieldError localNoSuchFieldError4)
		{
		}

		signAlgOrdinals = ia;

		return ia;
	}

	/**
	 * Numbers here must match the cases in getHashLength: 2 for SM3, 3 for SHA1.
	 */
	private static int[] hashAlgOrdinals = null;

	private static int[] getHashAlgOrdinals()
	{
		if (hashAlgOrdinals != null)
		{
			return hashAlgOrdinals;
		}

		int[] ia = new int[HashAlg.values().length];
		try
		{
			ia[HashAlg.TEID_ALG_AUTO.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError1)
		{
		}
		try
		{
			ia[HashAlg.TEID_ALG_MD5.ordinal()] = 5;
		}
		catch (NoSuchFieldError localNoSuchFieldError2)
		{
		}
		try
		{
			ia[HashAlg.TEID_ALG_SHA1.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError3)
		{
		}
		try
		{
			ia[HashAlg.TEID_ALG_SHA256.ordinal()] = 4;
		}
		catch (NoSuchFieldError localNoSuchFieldError4)
		{
		}
		try
		{
			ia[HashAlg.TEID_ALG_SM3.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError5)
		{
		}

		hashAlgOrdinals = ia;

		return ia;
	}

	/**
	 * Numbers here must match the cases in getSignatureLength: 2 for RSA1024, 5 for SM2.
	 */
	private static int[] asymAlgOrdinals = null;

	private static int[] getAsymAlgOrdinals()
	{
		if (asymAlgOrdinals != null)
		{
			return asymAlgOrdinals;
		}

		int[] ia = new int[AsymmetricAlg.values().length];
		try
		{
			ia[AsymmetricAlg.TEID_ALG_AUTO.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError1)
		{
		}
		try
		{
			ia[AsymmetricAlg.TEID_ALG_RSA1024.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError2)
		{
		}
		try
		{
			ia[AsymmetricAlg.TEID_ALG_RSA1280.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError3)
		{
		}
		try
		{
			ia[AsymmetricAlg.TEID_ALG_RSA2048.ordinal()] = 4;
		}
		catch (NoSuchFieldError localNoSuchFieldError4)
		{
		}
		try
		{
			ia[AsymmetricAlg.TEID_ALG_SM2.ordinal()] = 5;
		}
		catch (NoSuchFieldError localNoSuchFieldError5)
		{
		}

		asymAlgOrdinals = ia;

		return ia;
	}
}
