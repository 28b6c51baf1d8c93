/*
 * Groups small mutable result holders with public fields; each nested class carries one or a few
 * values, and most numeric fields start at 0.
 */
package com.cyletra.eid.sdk.data.eiduai;

import java.util.ArrayList;
import java.util.Arrays;

public class UaiInfo {

	public static class PinRetryCount {
		public long ulCount = 0;
	}

	public static class PinMinMaxLen {
		public long ulMin = 0;
		public long ulMax = 0;
	}

	public static class StringResult {
		/**
		 * strData is null until set.
		 */
		public String strData;

	}

	public static class CardInfo {
		public int mCardName;
	}

	public static class ABILITY_INFO {

		public int symmetricItems;
		public int asymmetricItems;
		public int hashItems;

		/**
		 * issuerOrg, idCarrier and reserved are final, so their sizes of 2, 8 and 36 bytes cannot
		 * change; the constructor only zero-fills them.
		 */
		public final byte[] issuerOrg = new byte[2];
		public final byte[] idCarrier = new byte[8];

		public short shDllVer;
		public short shCosVer;
		public short shChipVer;
		public short shJavaVer;

		public short shOfflineFlag;
		public short shFileSystemVer;
		public short shUserAsymAlgType;
		public short shState;

		public final byte[] reserved = new byte[36];

		public ABILITY_INFO() {
			super();

			this.symmetricItems = 0;
			this.asymmetricItems = 0;
			this.hashItems = 0;
			Arrays.fill(this.issuerOrg, (byte) 0x00);
			Arrays.fill(this.idCarrier, (byte) 0x00);
			this.shDllVer = 0;
			this.shCosVer = 0;
			this.shChipVer = 0;
			this.shJavaVer = 0;
			this.shOfflineFlag = 0;
			this.shFileSystemVer = 0;
			this.shUserAsymAlgType = 0;
			this.shState = 0;
			Arrays.fill(this.reserved, (byte) 0x00);

		}
	}

	public static class PinResult {
		public boolean bIsLock;
		public int iRetryNum;
	}

	public static class UserDataInfo {
		/**
		 * arrList starts empty and ulDataLen starts at 0; nothing here keeps that length in step
		 * with the list size.
		 */
		public ArrayList<Byte> arrList = new ArrayList<Byte>();
		public int ulDataLen = 0;
	}

	public static class IntResult {
		public int iResult;
	}

	public static class FileInfo {
		public int ulFileID = 0;
		public int ulFileLen = 0;
	}
}
