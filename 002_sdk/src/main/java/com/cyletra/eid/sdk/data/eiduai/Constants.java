/*
 * Gathers the fixed sizes, code tables and plain data holders for the card interface in this
 * package. The key holder classes below size their byte arrays from the length constants, so
 * changing a length constant resizes those arrays. Each enum wraps one code that getValue returns:
 * the hash and sign algorithm enums carry two-character strings, and every other enum carries an
 * int. The holder classes have public fields and no logic beyond zero-filling their arrays and
 * numbers.
 */
package com.cyletra.eid.sdk.data.eiduai;

import java.util.Arrays;

public class Constants {

	public static final int TEID_MAX_DEV_NUM = 10;

	public static final int TEID_MAX_DEV_NAME_LEN = 256;

	public static final int TEID_MAX_CARD_NAME_LEN = 16;

	public static final int ABILITY_FILE = 0x4000;
	public static final int ABILITY_FILE_LEN = 64;

	public static final int TEID_MAX_CONTAINER_COUNT = 8;
	public static final int TEID_MAX_CONTAINER_NAME_LEN = 40;
	public static final int TEID_MAX_SEC_KEY_VALUE_LEN = 32;

	public static final int TEID_MAX_RSA_PUBLIC_E_LEN = 8;

	public static final int TEID_MAX_RSA_PUBLIC_MODULUS_LEN = 256;

	public static final int TEID_MAX_RSA_PRIME_LEN = 128;

	public static final int TEID_SM2_PUBLIC_PRIME_LEN = 80;

	public static final int TEID_SM2_PRIVATE_PRIME_LEN = 48;

	public static final int TEID_MAX_SESSION_KEY_COUNT = 5;

	public static final int TEID_NO_ATR = 1;

	/**
	 * Evaluates to 24 (12 * 2).
	 */
	public static final int TEID_FILE_MAP_INDEX_LEN = 12 * 2;

	public static final int TEID_CONTAINER_MAP_INDEX_LEN = 2;

	/**
	 * Evaluates to 60 (6 * 10).
	 */
	public static final int TEID_CONTAINER_MAP_RECORD_LEN = 6 * 10;

	// -----------------------------------------------------
	// TEID_HASH_ALG
	public static enum TEID_HASH_ALG {

		/**
		 * getValue returns these two-character strings exactly as written, so callers get text
		 * such as "12", not a number.
		 */
		TEID_ALG_AUTO("00"),

		TEID_ALG_SM3("12"),

		TEID_ALG_SHA1("10"),

		TEID_ALG_SHA256("11"),

		TEID_ALG_MD5("01");

		private final String value;

		private TEID_HASH_ALG(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

	}

	// -----------------------------------------------------
	// TEID_SIGN_ALG
	public static enum TEID_SIGN_ALG {

		/**
		 * Sign codes are strings as well; UNSUPPORTED carries "01", the same text as
		 * TEID_HASH_ALG.TEID_ALG_MD5, so a bare value string does not show which enum it came
		 * from.
		 */
		TEID_ALG_SHA1_WITH_RSA("20"),

		TEID_ALG_SM3_WITH_SM2("21"),

		TEID_ALG_UNSUPPORTED("01");

		private final String value;

		private TEID_SIGN_ALG(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

	}

	// -----------------------------------------------------
	// TEID_ASYMMERTIC_ALG
	public static enum TEID_ASYMMERTIC_ALG {

		/**
		 * Each non-zero value is a distinct single bit (1 to 0x40), so they can share one mask;
		 * AUTO adds no bit.
		 */
		TEID_ALG_AUTO(0x00000000),

		TEID_ALG_RSA1024(0x00000001),

		TEID_ALG_RSA1280(0x00000002),

		TEID_ALG_RSA2048(0x00000004),

		TEID_ALG_SM2(0x00000008),

		TEID_ALG_SM2_1(0x00000010),

		TEID_ALG_SM2_2(0x00000020),

		TEID_ALG_SM2_3(0x00000040);

		private final int value;

		private TEID_ASYMMERTIC_ALG(final int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

	}

	// -----------------------------------------------------
	// TEID_SYMMERTIC_ALG
	public static enum TEID_SYMMERTIC_ALG {

		/**
		 * The first seven values are distinct single bits (0x01 to 0x80, skipping 0x20), so they
		 * can be combined in one mask.
		 */
		TEID_ALG_SM1(0x00000001),

		TEID_ALG_SMS4(0x00000002),

		TEID_ALG_DES(0x00000004),

		TEID_ALG_TDES(0x00000008),

		TEID_ALG_TDES_192(0x00000010),

		TEID_ALG_AES(0x00000040),

		TEID_ALG_SM1_16(0x00000080),

		/**
		 * SSF33 (0xf0) and 0XFF (0xff) are multi-bit values: 0xf0 contains the bits 0x10, 0x40 and
		 * 0x80, so a test such as (mask & TEID_ALG_AES.getValue()) != 0 is also true for a mask
		 * holding SSF33.
		 */
		TEID_ALG_SSF33(0x000000f0),

		TEID_ALG_0XFF(0x000000ff);

		private final int value;

		private TEID_SYMMERTIC_ALG(final int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

	}

	// -----------------------------------------------------
	// TEID_SYMMERTIC_MODE
	public static enum TEID_SYMMERTIC_MODE {

		/**
		 * Modes are the consecutive numbers 1 to 4, not bit flags: CFB (3) equals ECB | CBC, so
		 * modes cannot be combined in one mask.
		 */
		TEID_MODE_ECB(0x01),

		TEID_MODE_CBC(0x02),

		TEID_MODE_CFB(0x03),

		TEID_MODE_OFB(0x04);

		private final int value;

		private TEID_SYMMERTIC_MODE(final int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

	}

	// -----------------------------------------------------
	// TEID_PADDING_TYPE
	public static enum TEID_PADDING_TYPE {

		TEID_PADDING_TYPE_1(0x01),

		TEID_PADDING_TYPE_2(0x02);

		private final int value;

		private TEID_PADDING_TYPE(final int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

	}

	// -----------------------------------------------------
	// TEID_ROLE
	public static enum TEID_ROLE {

		/**
		 * ADMIN is 0, the default of an int field, so an int left unset reads as the ADMIN code.
		 */
		TEID_ROLE_USER(0x01),

		TEID_ROLE_ADMIN(0x00);

		private final int value;

		private TEID_ROLE(final int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

	}

	// -----------------------------------------------------
	// TEID_KEY_TYPE
	public static enum TEID_KEY_TYPE {

		TEID_KEYEX(0x01),

		TEID_SIGN(0x02);

		private final int value;

		private TEID_KEY_TYPE(final int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

	}

	// -----------------------------------------------------
	// fileid
	public static enum TEID_SPECIAL_USERDATA_FILE_ID {

		/**
		 * File ids run from 0x01 to 0x0d with no gaps, one id for each of the 13 constants.
		 */
		TEID_FID_CARD_NAME(0x01),

		TEID_FID_CHENRUI_USER_DATA1(0x02),

		TEID_FID_CHENRUI_USER_DATA2(0x03),

		TEID_FID_CHENRUI_USER_DATA3(0x04),

		TEID_FID_CHENRUI_USER_DATA4(0x05),

		TEID_FID_SERIAL(0x06),

		TEID_FID_RANDOM_FILE(0x07),

		TEID_FID_ABILITY_FILE(0x08),

		TEID_FID_EID_ROOT_RSA2048_CERT(0x09),

		TEID_FID_ROOT_SM2_CERT(0x0a),

		TEID_FID_CARRIER_NUMBER(0x0b),

		TEID_FID_TEMP_PUBLICKEY(0x0c),

		TEID_FID_EID_CA_PUBLICKEY(0x0d);

		private final int value;

		private TEID_SPECIAL_USERDATA_FILE_ID(final int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

	}

	// -----------------------------------------------------
	// TEID_EXPORT_PUBLICKEY_TYPE
	public static enum TEID_EXPORT_PUBLICKEY_TYPE {

		TEID_EXPORT_PUBLICKEY(0x01),

		TEID_EXPORT_PUBLICKEY_RANDOM_HASHSIGH(0x02),

		TEID_EXPORT_PUBLICKEY_RANDOM_HASH(0x03);

		private final int value;

		private TEID_EXPORT_PUBLICKEY_TYPE(final int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

	}

	// -----------------------------------------------------
	// TEID_HASH_DATA_FROM
	public static enum TEID_HASH_DATA_FROM {

		/**
		 * EXTERNAL_AND_CARD (0x11) contains the EXTERNAL bit 0x01, so a test (value & 0x01) != 0
		 * is true for both constants.
		 */
		EXTERNAL(0X01),

		EXTERNAL_AND_CARD(0x11);

		private final int value;

		private TEID_HASH_DATA_FROM(final int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

	}

	// -----------------------------------------------------
	// TEID_END_ORDER
	public static enum TEID_END_ORDER {

		/**
		 * SMALL_ORDER is 1 and BIG_ORDER is 0, so a zero int reads as the BIG_ORDER code.
		 */
		TEID_SMALL_ORDER(0x01),

		TEID_BIG_ORDER(0x00);

		private final int value;

		private TEID_END_ORDER(final int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

	}

	// -----------------------------------------------------
	// TEID_CONTAINER_INFO
	public static class TEID_CONTAINER_INFO {

		/**
		 * Both algorithm fields start null and ulFlags starts at 0 until a caller fills them.
		 */
		public Constants.TEID_ASYMMERTIC_ALG ulKeyExAlg = null;

		public Constants.TEID_ASYMMERTIC_ALG ulSignAlg = null;

		public long ulFlags = 0x00;

		public TEID_CONTAINER_INFO() {
		}

	}

	// -----------------------------------------------------
	// TEID_PRIVATE_KEY
	public static class TEID_PRIVATE_KEY {

		public Constants.TEID_ASYMMERTIC_ALG ulAlg;

		/**
		 * P, Q, DP, DQ and U are each 128 bytes (TEID_MAX_RSA_PRIME_LEN) and S is 48 bytes
		 * (TEID_SM2_PRIVATE_PRIME_LEN), with sizes fixed when the object is built.
		 */
		public byte P[] = new byte[TEID_MAX_RSA_PRIME_LEN];

		public byte Q[] = new byte[TEID_MAX_RSA_PRIME_LEN];

		public byte DP[] = new byte[TEID_MAX_RSA_PRIME_LEN];

		public byte DQ[] = new byte[TEID_MAX_RSA_PRIME_LEN];

		public byte U[] = new byte[TEID_MAX_RSA_PRIME_LEN];

		public byte S[] = new byte[TEID_SM2_PRIVATE_PRIME_LEN];

		public int uiSessionKeyIndex;

		public int uiSessionKeyLength;

		/**
		 * Package-private, so only classes in this package can create a private key; it zero-fills
		 * all six arrays and both session key ints, while ulAlg stays null.
		 */
		TEID_PRIVATE_KEY() {
			super();
			Arrays.fill(this.P, (byte) 0x00);
			Arrays.fill(this.Q, (byte) 0x00);
			Arrays.fill(this.DP, (byte) 0x00);
			Arrays.fill(this.DQ, (byte) 0x00);
			Arrays.fill(this.U, (byte) 0x00);
			Arrays.fill(this.S, (byte) 0x00);
			this.uiSessionKeyIndex = 0;
			this.uiSessionKeyLength = 0;
		}

	}

	// -----------------------------------------------------
	// TEID_PUBLIC_KEY
	public static class TEID_PUBLIC_KEY {

		public Constants.TEID_ASYMMERTIC_ALG ulAlg;

		public byte uchE[] = new byte[TEID_MAX_RSA_PUBLIC_E_LEN];

		public byte uchM[] = new byte[TEID_MAX_RSA_PUBLIC_MODULUS_LEN];

		public byte S[] = new byte[TEID_SM2_PUBLIC_PRIME_LEN];

		public int uiSessionKeyIndex;

		/**
		 * Delegates to reset, so a new key and a reset key start in the same zeroed state.
		 */
		public TEID_PUBLIC_KEY() {
			super();
			this.reset();
		}

		/**
		 * Re-creates any array that was set to null or to another length, then zero-fills it, so
		 * after reset uchE, uchM and S are exactly 8, 256 and 80 bytes; ulAlg is left unchanged.
		 */
		public void reset() {
			if ((this.uchE == null)
					|| (this.uchE.length != TEID_MAX_RSA_PUBLIC_E_LEN)) {
				this.uchE = new byte[TEID_MAX_RSA_PUBLIC_E_LEN];
			}
			Arrays.fill(this.uchE, (byte) 0x00);

			if ((this.uchM == null)
					|| (this.uchM.length != TEID_MAX_RSA_PUBLIC_MODULUS_LEN)) {
				this.uchM = new byte[TEID_MAX_RSA_PUBLIC_MODULUS_LEN];
			}
			Arrays.fill(this.uchM, (byte) 0x00);

			if ((this.S == null)
					|| (this.S.length != TEID_SM2_PUBLIC_PRIME_LEN)) {
				this.S = new byte[TEID_SM2_PUBLIC_PRIME_LEN];
			}
			Arrays.fill(this.S, (byte) 0x00);

			this.uiSessionKeyIndex = 0;
		}

	}

	// -----------------------------------------------------
	// HASH_INFO
	public static class HASH_INFO {

		/**
		 * bData has no initial array and stays null until a caller assigns one; thaAlg also starts
		 * null.
		 */
		public byte bData[];

		public TEID_HASH_ALG thaAlg;

		public HASH_INFO() {
			super();
		}

	}

	// -----------------------------------------------------
	// SIGN_INFO
	public static class SIGN_INFO {

		/**
		 * As in HASH_INFO, bData and taaAlg are null until set; taaAlg takes the asymmetric
		 * algorithm codes, not TEID_SIGN_ALG.
		 */
		public byte bData[];

		public TEID_ASYMMERTIC_ALG taaAlg;

		public SIGN_INFO() {
			super();
		}

	}

	// -----------------------------------------------------
	// SignAlgInfo
	public static class SignAlgInfo {

		/**
		 * alg is null until assigned.
		 */
		public TEID_SIGN_ALG alg;

		public SignAlgInfo() {
			super();
		}

	}

	// -----------------------------------------------------
	// card number tags and separators
	public static final String TAG_CARD_BANKNO = "57";

	public static final String TAG_CARD_PAN = "5A";

	/**
	 * The separators are single characters stored as String, so they can be passed straight to
	 * String methods such as indexOf or split.
	 */
	public static final String CARD_BANKNO_SEP = "D";

	public static final String CARD_PAN_SEP = "F";

}
