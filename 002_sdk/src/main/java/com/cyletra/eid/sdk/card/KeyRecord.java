package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.defines.common.alg.AsymmetricAlg;

import java.util.ArrayList;
import java.util.Arrays;

public final class KeyRecord {
	public AsymmetricAlg 		exchangeAlg;
	
	public short 				exchangeCertFile;
	public short 				exchangePrivateKeyFile;
	public short 				exchangePublicKeyFile;
	
	public byte[] 				keyData;
	
	public AsymmetricAlg 		signAlg;
	public short 				signCertFile;
	public short 				signPrivateKeyFile;
	public short 				signPublicKeyFile;
	
	/**
	 * The buffer size matches the 40 bytes parse copies; keyData is reused, never reallocated.
	 */
	KeyRecord() {
		// allocate buffer
		keyData = new byte[40];
		
		reset();
	}
	
	public final void reset() {
		Arrays.fill(keyData, (byte)0);
		
		exchangeAlg = null;
		signAlg = null;

		exchangeCertFile = exchangePrivateKeyFile = exchangePublicKeyFile = 0;
		signCertFile = signPrivateKeyFile = signPublicKeyFile = 0;
	}
	
	/**
	 * Layout from dataOffset: 40 key bytes, the key-exchange algorithm byte, the sign algorithm
	 * byte, six two-byte file ids, and one skipped byte. With dataOffset 0, the file ids occupy
	 * indices 42 to 53 and the last read is index 59, so at least dataOffset + 60 elements are
	 * needed. Otherwise get throws.
	 */
	public final void parse(ArrayList<Byte> data, int dataOffset) {
		// key data
		for (int i = 0; i < 40; i++) {
			keyData[i] = data.get(dataOffset + i);
		}
		dataOffset += 40;
		
		// algorithm
		switch (data.get(dataOffset)) {
		case 1:
			exchangeAlg = AsymmetricAlg.TEID_ALG_RSA1024;
			break;
			
		case 32:
			exchangeAlg = AsymmetricAlg.TEID_ALG_RSA1280;
			break;		
			
		case 2:
			exchangeAlg = AsymmetricAlg.TEID_ALG_RSA2048;
			break;
			
		case 4:
			exchangeAlg = AsymmetricAlg.TEID_ALG_SM2;
			break;
	
		default:
			exchangeAlg = null;
			break;
		}
		dataOffset++;
		
		switch (data.get(dataOffset)) {
		case 1:
			signAlg = AsymmetricAlg.TEID_ALG_RSA1024;
			break;
			
		case 32:
			signAlg = AsymmetricAlg.TEID_ALG_RSA1280;
			break;		
			
		case 2:
			signAlg = AsymmetricAlg.TEID_ALG_RSA2048;
			break;
			
		case 4:
			signAlg = AsymmetricAlg.TEID_ALG_SM2;
			break;
	
		default:
			signAlg = null;
			break;
		}
		dataOffset++;
		
		// file ids (6)
		exchangeCertFile = ApduBuilder.toShort(data.get(dataOffset), data.get(dataOffset + 1));
		dataOffset += 2;
		
		exchangePrivateKeyFile = ApduBuilder.toShort(data.get(dataOffset), data.get(dataOffset + 1));
		dataOffset += 2;
		
		exchangePublicKeyFile = ApduBuilder.toShort(data.get(dataOffset), data.get(dataOffset + 1));
		dataOffset += 2;
		
		signCertFile = ApduBuilder.toShort(data.get(dataOffset), data.get(dataOffset + 1));
		dataOffset += 2;
		
		signPrivateKeyFile = ApduBuilder.toShort(data.get(dataOffset), data.get(dataOffset + 1));
		dataOffset += 2;
		
		signPublicKeyFile = ApduBuilder.toShort(data.get(dataOffset), data.get(dataOffset + 1));
		dataOffset += 2;
		
		// reserved bytes after one skipped byte, read in reverse order
		dataOffset += 1;
		byte reserved = data.get(dataOffset + 4);
		reserved = data.get(dataOffset + 3);
		reserved = data.get(dataOffset + 2);
		reserved = data.get(dataOffset + 1);
	}
};
