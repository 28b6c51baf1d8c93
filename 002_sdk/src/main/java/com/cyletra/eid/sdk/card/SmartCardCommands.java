/*
 * Sends APDUs to an eID smart card through cardReader and turns the replies into SDK results and
 * error codes. Most methods build an ApduCommand on cardHandle, send it with cardReader.sendApdu,
 * treat status word 0x9000 as success and otherwise return 0xE0100000 ORed with the status word,
 * keeping the latest code in the inherited lastError. File reads go through selectFile and
 * sendSelectCommand before readRecord issues chunked READ BINARY commands, and readAbilityInfo and
 * readPublicKey parse fixed layouts out of records read that way. selectApplication either checks
 * file 0x4000 or walks the file table of cardChannel, and reset and ensureApplicationSelected both
 * go through it.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.apdu.ApduCommand;
import com.cyletra.eid.sdk.apdu.ByteUtils;
import com.cyletra.eid.sdk.defines.base.ByteResult;
import com.cyletra.eid.sdk.defines.base.IntResult;
import com.cyletra.eid.sdk.defines.common.AbilityInfo;
import com.cyletra.eid.sdk.defines.common.alg.AsymmetricAlg;
import com.cyletra.eid.sdk.defines.common.alg.HashAlg;
import com.cyletra.eid.sdk.defines.common.pin.PinLenRange;
import com.cyletra.eid.sdk.defines.common.pin.PinResult;
import com.cyletra.eid.sdk.defines.filesystem.ByteOrder;
import com.cyletra.eid.sdk.defines.filesystem.SignBuffer;
import com.cyletra.eid.sdk.defines.filesystem.SignContext;
import com.cyletra.eid.sdk.defines.filesystem.alg.FileMeta;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sets the inherited limits in its constructor and implements the card operations; the int fields
 * set there are read by the checks and encoders in the methods below.
 */
public final class SmartCardCommands extends CardOperation
{
	public SmartCardCommands()
	{
		// PINs of 4 to 12 characters are accepted, and getPinLenRange reports this range.
		minRange = 4;
		maxRange = 12;
		// maxSize is 32767 and maxCount is 65535; readRecord checks its offset with
		// isWithinMaxSize, and verify, sign and readPublicKey check keyId with isWithinMaxCount.
		maxSize = 32 * 1024 - 1;
		maxCount = 64 * 1024 - 1;
		// lcWidth is the width passed to intToByteList when sign, verify and executeCommand
		// encode Lc.
		lcWidth = 1;
		// cardHandle is the handle given to every ApduCommand built in this class.
		cardHandle = 4096;
		// readChunkSize is the largest chunk readRecord requests per READ BINARY.
		readChunkSize = 240;
		byte[] dllVer = {1, 2, 3, 4};
	}
	
	/**
	 * Copies the constructor's PIN length limits into the caller's object, which must not be null,
	 * and returns 0.
	 */
	@Override
	public long getPinLenRange(PinLenRange pinLenRange)
	{
		pinLenRange.min = minRange;
		pinLenRange.max = maxRange;
		lastError = 0;
		return lastError;
	}
	
	@Override
	public long verifyPin( String pin, PinResult pinResult )
	{
		// 0xE0130019L is returned when cardReader is null; once a reader is present it is replaced
		// by 0xE0100001L, which is returned for a PIN outside the accepted length.
		lastError = 0xE0130019L;
		if (null == cardReader)
		{
			return lastError;
		}
		
        ApduCommand apduCommand = new ApduCommand( cardHandle, ApduCommand.CardType.EID_SMARTCARD );
		lastError = 0xE0100001L;
		
		// pin must not be null, and only its character count is checked, so a 3-character PIN
		// returns 0xE0100001L before anything is sent.
		if (!isWithinRange(pin.length()))
		{
			return lastError;
		}

        // The retry count and lock flag are cleared before sending, so after a conversion or
        // reader failure the caller sees cleared values rather than ones left from an earlier
        // call.
        if(null != pinResult) {
            pinResult.isLock = false;
            pinResult.retryNum = 0;
        }
        String strFullPin = new String(pin);
        // An odd-length PIN gets a trailing F so the string has an even number of characters, e.g.
        // 12345 becomes 12345F before ByteUtils.fromHex.
        if (strFullPin.length() % 2 == 1)
        {
        	strFullPin = strFullPin + "F";
        }
        byte[] pinBytes = ByteUtils.fromHex( strFullPin );
        // An empty conversion result is reported as 0xE0100005L and no command is sent.
        if (0 == pinBytes.length)
        {
        	lastError = 0xE0100005L;
        	return lastError;
        }

        // VERIFY (INS 0x20) with P1 and P2 zero; Lc is the converted byte count, so a 3-byte
        // result is sent with Lc 03.
        apduCommand.setCommand( (byte)0x00, (byte)0x20, (byte)0x00, (byte)0x00, new byte [] { (byte)pinBytes.length }, pinBytes );

        ByteResult statusWord = new ByteResult();
        ByteResult recvData = new ByteResult();
        
        // A transport failure from sendApdu is returned unchanged and pinResult keeps its cleared
        // values.
        lastError = cardReader.sendApdu( apduCommand.toBytes(), recvData, statusWord );
        if (0 != lastError) {
            return lastError;
        }

        // The status word is read big-endian, so the bytes 63 62 give 0x6362.
        int sw1sw2 = ByteUtils.beBytesToInt( statusWord.data );
        if ( 0x9000 != sw1sw2 ) {
            if(null != pinResult) {
                if ((sw1sw2 & 0x0000FFFF) == 0x00006983) { // verifyPin pin locked
                    pinResult.isLock = true;
                } else if ((sw1sw2 & 0x0000FFF0) == 0x00006360) { //has [Num] time verifyPin to go!
                    // The low nibble is the number of tries left: 0x6362 yields retryNum 2, while
                    // 0x6360 yields 0 and also sets isLock.
                    pinResult.retryNum = (sw1sw2 & 0x0000000F);
                    if(0 == pinResult.retryNum) {
                        pinResult.isLock = true;
                    }
                }
            }
            
            // The status word is kept in the low bits of the returned code, e.g. 0x6983 becomes
            // 0xE0106983.
            lastError = 0xE0100000L | sw1sw2;
            return lastError;
        }

        lastError = 0;
        return lastError;
    }
	
	@Override
	public long changePin( String oldPin, String newPin, PinResult pinResult )
	{
		lastError = 0xE0130019L;
		if (null == cardReader)
		{
			return lastError;
		}
		
        ApduCommand apduCommand = new ApduCommand( cardHandle, ApduCommand.CardType.EID_SMARTCARD );
		lastError = 0xE0100001L;
		
		// Both PINs must pass the same length check, and neither may be null.
		if (!isWithinRange(oldPin.length()) || !isWithinRange(newPin.length()))
		{
			return lastError;
		}

        if(null != pinResult) {
            pinResult.isLock = false;
            pinResult.retryNum = 0;
        }
        String strFullOldPin = new String(oldPin);
        String strFullNewPin = new String(newPin);
        // Each PIN is padded to even length on its own, e.g. an old PIN 123 becomes 123F while a
        // new PIN 1234 stays as it is.
        if (strFullOldPin.length() % 2 == 1)
        {
        	strFullOldPin = strFullOldPin + "F";
        }
        if (strFullNewPin.length() % 2 == 1)
        {
        	strFullNewPin = strFullNewPin + "F";
        }
        byte[] oldPinBytes = ByteUtils.fromHex( strFullOldPin );
        byte[] newPinBytes = ByteUtils.fromHex( strFullNewPin );
        if (0 == oldPinBytes.length || 0 == newPinBytes.length)
        {
        	lastError = 0xE0100005L;
        	return lastError;
        }
        byte[] _apdu = new byte[1];
        // Lc counts both converted PINs plus the 0xFF separator placed between them: with 2 bytes
        // for each PIN it is 2 + 1 + 2 = 5.
        _apdu[0] = (byte)(oldPinBytes.length + 1 + newPinBytes.length);
        ArrayList<Byte> pinBytes = ByteUtils.toByteList( oldPinBytes );
        pinBytes.add((byte)0xff);
        pinBytes.addAll( ByteUtils.toByteList( newPinBytes ));
        apduCommand.setCommand( (byte)0x80, (byte)0x5E, (byte)0x01, (byte)0x00, _apdu, pinBytes );

        ByteResult statusWord = new ByteResult();
        ByteResult recvData = new ByteResult();

        lastError = cardReader.sendApdu( apduCommand.toBytes(), recvData, statusWord );
        if (0 != lastError) {
            return lastError;
        }

        int sw1sw2 = ByteUtils.beBytesToInt( statusWord.data );
        // The status word is read the same way as in verifyPin, including the retry nibble and the
        // lock flag.
        if ( 0x9000 != sw1sw2 ) {
            if(null != pinResult) {
                if ((sw1sw2 & 0x0000FFFF) == 0x00006983) { // verifyPin pin locked
                    pinResult.isLock = true;
                } else if ((sw1sw2 & 0x0000FFF0) == 0x00006360) { //has [Num] time verifyPin to go!
                    pinResult.retryNum = (sw1sw2 & 0x0000000F);
                    if(0 == pinResult.retryNum) {
                        pinResult.isLock = true;
                    }
                }
            }

            lastError = 0xE0100000L | sw1sw2;
            return lastError;
        }

        lastError = 0;
        return lastError;
    }

    @Override
    public long reset() {
    	// Resetting runs the full reselect path of selectApplication.
    	return selectApplication(true);
    }

    @Override
    public long readRecord(int fileId, int offset, int length, ArrayList<Byte> items) {
        if (null == cardReader) {
            lastError = 0xE0130019L;
            return lastError;
        }
        
        // The start offset goes through isWithinMaxSize against maxSize (32767); a rejected offset
        // returns 0xE010001EL.
        if (!isWithinMaxSize(offset)) {
            return 0xE010001EL;
        }

        // The file must be selected by ID before READ BINARY can address it, and a failed SELECT
        // is returned unchanged.
        long selectResult = selectFile( fileId );
        if (0 != selectResult) {
            return selectResult;
        }

        int remainBytes = length;
        int curOffset = offset;
        // A length of 0 hands the whole read to readBinary from the given offset instead of
        // running the chunk loop.
        if(0 == remainBytes) {
            return readBinary(fileId, curOffset, items);
        } else {
            ApduCommand apduCommand = null;
            while(remainBytes > 0) {
                // The running offset is split into P1 (high byte) and P2 (low byte), so offset
                // 0x0102 sends P1 01 and P2 02; bits above the low 16 are dropped.
                byte p1 = (byte)((curOffset >> 8) & 0xFF);
                byte p2 = (byte)(curOffset & 0xFF);
                // Each READ BINARY asks for at most readChunkSize (240) bytes. A length of 500 is read
                // as 240, 240 and then 20.
                byte readLen = readChunkSize < remainBytes ? (byte)readChunkSize : (byte)remainBytes;
                apduCommand = new ApduCommand( cardHandle, ApduCommand.CardType.EID_SMARTCARD );
                apduCommand.setCommand( (byte)0x00, (byte)0xB0, p1, p2, new byte[] { readLen } );

                ByteResult recvData = new ByteResult();
                ByteResult statusWord = new ByteResult();
                
                long sendResult = cardReader.sendApdu( apduCommand.toBytes(), recvData, statusWord );
                if (0 != sendResult) {
                    lastError = sendResult;
                    return lastError;
                }

                int sw1sw2 = ByteUtils.beBytesToInt( statusWord.data );
                // Any status other than 9000 ends the loop, and bytes from earlier chunks stay in
                // items.
                if ( 0x9000 != sw1sw2 ) {
                    lastError = 0xE0100000L | sw1sw2;
                    return lastError;
                }

                // Received bytes are appended after whatever the caller already put in items.
                if(null != recvData.data) {
                    for(int i = 0; i < recvData.data.length; ++i) {
                        items.add(recvData.data[i]);
                    }
                }

                // 240 cast to byte is negative, so the chunk size is masked back to 0..255
                // before it advances the offset, also when no data came back.
                curOffset += (readLen & 0xFF);
                remainBytes -= (readLen & 0xFF);
            }
        }

        return 0;
    }

    /**
     * Sends SELECT (INS 0xA4, P2 0) in one of two modes: P1 0 selects by fileId encoded in 2 bytes
     * by intToByteList, and P1 4 selects by the name bytes in items. Lc is the single byte _len,
     * so a name longer than 255 bytes does not fit. Any other P1 returns 0xE0100005L without
     * sending.
     */
    private long sendSelectCommand(byte p1, int fileId, ArrayList<Byte> items) {
        if (null == cardReader) {
            lastError = 0xE0130019L;
            return lastError;
        }
        
        ArrayList<Byte> _apdu = new ArrayList<Byte>();
        byte _len;
        ArrayList<Byte> tmpByteArray = null;
        switch (p1) {
        case 0: {
            _len = (byte)2;
            tmpByteArray = ByteUtils.intToByteList( fileId, 2 );
                }
            break;
        case 4:
            // Lc is the name length, e.g. a 7-byte name sends Lc 07 followed by those 7 bytes.
            _len = (byte)(items.size());
            tmpByteArray = new ArrayList<Byte>(items);
            break;
        default:
            return 0xE0100005L;
        }
        _apdu.add(_len);

        ApduCommand apduCommand  = new ApduCommand( cardHandle, ApduCommand.CardType.EID_SMARTCARD );
        apduCommand.setCommand( (byte)0x00, (byte)(0xA4 & 0xFF), p1, (byte)0x00, _apdu, tmpByteArray );

        ByteResult recvData = new ByteResult();
        ByteResult statusWord = new ByteResult();

        long sendResult = cardReader.sendApdu( apduCommand.toBytes(), recvData, statusWord );
        if (0 != sendResult) {
            lastError = sendResult;
            return lastError;
        }

        int sw1sw2 = ByteUtils.beBytesToInt( statusWord.data );
        if ( 0x9000 != sw1sw2 ) {
        	lastError = 0xE0100000L | sw1sw2;
            return lastError;
        }

        return 0;
    }

    @Override
    public long selectFile(int fileId) {
    	// The empty list only fills the parameter; the P1 0 path encodes fileId itself and ignores
    	// items.
    	ArrayList<Byte> nullData = new ArrayList<Byte>();
    	return sendSelectCommand((byte)0, fileId, nullData);
    }

    @Override
    public long readAbilityInfo(AbilityInfo abilityInfo) {
        ArrayList<Byte> records = new ArrayList<Byte>();
        // Reads 64 bytes (128 / 2) from offset 0 of file 0x4000, which fits in one READ BINARY
        // chunk. Every field below is taken from a fixed offset in those bytes, so the reply must
        // be at least 64 bytes long, or System.arraycopy throws.
        long readResult = readRecord( 0x4000, 0x0000, 128 / 2, records );
        if (0 != readResult) {
            return readResult;
        }
        
        byte [] tempBuff = ByteUtils.toByteArray( records );
        byte [] endianBuff = null;
        byte [] inputBuff = null;
        ArrayList<Byte> tempRecords = null;

        endianBuff = new byte[1];
        Arrays.fill(endianBuff, (byte)0x00);
        System.arraycopy( tempBuff, 16, endianBuff, 0, endianBuff.length );
        // Byte 16 becomes shDllVer through a signed cast, so 0x80 would read as -128; byte 23 for
        // shOfflineFlag is handled the same way.
        abilityInfo.shDllVer = (short)endianBuff[0];
        
        endianBuff = new byte[2];
        Arrays.fill(endianBuff, (byte)0x00);
        System.arraycopy( tempBuff, 19, endianBuff, 0, endianBuff.length );
        // The pairs at offsets 19, 21 and 17 go through reversedPairToByteList before
        // beBytesToShort, while the pair at 24 is passed to beBytesToShort directly.
        tempRecords = ByteUtils.reversedPairToByteList(endianBuff, 2 );
        inputBuff = ByteUtils.toByteArray(tempRecords);
        abilityInfo.shChipVer = ByteUtils.beBytesToShort( inputBuff );
        
        endianBuff = new byte[2];
        Arrays.fill(endianBuff, (byte)0x00);
        System.arraycopy( tempBuff, 21, endianBuff, 0, endianBuff.length );
        tempRecords = ByteUtils.reversedPairToByteList(endianBuff, 2 );
        inputBuff = ByteUtils.toByteArray(tempRecords);
        abilityInfo.shJavaVer = ByteUtils.beBytesToShort( inputBuff );
        
        endianBuff = new byte[1];
        Arrays.fill(endianBuff, (byte)0x00);
        System.arraycopy( tempBuff, 23, endianBuff, 0, endianBuff.length );
        abilityInfo.shOfflineFlag = (short)endianBuff[0];

        endianBuff = new byte[2];
        Arrays.fill(endianBuff, (byte)0x00);
        System.arraycopy( tempBuff, 17, endianBuff, 0, endianBuff.length );
        tempRecords = ByteUtils.reversedPairToByteList(endianBuff, 2 );
        inputBuff = ByteUtils.toByteArray(tempRecords);
        abilityInfo.shCosVer = ByteUtils.beBytesToShort(inputBuff);

        endianBuff = new byte[2];
        Arrays.fill(endianBuff, (byte)0x00);
        System.arraycopy( tempBuff, 0, endianBuff, 0, endianBuff.length );
        // The three 2-byte counts at offsets 0, 2 and 4 are read with beBytesToInt, so the bytes
        // 00 03 give 3.
        abilityInfo.symmetricItems = ByteUtils.beBytesToInt( endianBuff );

        endianBuff = new byte[2];
        Arrays.fill(endianBuff, (byte)0x00);
        System.arraycopy( tempBuff, 2, endianBuff, 0, endianBuff.length );
        abilityInfo.asymmetricItems = ByteUtils.beBytesToInt( endianBuff );

        endianBuff = new byte[2];
        Arrays.fill(endianBuff, (byte)0x00);
        System.arraycopy( tempBuff, 4, endianBuff, 0, endianBuff.length );
        abilityInfo.hashItems = ByteUtils.beBytesToInt( endianBuff );

        endianBuff = new byte[2];
        Arrays.fill(endianBuff, (byte)0x00);
        System.arraycopy( tempBuff, 24, endianBuff, 0, endianBuff.length );
        abilityInfo.shFileSystemVer = ByteUtils.beBytesToShort( endianBuff );

        // Byte 26 is stored without conversion, and byte 27 is not read.
        abilityInfo.shUserAsymAlgType = tempBuff[26];
        // The destination arrays must already exist with room for 2, 8 and 36 bytes; offsets 6–7,
        // 8–15 and 28–63 are copied raw.
        System.arraycopy( tempBuff, 6, abilityInfo.issuerOrg, 0, 2 );

        System.arraycopy( tempBuff, 8, abilityInfo.idCarrier, 0, 8 );

        System.arraycopy( tempBuff, 28, abilityInfo.reserved, 0, 36 );

        return 0;
    }

    @Override
    public long ensureApplicationSelected( boolean isEnable ) {
    	// selectApplication(false) runs for any value of isEnable.
    	return selectApplication(false);
    }

    /**
     * Returns 0 on success, or the error of the SELECT that stopped the walk or the fallback;
     * reset passes true and ensureApplicationSelected passes false.
     */
    @Override
    public long selectApplication( boolean reselect ) {
    	int i = -1;
    	long result = 0;
    	boolean fileGroupLock = false;
    	boolean fileUnitLock = false;
    	
    	// The entries list is read straight from cardChannel, so cardChannel must be set before
    	// this runs.
    	CardChannel fileTable  = cardChannel;
    	ArrayList<FileTable.FileEntry> fileEntry =  fileTable.entries;
        fileUnitLock = true;
        // Without reselect this returns at once when file 0x4000 can be selected. A reselect, or a
        // failed SELECT of 0x4000, walks the file table below.
        fileGroupLock = !reselect && (0 == selectFile( 0x4000 ));
        // fileUnitLock is true on entry, so it becomes false only when no reselect was requested
        // and the SELECT of 0x4000 failed.
        if (fileGroupLock) {
            fileUnitLock = true;
        } else if (!reselect) {
            fileUnitLock = false;
        }

        if (fileUnitLock && !reselect) {
            return 0;
        }

        // Entries with a nonzero id are selected by ID, and entries with ID 0 are selected by
        // their name bytes. The walk stops at the first failing SELECT.
        for (i = 0; i < fileEntry.size(); ++i) {
            // Entries are selected in table order; an empty table leaves result at 0, and the
            // method returns 0.
            if (0 != fileEntry.get(i).id) {
            	ArrayList<Byte>	nullData = new ArrayList<Byte>();
                result = sendSelectCommand((byte)0x00 , fileEntry.get(i).id , nullData );
                if (result != 0) {
                    break;
                }
            } else {
                ArrayList<Byte> records = fileEntry.get(i).name;
                result = sendSelectCommand( (byte)0x04 , 0x0000 , records );
                if (result != 0) {
                    break;
                }
            }
        }

        // After a failed walk, every entry with a non-empty name is selected by name and ID-only
        // entries are skipped. The first failure there is returned, and if no entry has a name the
        // walk's error is returned. If all named SELECTs succeed, 0 is returned even though the
        // walk failed.
        if (0 != result) {
        	boolean isSuccess = false;
            for (i = 0; i < fileEntry.size(); ++i) {
                if(null == fileEntry.get(i).name || 0 == fileEntry.get(i).name.size()) {
                    continue;
                }

                isSuccess = true;
                ArrayList<Byte> clearCacheData = fileEntry.get(i).name;
                result = sendSelectCommand( (byte)0x04, 0x0000 , clearCacheData );
                if (0 != result) {
                    return result;
                }
            }
            if(!isSuccess) {
            	return result;
            }
        }
        return 0;
    }

    @Override
    public long getChallenge(int length, ArrayList<Byte> random) {
        lastError = 0xE0130019L;
        if (null == cardReader) {
            return lastError;
        }
        
        ApduCommand apduCommand = new ApduCommand( cardHandle, ApduCommand.CardType.EID_SMARTCARD );
        lastError = 0xE0100001L;
        
        // GET CHALLENGE (INS 0x84) is built as a raw 5-byte APDU with no data field, the last byte
        // being Le, so a length of 300 requests 44 bytes and 256 sends 00.
        byte [] apdu = new byte[] { 0x00, (byte)0x84, 0x00, 0x00, 0x00 };
        apdu[4] = 8;
        // Le takes the low byte of length. For example, 8 requests eight bytes.
        apdu[4] = (byte)length;
        ByteResult recvData = new ByteResult();
        ByteResult statusWord = new ByteResult();

        apduCommand.setCommand( apdu );
        lastError = cardReader.sendApdu( apduCommand.toBytes(), recvData, statusWord );
        if (0 != lastError) {
            return lastError;
        }

        int sw1sw2 = ByteUtils.beBytesToInt( statusWord.data );
        if ( 0x9000 != sw1sw2 ) {
            lastError = 0xE0100000L | sw1sw2;
            return lastError;
        }

        // The bytes are appended after anything already in random; a 9000 reply must carry data
        // here, because recvData.data is read without a null check.
        for(int i = 0; i < recvData.data.length; ++i) {
            random.add(recvData.data[i]);
        }
        
        lastError = 0;
        return lastError;
    }

    @Override
    public long verify( AsymmetricAlg algorithm, int keyId, ArrayList<Byte> signature, ArrayList<Byte> hash ) {
        lastError = 0xE0130019L;
        if (null == cardReader) {
            return lastError;
        }
        
    	ApduCommand apduCommand = new ApduCommand( cardHandle, ApduCommand.CardType.EID_SMARTCARD );
        lastError = 0xE0100001L;
        // keyId is checked with isWithinMaxCount against maxCount (65535) and is later sent as two
        // bytes, high byte first.
        if (!isWithinMaxCount(keyId)) {
            return lastError;
        }

        ArrayList<Byte> _apdu = new ArrayList<Byte>();
        byte [] _param = new byte[4];
        // Each case sets the header and starts the data field with C0 02 and the two key ID bytes,
        // then C1 and a BER length that matches the required signature size: 81 80 is 128, 81 A0
        // is 160, 82 01 00 is 256 and 82 00 60 is 96.
        switch (algorithm) {
        case TEID_ALG_RSA1024:
            // A signature whose size differs from the key size returns 0xE0100006L before anything
            // is sent; for RSA1024 that size is 1024 / 8 = 128 bytes.
            if (signature.size() != 1024 / 8) {
                lastError = 0xE0100006L;
                return lastError;
            }
            // The RSA cases share CLA 0x80, INS 0x46 and P1 0xC0, and differ only in P2: 0 for
            // 1024, 1 for 1280 and 2 for 2048.
            _param[0] = (byte)0x80;
            _param[1] = (byte)0x46;
            _param[2] = (byte)0xC0;
            _param[3] = (byte)0x00;
            _apdu.add((byte)0xC0);
            _apdu.add((byte)0x02);
            _apdu.add((byte)((keyId >> 8) & 0xFF));
            _apdu.add((byte)(keyId & 0xFF));
            _apdu.add((byte)0xC1);
            _apdu.add((byte)0x81);
            _apdu.add((byte)0x80);
            break;
            
        case TEID_ALG_RSA1280:
            if (signature.size() != 1280 / 8) {
                lastError = 0xE0100006L;
                return lastError;
            }
            _param[0] = (byte)0x80;
            _param[1] = (byte)0x46;
            _param[2] = (byte)0xC0;
            _param[3] = (byte)0x01;
            _apdu.add((byte)0xC0);
            _apdu.add((byte)0x02);
            _apdu.add((byte)((keyId >> 8) & 0xFF));
            _apdu.add((byte)(keyId & 0xFF));
            _apdu.add((byte)0xC1);
            _apdu.add((byte)0x81);
            _apdu.add((byte)0xA0);
            break;
            
        case TEID_ALG_RSA2048:
            if (signature.size() != 2048 / 8) {
                lastError = 0xE0100006L;
                return lastError;
            }
            _param[0] = (byte)0x80;
            _param[1] = (byte)0x46;
            _param[2] = (byte)0xC0;
            _param[3] = (byte)0x02;
            _apdu.add((byte)0xC0);
            _apdu.add((byte)0x02);
            _apdu.add((byte)((keyId >> 8) & 0xFF));
            _apdu.add((byte)(keyId & 0xFF));
            _apdu.add((byte)0xC1);
            _apdu.add((byte)0x82);
            _apdu.add((byte)0x01);
            _apdu.add((byte)0x00);
            break;
        case TEID_ALG_SM2:
            // SM2 requires 256 / 8 * 3 = 96 bytes and uses INS 0x4C with P1 and P2 zero.
            if (signature.size() != 256 / 8 * 3) {
                lastError = 0xE0100006L;
                return lastError;
            }
            _param[0] = (byte)0x80;
            _param[1] = (byte)0x4C;
            _param[2] = (byte)0x00;
            _param[3] = (byte)0x00;
            _apdu.add((byte)0xC0);
            _apdu.add((byte)0x02);
            _apdu.add((byte)((keyId >> 8) & 0xFF));
            _apdu.add((byte)(keyId & 0xFF));
            _apdu.add((byte)0xC1);
            _apdu.add((byte)0x82);
            _apdu.add((byte)0x00);
            _apdu.add((byte)0x60);
            break;
            
        // Any other algorithm returns 0xE0100007L.
        default:
            lastError = 0xE0100007L;
            return lastError;
        }

        _apdu.addAll( signature );
        // Lc is the whole data field length, written with lcWidth as the width. For RSA1024
        // that is 7 + 128 = 135.
        apduCommand.setCommand( _param, ByteUtils.intToByteList( _apdu.size(), lcWidth ), _apdu );
                      
        ByteResult statusWord = new ByteResult();
        ByteResult recvData = new ByteResult();
        
        lastError = cardReader.sendApdu( apduCommand.toBytes(), recvData, statusWord );
        if (0 != lastError) {
            return lastError;
        }

        int sw1sw2 = ByteUtils.beBytesToInt( statusWord.data );
        if ( 0x9000 != sw1sw2 ) {
            lastError = 0xE0100000L | sw1sw2;
            return lastError;
        }

        // The card's reply is appended to hash, which is the output list here; a success with no
        // data leaves it unchanged.
        if(null != recvData.data) {
            for( int i = 0; i < recvData.data.length; ++ i) {
            	hash.add(recvData.data[i]);
            }
        }
        
        lastError = 0;
        return lastError;
    }

    @Override
    public long sign( AsymmetricAlg algorithm, int keyId, ArrayList<Byte> hash, ArrayList<Byte> signature ) {
        lastError = 0xE0130019L;
        if (null == cardReader) {
            return lastError;
        }
        
    	ApduCommand apduCommand = new ApduCommand( cardHandle, ApduCommand.CardType.EID_SMARTCARD );
        lastError = 0xE0100001L;
        if (!isWithinMaxCount(keyId)) {
            return lastError;
        }

        ArrayList<Byte> _apdu = new ArrayList<Byte>();
        byte [] _param = new byte[4];
        // The input size check follows verify: each RSA input must equal the key size (128, 160 or
        // 256 bytes), not a digest length.
        switch (algorithm) {
        case TEID_ALG_RSA1024:
            if (hash.size() != 1024 / 8) {
                lastError = 0xE0100006L;
                return lastError;
            }
            // RSA signing uses INS 0x48 and P1 0x40, with P2 set to 0, 1 or 2 by key size as in
            // verify.
            _param[0] = (byte)0x80;
            _param[1] = (byte)0x48;
            _param[2] = (byte)0x40;
            _param[3] = (byte)0x00;
            // Signing uses tag C2 for the key instead of the C0 used by verify. The card's
            // output is appended to signature.
            _apdu.add((byte)0xC2);
            _apdu.add((byte)0x02);
            _apdu.add((byte)((keyId >> 8) & 0xFF));
            _apdu.add((byte)(keyId & 0xFF));
            _apdu.add((byte)0xC1);
            _apdu.add((byte)0x81);
            _apdu.add((byte)0x80);
            break;
            
        case TEID_ALG_RSA1280:
            if (hash.size() != 1280 / 8) {
                lastError = 0xE0100006L;
                return lastError;
            }
            _param[0] = (byte)0x80;
            _param[1] = (byte)0x48;
            _param[2] = (byte)0x40;
            _param[3] = (byte)0x01;
            _apdu.add((byte)0xC2);
            _apdu.add((byte)0x02);
            _apdu.add((byte)((keyId >> 8) & 0xFF));
            _apdu.add((byte)(keyId & 0xFF));
            _apdu.add((byte)0xC1);
            _apdu.add((byte)0x81);
            _apdu.add((byte)0xA0);
            break;
            
        case TEID_ALG_RSA2048:
            if (hash.size() != 2048 / 8) {
                lastError = 0xE0100006L;
                return lastError;
            }
            _param[0] = (byte)0x80;
            _param[1] = (byte)0x48;
            _param[2] = (byte)0x40;
            _param[3] = (byte)0x02;
            _apdu.add((byte)0xC2);
            _apdu.add((byte)0x02);
            _apdu.add((byte)((keyId >> 8) & 0xFF));
            _apdu.add((byte)(keyId & 0xFF));
            _apdu.add((byte)0xC1);
            _apdu.add((byte)0x82);
            _apdu.add((byte)0x01);
            _apdu.add((byte)0x00);
            break;
        case TEID_ALG_SM2:
            // SM2 signing expects a 32-byte input, announced after C1 as 82 00 20.
            if (hash.size() != 32) {
                lastError = 0xE0100006L;
                return lastError;
            }
            _param[0] = (byte)0x80;
            // SM2 signing uses INS 0x4E, so the data field is C2 02, the key ID, C1 82 00 20 and
            // the 32 input bytes, 40 bytes in all.
            _param[1] = (byte)0x4E;
            _param[2] = (byte)0x00;
            _param[3] = (byte)0x00;
            _apdu.add((byte)0xC2);
            _apdu.add((byte)0x02);
            _apdu.add((byte)((keyId >> 8) & 0xFF));
            _apdu.add((byte)(keyId & 0xFF));
            _apdu.add((byte)0xC1);
            _apdu.add((byte)0x82);
            _apdu.add((byte)0x00);
            _apdu.add((byte)0x20);
            break;
            
        default:
            lastError = 0xE0100007L;
            return lastError;
        }

        _apdu.addAll( hash );
        // Lc is the data length written in lcWidth bytes, e.g. 7 + 160 = 167 for RSA1280.
        apduCommand.setCommand(_param, ByteUtils.intToByteList(_apdu.size(), lcWidth), _apdu );

        ByteResult recvData = new ByteResult();
        ByteResult statusWord = new ByteResult();

        lastError = cardReader.sendApdu( apduCommand.toBytes(), recvData, statusWord );
        if (0 != lastError) {
            return lastError;
        }

        int sw1sw2 = ByteUtils.beBytesToInt( statusWord.data );
        if ( 0x9000 != sw1sw2 ) {
            lastError = 0xE0100000L | sw1sw2;
            return lastError;
        }

        if(null != recvData.data) {
            for( int i = 0; i < recvData.data.length; ++ i) {
                signature.add(recvData.data[i]);
            }
        }
        
        lastError = 0;
        return lastError;
    }

    @Override
    public long readPublicKey( AsymmetricAlg algorithm, int keyId, SignContext signContext,
                            int dataLength, AsymmetricAlg signAlgorithm, SignBuffer toSign, HashAlg hashAlgorithm, ArrayList<Byte> signature ) {
        ArrayList<Byte> outBuff = new ArrayList<Byte>();
        
        lastError = 0xE0130019L;
        if (null == cardReader) {
            return lastError;
        }
        
        ApduCommand apduCommand = new ApduCommand( cardHandle, ApduCommand.CardType.EID_SMARTCARD );
        lastError = 0xE0100001L;
        if (!isWithinMaxCount(keyId)) {
            return lastError;
        }

        // signSize is the number of bytes read from file keyId: RSA1024 reads 128 + 4 = 132 bytes,
        // and RSA2048 reads 260 bytes, which readRecord fetches as 240 and then 20.
        int signSize = 0;
        switch (algorithm) {
        case TEID_ALG_RSA1024:
            signSize = 1024 / 8 + 4;
            break;
            
        case TEID_ALG_RSA1280:
            signSize = 1280 / 8 + 4;
            break;
            
        case TEID_ALG_RSA2048:
            signSize = 2048 / 8 + 4;
            break;
        case TEID_ALG_SM2:
            // SM2 records are 64 bytes, all copied into eccPublicKey.
            signSize = 256 / 8 * 2;
            break;
            
        default:
            lastError = 0xE0100007L;
            return lastError;
        }

        // The read starts at offset 2, so the first two bytes of the key file are skipped.
        if (readRecord( keyId, 2, signSize, outBuff ) != 0) {
            return lastError;
        }

        switch (algorithm) {
        case TEID_ALG_RSA1024:
        case TEID_ALG_RSA1280:
        case TEID_ALG_RSA2048:
            // the last 4 bytes of the record hold the exponent, the rest the modulus
            for(int i=0; i < signSize - 4; ++i) {
            	signContext.modulus[i] = outBuff.get(i);
            }
            for(int i=signSize - 4; i < signSize; ++i) {
            	signContext.exponent[i+4-signSize] = outBuff.get(i);
            }
            break;
            
        case TEID_ALG_SM2:
            for(int i=0; i<signSize; ++i) {
            	signContext.eccPublicKey[i] = outBuff.get(i);
            }
            break;
            
        default:
            lastError = 0xE0100007L;
            return lastError;
        }
        
        lastError = 0;
        return lastError;
    }

    @Override
    public long executeCommand( ArrayList<Byte> input, FileMeta method, int mode,
                                ByteOrder byteOrder, IntResult encryptedDataLength, AsymmetricAlg algorithm ) {
    	int dataLen = 0;
	    byte _p1 = 0;
	    byte _p2 = 0;
	    int bytesItem = 0;
	    int reverseFlag = 0;
	    ArrayList<Byte> outBuff = new ArrayList<Byte>();
	    ApduCommand apduCommand = null;

	    lastError = 0xE0130019L;
	    if (null == cardReader) {
	        return lastError;
	    }
	    
	    apduCommand = new ApduCommand( cardHandle, ApduCommand.CardType.EID_SMARTCARD );
	    lastError = 0xE0100001L;

	    // This switch picks the required input length and the P2 selector for each algorithm: 16
	    // bytes for SM1, SM1_16, SSF33, TDES and AES, 8 for DES, 24 for TDES_192, and 0 for
	    // TEID_ALG_0XFF, which sends no data.
	    switch (method) {
	    case TEID_ALG_SM1:
        case TEID_ALG_SM1_16:
            dataLen = 1 * 16;
            _p2 = 0x01;
            break;
            
        case TEID_ALG_SSF33:
            dataLen = 1 * 16;
            _p2 = 0x02;
            break;
            
        case TEID_ALG_DES:
            dataLen = 1 * 8;
            _p2 = 0x04;
            break;
            
        case TEID_ALG_TDES:
            dataLen = 1 * 16;
            _p2 = 0x05;
            break;
            
        case TEID_ALG_TDES_192:
            dataLen = 3 * 8;
            _p2 = 0x06;
            break;
            
        case TEID_ALG_AES:
            dataLen = 1 * 16;
            _p2 = 0x07;
            break;
            
        case TEID_ALG_0XFF:
            _p2 = (byte)0xFF;
            break;
            
        default:
            lastError = 0xE0100007L;
            return lastError;
        }
        
        // Bit 0x10 of P1 marks big-endian order; any order other than the two listed returns
        // 0xE0100005L.
        if (byteOrder == ByteOrder.TEID_BIG_ORDER) {
            reverseFlag = 0x10;
        } else if (byteOrder == ByteOrder.TEID_LITTLE_ORDER) {
            reverseFlag = 0x00;
        } else {
            lastError = 0xE0100005L;
            return lastError;
        }

        switch (method) {
        case TEID_ALG_0XFF:
            // For TEID_ALG_0XFF, encryptedDataLength.result is an input whose low 3 bits form the
            // mode, e.g. result 5 with big order gives P1 0x15.
            int execMode = encryptedDataLength.result;
            _p1 = (byte)((reverseFlag) | (execMode & 0x07));
            break;
            
        default:
            // Other algorithms always set bit 0, so P1 is 0x11 for big order and 0x01 for little
            // order.
            int enOrdencipher = 1;
            _p1 = (byte)(reverseFlag | (enOrdencipher & 0x01));
            break;
        }

        // input must hold exactly dataLen bytes, so TEID_ALG_0XFF needs an empty list.
        if (dataLen != input.size()) {
            lastError = 0xE0100006L;
            return lastError;
        }
        
        byte pmCmdPkg = 0;
        // The data field is C1, the length byte and the input, and Lc is dataLen + 2, e.g. 10 for
        // DES; for TEID_ALG_0XFF both stay empty and Lc is 0.
        if (method != FileMeta.TEID_ALG_0XFF) {
            outBuff.add((byte)0xC1);
            outBuff.add((byte)dataLen);
            pmCmdPkg = (byte)(dataLen + 2);
            outBuff.addAll( input );
        }

        // The selector chosen in the first switch is passed before the order and mode byte, so it
        // takes the third header position.
        apduCommand.setCommand( (byte)0x80, (byte)0x4A, _p2, _p1, ByteUtils.intToByteList( pmCmdPkg, lcWidth ),  outBuff );
        
        ByteResult statusWord = new ByteResult();
        ByteResult recvData = new ByteResult();
        
        lastError = cardReader.sendApdu( apduCommand.toBytes(), recvData, statusWord );
        if (0 != lastError) {
            return lastError;
        }

        int sw1sw2 = ByteUtils.beBytesToInt( statusWord.data );
        if ( 0x9000 != sw1sw2 ) {
            lastError = 0xE0100000L | sw1sw2;
            return lastError;
        }

        bytesItem = 0;
        // For data algorithms the reply is converted with leBytesToInt and then incremented by
        // one, so a reply without data stores 1; TEID_ALG_0XFF always stores 0. In both cases
        // encryptedDataLength.result is overwritten.
        if (method != FileMeta.TEID_ALG_0XFF) {
            if(null != recvData.data )
            	bytesItem = ByteUtils.leBytesToInt( recvData.data );
            bytesItem++;
        }
        encryptedDataLength.result = bytesItem;
        
        lastError = 0;
        return lastError;
    }
}
