/*
 * Implements the card command set for an eID smart card by building ISO 7816 command APDUs with
 * ApduBuilder and sending them through the inherited cardReader's SendApdu. Most command methods
 * check for a reader, assemble a CLA/INS/P1/P2 header, a one-byte length and TLV-style data (tags
 * C0 or C2 for a two-byte key id or offset, C1 for the payload), send it, and read the two status
 * bytes as an int where 0x9000 means success. The methods share the inherited status field as the
 * last error code; most failures return the reader's own code or 0xE0100000 OR-ed with the card's
 * status word, and success returns 0. Several commands resend once, with another P2 or with or
 * without a trailing Le byte, when the first reply isn't 9000. Hashing and symmetric cryptography
 * on long input are split into first, middle and last chunks that the card must receive in that
 * order.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.apdu.ByteUtils;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_ASYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_END_ORDER;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_HASH_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_MODE;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Final, so its command encodings can only be changed here; it relies on the inherited cardReader,
 * status and session fields and on the inherited range-check helpers called below.
 */
public final class EidCardImpl extends CardCommandSet
{
	/**
	 * timeoutA goes into every ApduBuilder. lcWidth is the byte width of Lc. maxReadLen caps each READ
	 * BINARY chunk. minPinLen and maxPinLen are what getPinMinMaxLen reports.
	 */
	public EidCardImpl()
	{
		minPinLen = 4L;
		maxPinLen = 12L;
		// 32767 (0x7FFF) is the largest offset whose high byte leaves the top bit of P1 clear when
		// readBinary splits an offset into P1 and P2.
		maxOffset = 32767L;
		// 65535 is the largest id the two-byte key field written by the asymmetric and key-import
		// commands can carry.
		maxKeyId = 65535L;
		maxSymKeyIndex = 5L;
		// Every Lc built with intToByteList(..., lcWidth) is therefore written as a single byte.
		lcWidth = 1;
		timeoutA = 4096L;
		maxReadLen = 240;
	}

    /**
     * Copies the fixed bounds into the caller's structure without contacting the card, so it works
     * with no reader attached; it always returns 0 and clears status. A null argument throws
     * NullPointerException.
     */
    @Override
	public final long getPinMinMaxLen(UaiInfo.PinMinMaxLen pinMinMaxLen)
    {
    	pinMinMaxLen.ulMin = minPinLen;
    	pinMinMaxLen.ulMax = maxPinLen;
    	
    	status = 0;
    	
    	return 0;
    }
    
    /**
     * Sends VERIFY (INS 0x20) with the PIN packed as hex digits, first with P2 0x00 and, if the
     * card answers 6A86, again with P2 0x81. On failure pPinResult, when given, reports a lock for
     * 6983 or 6984, or the tries left from a 63Cx status. Returns 0 on success, the reader's code
     * when sending fails, or 0xE0100000 OR the status word.
     */
    @Override
	public final long verifyPin(String pinArg, UaiInfo.PinResult pPinResult)
    {
    	if(cardReader == null)
    	{
    		status = 0xE0130019L;
    		return status;
    	}
    	
    	long ret;
    	ApduBuilder apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
    	// Preset error code; the early return after the length check hands back whatever status
    	// holds at that point.
    	status = 0xE0100001L;
    	
    	// A null PIN throws NullPointerException here, before any card traffic.
    	String pinArgA = new String(pinArg);
    	
    	if(pPinResult != null)
    	{
    		// Cleared before any check, so the caller never keeps values from an earlier call,
    		// even when the length check rejects the PIN.
    		pPinResult.bIsLock = false;
    		pPinResult.iRetryNum = 0;
    	}
    	
        // The length is judged on the PIN as given, before the F padding below is added.
        if(!isWithinRange(pinArg.length()))
            return status;
         
        //pad to an even number of hex digits
    	if(pinArgA.length() % 2 == 1) 
        {
        	// Example: PIN 12345 becomes 12345F, which packs into the three bytes 0x12 0x34 0x5F.
        	pinArgA = pinArgA + "F";
        }
        
        byte[] pinData = ByteUtils.fromHex(pinArgA);
        // An empty result from fromHex is rejected with 0xE0100005 rather than sending a VERIFY
        // without data.
        if(pinData.length == 0)
        {
        	status = 0xE0100005L;
            return status;
        }
        
        byte[] lc = new byte[1];
        // Lc is the packed byte count, for example 3 for a five-digit PIN.
        lc[0] = (byte) pinData.length;
          
        apdu.setCommand((byte)0x00, (byte)0x20, (byte)0x00, (byte)0x00,
        		lc, pinData);
	     	
        ByteResult outData = new ByteResult();
        ByteResult outStatus = new ByteResult();;
               
		if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
		{
			//set global error code
			status = ret;
			return status;
		}
		
		// SW1 and SW2 are read big-endian, so the bytes 90 00 become 0x00009000.
		int iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
		if(iSumStatusData != 0x00009000)
		{
			// 6A86 is the ISO 7816 status for incorrect P1-P2, so the same PIN data is sent once
			// more with P2 0x81; the second reply replaces the first for all checks below.
			if((iSumStatusData & 0x0000FFFF) == 0x00006A86)
			{
				apdu.setCommand((byte)0x00, (byte)0x20, (byte)0x00, (byte)0x81,
		                lc, pinData);
			     	
		        ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus);
		        if(ret != 0)
				{
					//set global error code
		        	status = ret;
					return status;
				}
		        iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
			}
			
			// Only the low 16 bits are compared, which after the resend still holds exactly the
			// two status bytes.
			if((iSumStatusData & 0x0000FFFF) != 0x00009000)
		    {
				if( (pPinResult != null) )
				{
					if((iSumStatusData & 0x0000FFFF) == 0x00006983 || (iSumStatusData & 0x0000FFFF) == 0x00006984)
					{
						pPinResult.bIsLock = true;
					}
					else if((iSumStatusData & 0x0000FFF0) == 0x000063C0)
					{
						// The low nibble of 63Cx is the count of tries left: 63C3 gives iRetryNum
						// 3, and 63C0 also marks the PIN locked.
						pPinResult.iRetryNum = iSumStatusData & 0x0000000F;
						if(pPinResult.iRetryNum == 0)
						{
							pPinResult.bIsLock = true;
						}
					}
				}
		    	// Example: status word 63C2 is returned as 0xE01063C2.
		    	status = 0xE0100000L | iSumStatusData;
		    	return status;
		    }
		}
		
		status = 0;
		return status;	//verify pin successful
    }
    
    /**
     * Sends a change-PIN command (CLA 0x80, INS 0x5E, P1 0x01) whose data is the packed old PIN, a
     * 0xFF byte, then the packed new PIN. It uses the same 6A86 resend with P2 0x81, the same lock
     * and retry decoding and the same return codes as verifyPin.
     */
    @Override
	public final long changePin(String pinOld, String pinNew, UaiInfo.PinResult pPinResult)
    {
    	if(cardReader == null)
    	{
    		status = 0xE0130019L;
    		return status;
    	}
    	
    	long ret;
    	ApduBuilder apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
    	status = 0xE0100001L;
    	
    	String pinOldA = new String(pinOld);
    	String pinNewA = new String(pinNew);
    	
        if(!isWithinRange(pinOld.length()))
            return status;
        
        if(!isWithinRange(pinNew.length()))
            return status;
        
        // Unlike verifyPin, this reset happens after the length checks, so a rejected length
        // leaves pPinResult as the caller passed it.
        if(pPinResult != null)
    	{
    		pPinResult.bIsLock = false;
    		pPinResult.iRetryNum = 0;
    	}
    	
        //pad to an even number of hex digits
        if(pinOldA.length() % 2 == 1) 
        {
        	pinOldA = pinOldA + "F";
        }
        
        if(pinNewA.length() % 2 == 1) 
        {
        	pinNewA = pinNewA + "F";
        }
        
        byte[] pinOldData = ByteUtils.fromHex(pinOldA);
        byte[] pinNewData = ByteUtils.fromHex(pinNewA);
        
        if(pinOldData.length == 0 || pinNewData.length == 0)
        {
        	status = 0xE0100005L;
            return status;
        }
        
        byte[] lc = new byte[1];
        // Example: old PIN 1234 packs to 2 bytes and new PIN 123456 to 3 bytes, so Lc is 2 + 1 + 3
        // = 6.
        lc[0] = (byte) (pinOldData.length + 1 + pinNewData.length);
          
        ArrayList<Byte> pinOldTemp = ByteUtils.toByteList(pinOldData);
        // The 0xFF byte sits between the two packed PINs and is counted in Lc above.
        pinOldTemp.add((byte)0xFF);
        pinOldTemp.addAll(ByteUtils.toByteList(pinNewData));
        apdu.setCommand((byte)0x80, (byte)0x5E, (byte)0x01, (byte)0x00,
        		lc, pinOldTemp);
	     	
        ByteResult outData = new ByteResult();
        ByteResult outStatus = new ByteResult();
               
		if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
		{
			//set global error code
			status = ret;
			return status;
		}
		
		int iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
		if(iSumStatusData != 0x00009000)
		{
			if((iSumStatusData & 0x0000FFFF) == 0x00006A86)
			{
				apdu.setCommand((byte)0x80, (byte)0x5E, (byte)0x01, (byte)0x81,
		                lc, pinOldTemp);
			     	
		        ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus);
		        if(ret != 0)
				{
					//set global error code
		        	status = ret;
					return status;
				}
		        iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
			}
			
			if((iSumStatusData & 0x0000FFFF) != 0x00009000)
		    {
				if( (pPinResult != null) )
				{
					if((iSumStatusData & 0x0000FFFF) == 0x00006983 || (iSumStatusData & 0x0000FFFF) == 0x00006984)
					{
						pPinResult.bIsLock = true;
					}
					else if((iSumStatusData & 0x0000FFF0) == 0x000063C0)
					{
						pPinResult.iRetryNum = iSumStatusData & 0x0000000F;
						if(pPinResult.iRetryNum == 0)
						{
							pPinResult.bIsLock = true;
						}
					}
				}
		    	status = 0xE0100000L | iSumStatusData;
		    	return status;
		    }
		}
		
		status = 0;
		return status;
    }
    
    /**
     * Runs setPinProtected(true), which selects every entry of session.entries in turn.
     */
    @Override
	public final long initialize()
    {
    	return setPinProtected(true);
    }
    
    /**
     * Selects fileId, then reads dataLength bytes starting at offset with READ BINARY (INS 0xB0),
     * appending each reply to data in order. data is appended to, never cleared, so a reused list
     * keeps its old bytes in front. A failing chunk stops the read with the bytes of earlier
     * chunks already added.
     */
    @Override
	public final long readBinary(int fileId, int offset, int dataLength, ArrayList<Byte> data)
    {
    	if(cardReader == null)
    	{
    		status = 0xE0130019L;
    		return status;
    	}
    	
    	if(!isWithinMaxOffset(0L))
    	{
    		return 0xE010001EL;
    	}
    	
    	long iRet;
    	
    	//select the file first
    	if((iRet = selectFile(fileId)) != 0)
    		return iRet;
    	
    	// A zero length reads the file through readApduData, with Le 0.
    	if(dataLength == 0)
    	{
    		return readApduData(fileId, offset, data);
    	}
    	
    	int len = dataLength;
    	int posOffset = offset;
    	byte lc = 0;
    	
    	//read the file in chunks of at most maxReadLen bytes
    	for(;len > 0;)
    	{
    		// The 16-bit offset is carried entirely in P1-P2: offset 0x0123 gives P1 0x01 and P2
    		// 0x23.
    		byte p1 = (byte) ((posOffset >> 8) & 0xFF);
    		byte p2 = (byte) (posOffset & 0xFF);
    		// Each READ BINARY asks for at most maxReadLen (240) bytes. Reading 500 bytes takes
    		// requests of 240, 240 and 20.
    		if(maxReadLen < len)
    			lc = (byte) maxReadLen;
    		else
    			lc = (byte) len;

    		// For READ BINARY the byte after P2 is Le, the count of bytes asked for; the command
    		// has no data field.
    		byte[] lcBuffer = new byte[1];
            lcBuffer[0] = lc;
    			
    	    ApduBuilder apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
    	    apdu.setCommand((byte)0x00, (byte)0xB0, p1, p2,
    	    		lcBuffer);
    	     	
    	    ByteResult outData = new ByteResult();
    	    ByteResult outStatus = new ByteResult();;
    	           
    		if((iRet = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
    		{
    			//set global error code
    			status = iRet;
    			return status;
    		}
    		
    		int iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
    		if(iSumStatusData != 0x00009000)
    		{
    			status = 0xE0100000L | iSumStatusData;
    		    return status;
    		}
    		
    		// A reply without data adds nothing, yet the offset and remaining count below still
    		// move by the requested size.
    		if(outData.arrData != null)
            {
                for (int i = 0; i < outData.arrData.length; i++) 
                {
                   data.add(outData.arrData[i]);
                }
            }
            // Masking with 0xFF undoes the sign of the byte cast: a 240-byte chunk is stored as
            // -16 and counts back as 240.
            posOffset += (int) (lc & 0xFF);
		    len -= (int) (lc & 0xFF);;
    	}
    	
    	return 0;	//read file successful
    }
	
	/**
	 * Builds SELECT (INS 0xA4, P2 0x00). P1 0x00 sends fileId as the two bytes from intToByteList;
	 * P1 0x04 sends the bytes of data as given. Returns 0 on 9000, 0xE0100005 for any other P1,
	 * otherwise the reader's code or 0xE0100000 OR the status word.
	 */
	private long selectFileCommand(byte p1, int fileId, ArrayList<Byte> data)
	{	
		long iRet;
		ArrayList<Byte> pData = new ArrayList<Byte>();
		
		if(cardReader == null)
    	{
    		status = 0xE0130019L;
    		return 0xE0130019L;
    	}
		
		byte lc = 0;
		ArrayList<Byte> pBuffer;

		// P1 0x00 selects by a two-byte file id. P1 0x04 selects by the raw bytes given in data.
		// Any other P1 is rejected before anything is sent.
		switch(p1)
		{
			case 0x00:
				lc = 2;
				pBuffer = (ArrayList<Byte>) ByteUtils.intToByteList(fileId,2);
				break;
			case 0x04:
				// Lc follows the list size, so an empty data list gives Lc 0 and no select bytes.
				lc = (byte) data.size();
				pBuffer = new ArrayList<Byte>(data);
				break;
			default:
				return 0xE0100005L;
		}
		
		// pData carries only the Lc byte; the select bytes travel separately in pBuffer.
		pData.add(lc);

    	ApduBuilder apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
        apdu.setCommand((byte)0x00, (byte)0xA4, (byte)p1, (byte)0x00,
                pData, pBuffer);
	     	
        ByteResult outData = new ByteResult();
        ByteResult outStatus = new ByteResult();;
               
		if((iRet = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
		{
			//set global error code
			status = iRet;
			return status;
		}
		
		int iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
		if(iSumStatusData != 0x00009000)
		{
			status = 0xE0100000L | iSumStatusData;
		    return status;
		}

		return 0;
	}
	
	/**
	 * Selects by two-byte id; the empty list is a placeholder for the data argument, which only
	 * the P1 0x04 path reads.
	 */
	@Override
	public final long selectFile(int fileId)
    {
		return selectFileCommand((byte)0x00, fileId, new ArrayList<Byte>());
    }
	
	/**
	 * Sends one piece of a hash with INS 0xC4 and copies any reply into data. cmdCode is the phase
	 * chosen by hashData (0x80, 0x00 or 0x40) and pos the chunk position (0x00 initial, 0x01
	 * single, 0x02 middle, 0x03 final). P1 is cmdCode | pos unless changed below, and P2 is the
	 * algorithm. offset is written under tag C0 and the chunk under tag C1.
	 */
	private long sendChunk(byte cmdCode, byte pos, byte alg, int offset, byte[] chunk, ByteResult data)
	{	
	    byte p2 = alg;
	    byte p1 = (byte) (cmdCode | pos);
	    
	    long ret;
	    byte lc = 0;
	    ArrayList<Byte> para = new ArrayList<Byte>();
	    
	    // In the 0x80 phase only single and final chunks carry the C0 offset tag; the other
	    // positions send the data alone, with P1 set to the position without the 0x80 bit.
	    if(cmdCode == (byte)0x80)
		{	//0x80-series
			if((pos == 0x03) || (pos == 0x01))
			{
				//offset tag followed by data
				lc = (byte) (4+(2+chunk.length));
				// Example: a 20-byte final chunk gives Lc 4 + 2 + 20 = 26, built as C0 02, two
				// offset bytes, C1 14 and the 20 data bytes.
				para.add((byte)0xc0);
				para.add((byte)0x02);
				para.addAll(ByteUtils.intToByteList(offset,2));
				para.add((byte)0xc1);
				para.add((byte)chunk.length);
				para.addAll(ByteUtils.toByteList(chunk));
			}
			else
		    {
				//data only, P1 is the position alone
				p1 = pos;
				// Here P1 is 0x00 for the initial chunk and 0x02 for a middle one.
				lc = (byte) (2+chunk.length);
				para.add((byte)0xc1);
				para.add((byte)chunk.length);
				para.addAll(ByteUtils.toByteList(chunk));
		    }
		}
		else if(cmdCode == (byte)0x00)
		{	//0x00-series
			// The 0x00 phase never sends the offset, so P1 stays equal to pos.
			lc = (byte) (2+chunk.length);
			para.add((byte)0xc1);
			para.add((byte)chunk.length);
			para.addAll(ByteUtils.toByteList(chunk));
		}
		else if(cmdCode == (byte)0x40)
		{	//0x40-series
			//offset tag only
			lc = (byte) 4;
			// The 0x40 phase sends no data, only the four bytes C0 02 and the offset, so chunk is
			// never read on this path.
			para.add((byte)0xc0);
			para.add((byte)0x02);
			para.addAll(ByteUtils.intToByteList(offset,2));
		}
    
        byte[] pData = new byte[1];
        pData[0] = lc;
        
        ByteResult outData = new ByteResult();
        ByteResult outStatus = new ByteResult();
        
    	ApduBuilder apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
    	
    	// Single and final chunks end with Le 0x00 to ask for the digest; the initial and middle
    	// chunks are sent without Le.
    	if((pos == 0x03) || (pos == 0x01))
         	apdu.setCommand((byte)0x80, (byte)0xC4, (byte)p1, (byte)p2,
                     pData, para, (byte)0x00);
    	else
    		apdu.setCommand((byte)0x80, (byte)0xC4, (byte)p1, (byte)p2,
                    pData, para);
 	     	
		if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
		{
			//set global error code
			status = ret;
			return status;			
		}
		
		int outer = ByteUtils.beBytesToInt(outStatus.arrData);
		if(outer != 0x00009000)
		{
			// 6700, the ISO 7816 wrong-length status, triggers one resend of the same header and
			// data without the trailing Le byte; any other failure is final.
			if(outer == 0x00006700)
			{
				apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
				apdu.setCommand((byte)0x80, (byte)0xC4, (byte)p1, (byte)p2,
	                    pData, para);
		     	
				if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
				{
					//set global error code
					status = ret;
					return status;			
				}
				
		        outer = ByteUtils.beBytesToInt(outStatus.arrData);
			}
			
			if(outer != 0x00009000)
			{
				status = 0xE0100000L | outer;
			    return status;
			}
		}
		
		// An empty reply leaves data as it was, so chunks that return nothing don't wipe a result
		// already stored there.
		if((outData.arrData != null) && (outData.arrData.length > 0))
		{
			// The output buffer is allocated when the caller passed none or one of another
			// length, so it holds exactly the reply.
			if(data.arrData == null || data.arrData.length != outData.arrData.length)
				data.arrData = new byte[outData.arrData.length];
			
			System.arraycopy(outData.arrData, 0, data.arrData, 0, outData.arrData.length);
		}
		
		return 0;
	}
	
	/**
	 * Hashes pData on the card with SHA-1, SHA-256 or SM3 (P2 0x01, 0x02, 0x03). phaseFlag selects
	 * the phase and is also passed on as sendChunk's offset: nonzero with data gives phase 0x80,
	 * nonzero without data 0x40, zero with data 0x00, and zero with no data is rejected as
	 * 0xE0100005. Up to 64 bytes go in one single chunk; longer data is cut into 64-byte pieces
	 * sent in order, and pHashDataOut ends with the last non-empty reply.
	 */
	@Override
	public final long hashData(TEID_HASH_ALG pHashAlgo, int phaseFlag, ArrayList<Byte> pData, ByteResult pHashDataOut) 
	{
		if(cardReader == null)
		{
			status = 0xE0130019L;
			return status;
		}
		if(pHashDataOut == null)
			return 0xE0100005L;
		
		int dataLen = 0;
		byte[] pDataByte = null;
		byte pos;
		if(pData != null)
		{
			pDataByte = ByteUtils.toByteArray(pData);
			dataLen = pData.size();
		}
		
		//byte CMD_CODE
		if((phaseFlag != 0 && dataLen > 0))
			pos = (byte)0x80;
		else if((phaseFlag != 0 && dataLen == 0))
			pos = (byte)0x40;
		else if((phaseFlag == 0 && dataLen > 0))
			pos = (byte)0x00;
		else
			return 0xE0100005L;
		
		//byte P2
		byte alg;
		// Any other hash algorithm is rejected with 0xE0100007 before anything is sent.
		switch(pHashAlgo)
		{
		case TEID_ALG_SHA1:
			alg = (byte)0x01;
			break;
		case TEID_ALG_SHA256:
			alg = (byte)0x02;
			break;
		case TEID_ALG_SM3:
			alg = (byte)0x03;
			break;
			default:
				return 0xE0100007L;
		}	
				
		long ret;
					
		if(pos == (byte)0x80 || pos == (byte)0x00)
		{
			if(pData.size() == 0)
				return 0xE0100005L;
			
			if(pData.size() <= 64)
				return sendChunk(pos, (byte)0x01, alg, phaseFlag, ByteUtils.toByteArray(pData), pHashDataOut);
    		
			//send the data in chunks of 64 bytes
	    	for(int rem = pData.size(); rem > 0;)
	    	{
	    		byte posA = 0;
	    		int size = 0;
	    		
	    		// Example: 150 bytes give an initial chunk of 64 at rem 150, a middle chunk of 64
	    		// at rem 86 and a final chunk of 22 at rem 22.
	    		if(64 < rem)
	    		{
	    			posA = 0x02;	//middle
	    			size = 64;
	    		}
	    		else
	    		{
	    			posA = 0x03;	//final
	    			size = rem;
	    		}
	    		
	    		// The loop runs only for more than 64 bytes, so this first chunk is always a full
	    		// 64 bytes and is never also the final one.
	    		if(rem == pData.size())	//initial chunk
	    			posA = 0x00;
	    		
	    		byte[] buffer = new byte[size];
	    	    Arrays.fill(buffer, (byte) 0);
	    	    // Copies from the array snapshot taken above, at read position pData.size() - rem.
	    	    System.arraycopy(pDataByte, pData.size() - rem, buffer, 0, size);
	    	    
	    	    if((ret = sendChunk(pos, posA, alg, phaseFlag, buffer, pHashDataOut)) != 0)
	        		return ret;
	    	    
	    	    rem -= size;
	    	}
		}
		else
		{
			// Phase 0x40: pDataByte is null when pData was null, which is fine because sendChunk
			// reads no data in that phase.
			return sendChunk(pos, (byte)0x01, alg, phaseFlag, pDataByte, pHashDataOut);
		}
		
		return 0;
	}
    
	/**
	 * Reads Constants.ABILITY_FILE through readBinary and unpacks the record into ability.
	 * Two-byte version fields pass through reversedPairToByteList before beBytesToShort, while the
	 * three item counts are read with beBytesToInt as stored. issuerOrg, idCarrier and reserved
	 * must already hold at least 2, 8 and 36 bytes, because arraycopy writes into them.
	 */
	@Override
	public final long getAbility(UaiInfo.ABILITY_INFO ability)
    {
		ArrayList<Byte> pData = new ArrayList<Byte>();
		long ret;
		
		// On failure the method returns before ability is touched.
		if((ret = readBinary(Constants.ABILITY_FILE, 0, Constants.ABILITY_FILE_LEN, pData)) != 0)
			return ret;
		
		byte data[] = ByteUtils.toByteArray(pData);
        
        byte versionData[] = new byte[1];
        Arrays.fill(versionData, (byte) 0);
        // The 64-byte record of file 0x4000 is read at fixed offsets: 0-1 symmetric, 2-3
        // asymmetric, 4-5 hash, 6-7 issuer, 8-15 carrier, 16 DLL, 17-18 COS, 19-20 chip, 21-22
        // Java, 23 offline flag, 24-25 file system, 26 user asymmetric algorithm, 28-63 reserved.
        // A shorter read throws ArrayIndexOutOfBoundsException.
        System.arraycopy(data, 16, versionData, 0, 1);
        // One-byte fields are sign-extended into the short, so a stored 0x80 becomes -128.
        ability.shDllVer = (short) versionData[0];
        
        versionData = new byte[2];
        Arrays.fill(versionData, (byte) 0);
        System.arraycopy(data, 19, versionData, 0, 2);
        pData = ByteUtils.reversedPairToByteList(versionData,2);
        versionData = ByteUtils.toByteArray(pData);
        ability.shChipVer = ByteUtils.beBytesToShort(versionData);
        
        versionData = new byte[2];
        Arrays.fill(versionData, (byte) 0);
        System.arraycopy(data, 21, versionData, 0, 2);
        pData = ByteUtils.reversedPairToByteList(versionData,2);
        versionData = ByteUtils.toByteArray(pData);
        ability.shJavaVer = ByteUtils.beBytesToShort(versionData);
        
        versionData = new byte[1];
        Arrays.fill(versionData, (byte) 0);
        System.arraycopy(data, 23, versionData, 0, 1);
        ability.shOfflineFlag = (short) versionData[0];
        
        versionData = new byte[2];
        Arrays.fill(versionData, (byte) 0);
        System.arraycopy(data, 17, versionData, 0, 2);
        pData = ByteUtils.reversedPairToByteList(versionData,2);
        versionData = ByteUtils.toByteArray(pData);
        ability.shCosVer = ByteUtils.beBytesToShort(versionData);
        
        versionData = new byte[2];
        Arrays.fill(versionData, (byte) 0);
        System.arraycopy(data, 0, versionData, 0, 2);
        // Two bytes read as an int: 01 02 gives 0x0102, which is 258.
        ability.symmetricItems = ByteUtils.beBytesToInt(versionData);
        
        versionData = new byte[2];
        Arrays.fill(versionData, (byte) 0);
        System.arraycopy(data, 2, versionData, 0, 2);
        ability.asymmetricItems = ByteUtils.beBytesToInt(versionData);
        
        versionData = new byte[2];
        Arrays.fill(versionData, (byte) 0);
        System.arraycopy(data, 4, versionData, 0, 2);
        ability.hashItems = ByteUtils.beBytesToInt(versionData);
        
        versionData = new byte[2];
        Arrays.fill(versionData, (byte) 0);
        System.arraycopy(data, 24, versionData, 0, 2);
        pData = ByteUtils.reversedPairToByteList(versionData,2);
        versionData = ByteUtils.toByteArray(pData);
        ability.shFileSystemVer = ByteUtils.beBytesToShort(versionData);
        
        System.arraycopy(data, 6, ability.issuerOrg, 0, 2);
        System.arraycopy(data, 8, ability.idCarrier, 0, 8);
        // Byte 27 of the record isn't read.
        ability.shUserAsymAlgType = data[26];
        System.arraycopy(data, 28, ability.reserved, 0, 36);
		
		return 0;
    }
    
    /**
     * Runs setPinProtected(false): ABILITY_FILE is selected first, and session.entries are walked
     * only when that select fails.
     */
    @Override
	public final long setSecureMode(boolean isSecure)
    {
    	return setPinProtected(false);
    }

    /**
     * Selects the applications listed in session.entries: with true it always does so, with false
     * only after selecting ABILITY_FILE fails. An entry with fileId 0 is selected by its pattern
     * bytes (P1 0x04), any other by id (P1 0x00). If any select fails, a second pass selects by
     * pattern every entry that has a non-empty pattern and returns the first failure. Returns 0
     * when the first pass or the ability-file select succeeds.
     */
    @Override
	public final long setPinProtected(boolean isPinProtected)
    {
    	ArrayList<CardDetector.FileEntry> pList = session.entries;
    	
    	long result = 0;
    	boolean selectFailed = false;
    	
    	if(!isPinProtected && selectFile(Constants.ABILITY_FILE) != 0)
    		selectFailed = true;
    	
    	if(selectFailed || isPinProtected)
    	{
    		boolean allSelected = true;
        	for(int i = 0; i < pList.size(); i++)
        	{
        		// fileId 0 marks an entry that has no id and has to be selected by its pattern.
        		if(pList.get(i).fileId != 0x00)
        		{
        			result = selectFileCommand((byte)0x00, pList.get(i).fileId, new ArrayList<Byte>());
            		if(result != 0)
            		{
            			allSelected = false;
            			break;
            		}
        		}
        		else
	        	{
        			ArrayList<Byte> pDataA = pList.get(i).pattern;
        			
	        		result = selectFileCommand((byte)0x04, 0, pDataA);
	        		if(result != 0)
	        		{
	        			allSelected = false;
            			break;
	        		}
	        	}
        	}
        	
        	if(!allSelected)
        	{   //fall back to selecting by the stored records
        		boolean retValue = false;
	    		for(int i = 0; i < pList.size(); i++)
	    		{
	    			if( (pList.get(i).pattern != null) && pList.get(i).pattern.size() != 0)
	    			{
	    				retValue = true;
	    				result = selectFileCommand((byte)0x04, 0, pList.get(i).pattern);
	    				if(result != 0)
	    				{
	    					return result;
	    				}
	    			}
	    		}
	    		// With no pattern to fall back on, result still holds the failing code from the
	    		// first pass.
	    		if(!retValue)
	    		{
	    			return result;
	    		}
        	}
    	}
        
        return 0;
    }
    
	/**
	 * Sends GET CHALLENGE (INS 0x84) asking for 8 bytes and appends the reply to data; P1 and P2
	 * stay 0 from the freshly allocated array.
	 */
	@Override
	public final long getChallenge(int fileId, ArrayList<Byte> data)
	{	//fileId isn't used
		if(cardReader == null)
    	{
    		status = 0xE0130019L;
    		return 0xE0130019L;
    	}
		
		long ret;
    	ApduBuilder apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
    	status = 0xE0100001L;
    	
        byte apdu_header[] = new byte[5];
        apdu_header[0] = 0x00;
        apdu_header[1] = (byte) 0x84;
        apdu_header[4] = (byte) 8;
        
        // apdu_p1_p2 refers to the same array as apdu_header, so the next store writes the same Le
        // byte again.
        byte apdu_p1_p2[] = apdu_header;
        apdu_p1_p2[4] = (byte) 8;
	     	
        ByteResult outData = new ByteResult();
        ByteResult outStatus = new ByteResult();;
               
        apdu.setCommand(apdu_p1_p2);
        
		if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
		{
			//set global error code
			status = ret;
			return status;
		}
		
		int iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
		if(iSumStatusData != 0x00009000)
		{
			status = 0xE0100000L | iSumStatusData;
		    return status;
		}
        
        for (int i = 0; i < outData.arrData.length; i++) 
        {
           data.add(outData.arrData[i]);
        }

        status = 0;
        return status;
	}
	
	/**
	 * Sends an asymmetric command using the key fileId. RSA uses INS 0x46, P1 0xC0 and P2 0, 1 or
	 * 2 for 1024, 1280 or 2048 bits; SM2 uses INS 0x4C with P2 0 or 1. The data is C0 02 with the
	 * two-byte key id, then C1 with a BER length and the input. RSA input must be exactly 128, 160
	 * or 256 bytes, SM2_1 exactly 96, and SM2_2 at most 65535. The reply is appended to
	 * pEncDataBuff.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final long asymmetricEncrypt(TEID_ASYMMERTIC_ALG pAsymAlgo, int fileId, ArrayList<Byte> pDataBuff, ArrayList<Byte> pEncDataBuff)
	{
		if(cardReader == null)
    	{
    		status = 0xE0130019L;
    		return 0xE0130019L;
    	}
		
		long ret;
    	ApduBuilder apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
    	status = 0xE0100001L;
    	
    	if(!isWithinMaxKeyId(fileId))
    		return status;
    	
       	byte apdu_header[] = new byte[4];
       	ArrayList<Byte> pData = new ArrayList<Byte>();
    	
    	//check asymmetric algorithm
		switch(pAsymAlgo)
		{
		case TEID_ALG_RSA1024:
			//check length of data
			if(pDataBuff.size() != 128)//RSA1024
			{
				status = 0xE0100006L;
	            return status;
			}
			
			apdu_header[0] = (byte) 0x80;
	        apdu_header[1] = (byte) 0x46;
	        apdu_header[2] = (byte) 0xC0;
	        apdu_header[3] = (byte) 0x00;

        	pData.add((byte) 0xC0);
            pData.add((byte) 0x02);
            pData.add((byte)((fileId >> 8) & 0xff));
            pData.add((byte)(fileId & 0xff));
            pData.add((byte) 0xC1);
            // 81 80 is a BER length: one length byte follows, and 0x80 is 128.
            pData.add((byte) 0x81);
            pData.add((byte) 0x80);
			break;
		case TEID_ALG_RSA1280:
			//check length of data
			if(pDataBuff.size() != 160)//RSA1280
			{
				status = 0xE0100006L;
	            return status;
			}
			
			apdu_header[0] = (byte) 0x80;
	        apdu_header[1] = (byte) 0x46;
	        apdu_header[2] = (byte) 0xC0;
	        apdu_header[3] = (byte) 0x01;
        	
        	pData.add((byte) 0xC0);
            pData.add((byte) 0x02);
            pData.add((byte)((fileId >> 8) & 0xff));
            pData.add((byte)(fileId & 0xff));
            pData.add((byte) 0xC1);
            pData.add((byte) 0x81);
            pData.add((byte) 0xA0);
			break;
		case TEID_ALG_RSA2048:
			//check length of data
			if(pDataBuff.size() != 256)//RSA2048
			{
				status = 0xE0100006L;
	            return status;
			}
			
			apdu_header[0] = (byte) 0x80;
	        apdu_header[1] = (byte) 0x46;
	        apdu_header[2] = (byte) 0xC0;
	        apdu_header[3] = (byte) 0x02;
        	
        	pData.add((byte) 0xC0);
            pData.add((byte) 0x02);
            pData.add((byte)((fileId >> 8) & 0xff));
            pData.add((byte)(fileId & 0xff));
            pData.add((byte) 0xC1);
            // 82 01 00 is a two-byte BER length, 0x0100 = 256.
            pData.add((byte) 0x82);
            pData.add((byte) 0x01);
            pData.add((byte) 0x00);
			break;
		case TEID_ALG_SM2_1:
			//check length of data
			if(pDataBuff.size() != 96)
			{
				status = 0xE0100006L;
	            return status;
			}
			
			apdu_header[0] = (byte) 0x80;
	        apdu_header[1] = (byte) 0x4C;
	        apdu_header[2] = (byte) 0x00;
	        apdu_header[3] = (byte) 0x00;
	        
	        pData.add((byte) 0xC0);
            pData.add((byte) 0x02);
            pData.add((byte)((fileId >> 8) & 0xff));
            pData.add((byte)(fileId & 0xff));
            pData.add((byte) 0xC1);
            pData.add((byte) 0x82);
            pData.add((byte) 0x00);
            pData.add((byte) 0x60);
			break;
		case TEID_ALG_SM2_2:
			//check length of data
			if(pDataBuff.size() > 65535)
			{
				status = 0xE0100006L;
	            return status;
			}
			
			apdu_header[0] = (byte) 0x80;
	        apdu_header[1] = (byte) 0x4C;
	        apdu_header[2] = (byte) 0x00;
	        apdu_header[3] = (byte) 0x01;
	        
	        pData.add((byte) 0xC0);
            pData.add((byte) 0x02);
            pData.add((byte)((fileId >> 8) & 0xff));
            pData.add((byte)(fileId & 0xff));
            pData.add((byte) 0xC1);
            pData.add((byte) 0x82);
            // The length follows the caller's data, so 100 bytes give 82 00 64.
            pData.add((byte)((pDataBuff.size() >> 8) & 0xff));
            pData.add((byte)(pDataBuff.size() & 0xff));
			break;
		case TEID_ALG_SM2_3:
			break;
		default:
			{
				status = 0xE0100007L;
	            return status;
			}
		}
	     
		pData.addAll(pDataBuff);  
		
		// Lc is written in lcWidth bytes (1 as set in the constructor), so the whole field must fit
		// that width.
		ArrayList<Byte> pBuffer = ByteUtils.intToByteList(pData.size(), lcWidth);
        apdu.setCommand(apdu_header, pBuffer, pData);
        
        ByteResult outData = new ByteResult();
        ByteResult outStatus = new ByteResult();
               
		if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
		{
			//set global error code
			status = ret;
			return status;
		}
		
		int iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
		// Any non-9000 reply triggers one resend with a trailing Le 0x00, and only the status of
		// that second reply decides the result.
		if(iSumStatusData != 0x00009000)
		{
			pBuffer = ByteUtils.intToByteList(pData.size(), lcWidth);
			apdu.setCommand(apdu_header, pBuffer, pData, (byte)0x00);
			
			if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
			{
				//set global error code
				status = ret;
				return status;
			}
			
			iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
			if(iSumStatusData != 0x00009000)
			{
				status = 0xE0100000L | iSumStatusData;
			    return status;
			}
		}
        
		if(outData.arrData != null)
        {
	        for (int i = 0; i < outData.arrData.length; i++)
	        {
	           pEncDataBuff.add(outData.arrData[i]);
	        }
        }
        
		status = 0;
        return status;
	}
	
	/**
	 * Counterpart of asymmetricEncrypt with INS 0x48 and P1 0x40 for RSA, INS 0x4E for SM2, and
	 * the key id under tag C2 in place of C0. Input must be 128, 160 or 256 bytes for RSA and 32
	 * bytes for both SM2 variants. The reply is appended to pDataBuff.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final long asymmetricDecrypt(TEID_ASYMMERTIC_ALG pAsymAlgo, int fileId, ArrayList<Byte> pEncDataBuff, ArrayList<Byte> pDataBuff)
	{
		if(cardReader == null)
    	{
    		status = 0xE0130019L;
    		return 0xE0130019L;
    	}
		
		long ret;
    	ApduBuilder apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
    	status = 0xE0100001L;
    	
    	if(!isWithinMaxKeyId(fileId))
    		return status;
    	
       	byte apdu_header[] = new byte[4];
       	ArrayList<Byte> pData = new ArrayList<Byte>();
    	
    	//check asymmetric algorithm
		switch(pAsymAlgo)
		{
		case TEID_ALG_RSA1024:
			//check length of data
			if(pEncDataBuff.size() != 128)//RSA1024
			{
				status = 0xE0100006L;
	            return status;
			}

			apdu_header[0] = (byte) 0x80;
	        apdu_header[1] = (byte) 0x48;
	        apdu_header[2] = (byte) 0x40;
	        apdu_header[3] = (byte) 0x00;
	        	 
        	pData.add((byte) 0xC2);
            pData.add((byte) 0x02);
            pData.add((byte)((fileId >> 8) & 0xff));
            pData.add((byte)(fileId & 0xff));
            pData.add((byte) 0xC1);
            pData.add((byte) 0x81);
            pData.add((byte) 0x80);
			break;
		case TEID_ALG_RSA1280:
			//check length of data
			if(pEncDataBuff.size() != 160)//RSA1280
			{
				status = 0xE0100006L;
	            return status;
			}
			
			apdu_header[0] = (byte) 0x80;
	        apdu_header[1] = (byte) 0x48;
	        apdu_header[2] = (byte) 0x40;
	        apdu_header[3] = (byte) 0x01;
	         
        	pData.add((byte) 0xC2);
            pData.add((byte) 0x02);
            pData.add((byte)((fileId >> 8) & 0xff));
            pData.add((byte)(fileId & 0xff));
            pData.add((byte) 0xC1);
            pData.add((byte) 0x81);
            pData.add((byte) 0xA0);
			break;
		case TEID_ALG_RSA2048:
			//check length of data
			if(pEncDataBuff.size() != 256)//RSA2048
			{
				status = 0xE0100006L;
	            return status;
			}
			
			apdu_header[0] = (byte) 0x80;
	        apdu_header[1] = (byte) 0x48;
	        apdu_header[2] = (byte) 0x40;
	        apdu_header[3] = (byte) 0x02;
	        	 
        	pData.add((byte) 0xC2);
            pData.add((byte) 0x02);
            pData.add((byte)((fileId >> 8) & 0xff));
            pData.add((byte)(fileId & 0xff));
            pData.add((byte) 0xC1);
            pData.add((byte) 0x82);
            pData.add((byte) 0x01);
            pData.add((byte) 0x00);
			break;
		case TEID_ALG_SM2_1:
			//check length of data
			if(pEncDataBuff.size() != 32)
			{
				status = 0xE0100006L;
	            return status;
			}
			
			apdu_header[0] = (byte) 0x80;
	        apdu_header[1] = (byte) 0x4E;
	        apdu_header[2] = (byte) 0x00;
	        apdu_header[3] = (byte) 0x00;
	         
        	pData.add((byte) 0xC2);
            pData.add((byte) 0x02);
            pData.add((byte)((fileId >> 8) & 0xff));
            pData.add((byte)(fileId & 0xff));
            pData.add((byte) 0xC1);
            pData.add((byte) 0x82);
            pData.add((byte) 0x00);
            pData.add((byte) 0x20);
			break;
		case TEID_ALG_SM2_2:
			//check length of data
			if(pEncDataBuff.size() != 32)
			{
				status = 0xE0100006L;
	            return status;
			}
			
			apdu_header[0] = (byte) 0x80;
	        apdu_header[1] = (byte) 0x4E;
	        apdu_header[2] = (byte) 0x00;
	        apdu_header[3] = (byte) 0x01;
        	
        	pData.add((byte) 0xC2);
            pData.add((byte) 0x02);
            pData.add((byte)((fileId >> 8) & 0xff));
            pData.add((byte)(fileId & 0xff));
            pData.add((byte) 0xC1);
            pData.add((byte) 0x82);
            // With the 32 bytes required above this writes 00 20.
            pData.add((byte)((pEncDataBuff.size() >> 8)));
            pData.add((byte)(pEncDataBuff.size()));
			break;
		default:
			{
				status = 0xE0100007L;
	            return status;
			}
		}
	     
		pData.addAll(pEncDataBuff);  
		
		ArrayList<Byte> pBuffer = ByteUtils.intToByteList(pData.size(), lcWidth);
        apdu.setCommand(apdu_header, pBuffer, pData);
        
        ByteResult outData = new ByteResult();
        ByteResult outStatus = new ByteResult();
        
        // A reader error on the first send is followed by a resend with a trailing Le 0x00; only a
        // second reader error returns here.
        if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
        {
        	pBuffer = ByteUtils.intToByteList(pData.size(), lcWidth);
			apdu.setCommand(apdu_header, pBuffer, pData, (byte)0x00);
			
        	if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
    		{
    			//set global error code
    			status = ret;
    			return status;
    		}
        }

		int iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
		if(iSumStatusData != 0x00009000)
		{
			pBuffer = ByteUtils.intToByteList(pData.size(), lcWidth);
			apdu.setCommand(apdu_header, pBuffer, pData, (byte)0x00);
			
			if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
			{
				//set global error code
				status = ret;
				return status;
			}
			
			iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
			if(iSumStatusData != 0x00009000)
			{
				status = 0xE0100000L | iSumStatusData;
			    return status;
			}
		}
        
        for (int i = 0; i < outData.arrData.length; i++)
        {
           pDataBuff.add(outData.arrData[i]);
        }
        
		status = 0;
        return status;
	}
	
	/**
	 * Imports a symmetric key with INS 0x4A; the command's P1 is the algorithm code and its P2
	 * packs flags. 0x80 is set when pAsymariKey is nonzero, with 0x00, 0x60 or 0x20 for RSA1024,
	 * RSA2048 or SM2; 0x10 marks big-endian order; the low bits are 0x01, or pFlag's low three
	 * bits for algorithm 0xFF. Example: SM1 under an RSA2048 key in big-endian order gives 0x80 |
	 * 0x60 | 0x10 = 0xF0, then P2 0xF1. On success pFlag gets the reply read little-endian plus
	 * one, or 0 for algorithm 0xFF.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final long importSymmetricKey(ArrayList<Byte> pData, TEID_SYMMERTIC_ALG pSymAlgo, int pAsymariKey, 
    		TEID_END_ORDER pEndOrder, UaiInfo.IntResult pFlag, TEID_ASYMMERTIC_ALG pAlgo)
	{
		if(cardReader == null)
    	{
    		status = 0xE0130019L;
    		return 0xE0130019L;
    	}
		
		long ret;
    	ApduBuilder apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
    	status = 0xE0100001L;
    	
    	byte P1 = 0;
		byte P2 = 0;
		ArrayList<Byte> pDataBuff = new ArrayList<Byte>();
		byte data_len = 0;
		byte SYM_ALG = 0;
		int BLOCK_LEN = 0;
		boolean bAsymariUsed = false;
			
		// Key id 0 means no asymmetric key is used, so its range check and the asymmetric flags
		// are skipped.
		if(pAsymariKey == 0)
			bAsymariUsed = false;
		else
			bAsymariUsed = true;
		
		if(bAsymariUsed)
		{
			if(!isWithinMaxKeyId(pAsymariKey))
				return status;
		}
		
		switch(pSymAlgo)
		{
		case TEID_ALG_SM1:
		case TEID_ALG_SM1_16:
			SYM_ALG = 0x01;
			BLOCK_LEN = 16;
			break;
		case TEID_ALG_SSF33:
			SYM_ALG = 0x02;
			BLOCK_LEN = 16;
			break;
		case TEID_ALG_DES:
			SYM_ALG = 0x04;
			BLOCK_LEN = 8;
			break;
		case TEID_ALG_TDES:
			SYM_ALG = 0x05;
			BLOCK_LEN = 16;
			break;
		case TEID_ALG_TDES_192:
			SYM_ALG = 0x06;
			BLOCK_LEN = 24;
			break;
		case TEID_ALG_AES:
			SYM_ALG = 0x07;
			BLOCK_LEN = 16;
			break;
		case TEID_ALG_0XFF:
			SYM_ALG = (byte)0xFF;
			BLOCK_LEN = 0;
			break;
		default:
				status = 0xE0100007L;
			return status;
		}
		
		if(bAsymariUsed)
			P1 |= 0x80;
		else
			P1 |= 0x00;
				
		if(bAsymariUsed)
		{
			switch(pAlgo)
			{
			case TEID_ALG_RSA1024:
				P1 |= 0x00;
				break;
			case TEID_ALG_RSA2048:
				P1 |= 0x60;
				break;
			case TEID_ALG_SM2_1:
			case TEID_ALG_SM2_2:
				P1 |= 0x20;
				break;
				default:
					{
						status = 0xE0100007L;
			            return status;
					}
			}
		}
		
		// Checked first because a switch on a null enum throws NullPointerException.
		if(pEndOrder == null)
		{
			status = 0xE0100005L;
			return status;
		}
		
		switch(pEndOrder)
		{
		case TEID_BIG_ORDER:
			P1 |= 0x10;
			break;
		case TEID_SMALL_ORDER:
			P1 |= 0x00;
			break;
			default:
				{
					status = 0xE0100005L;
					return status;
				}
		}
		
		//P2 carries the flags collected above plus the low bits
		switch(pSymAlgo)
		{
		case TEID_ALG_0XFF:
			// pFlag is read here, so it must not be null for algorithm 0xFF.
			P2 = (byte) (P1 | (pFlag.iResult & 0x07));
			break;
			default:
				P2 = (byte) (P1 | 0x01);
				break;
		}
		
		//set data
		if(bAsymariUsed) {
        
			switch(pAlgo)
			{
			case TEID_ALG_RSA1024:
				// 0x87 is 135: the seven tag and length bytes plus 128 bytes of data.
				data_len = (byte) 0x87;
				
				pDataBuff.add((byte) 0xC2);
	            pDataBuff.add((byte) 0x02);
	            pDataBuff.add((byte) ((pAsymariKey >> 8) & 0xFF));
	            pDataBuff.add((byte) (pAsymariKey & 0xFF));
	            pDataBuff.add((byte) 0xC1);
	            pDataBuff.add((byte) 0x81);
	            pDataBuff.add((byte) 0x80);
	            pDataBuff.addAll(pData);
	            break;
			case TEID_ALG_RSA2048:
				data_len = 8;
				
				pDataBuff.add((byte) 0xC2);
	            pDataBuff.add((byte) 0x02);
	            pDataBuff.add((byte) ((pAsymariKey >> 8) & 0xFF));
	            pDataBuff.add((byte) (pAsymariKey & 0xFF));
	            pDataBuff.add((byte) 0xC1);
	            pDataBuff.add((byte) 0x82);
	            pDataBuff.add((byte) 0x01);
	            pDataBuff.add((byte) 0x00);
	            pDataBuff.addAll(pData);
	            break;
			case TEID_ALG_SM2_1:
			case TEID_ALG_SM2_2:
				// For a 16-byte block this gives 120.
				data_len = (byte) (BLOCK_LEN + 104);
				
				pDataBuff.add((byte) 0xC2);
	            pDataBuff.add((byte) 0x02);
	            pDataBuff.add((byte) ((pAsymariKey >> 8) & 0xFF));
	            pDataBuff.add((byte) (pAsymariKey & 0xFF));
	            pDataBuff.add((byte) 0xC1);
	            pDataBuff.add((byte) 0x82);
	            pDataBuff.add((byte)((pData.size() >> 8) & 0xFF));
	            pDataBuff.add((byte)((pData.size()) & 0xFF));
	            pDataBuff.addAll(pData);
	            break;
				default:
					{
						status = 0xE0100007L;
			            return status;
					}
			}
        }
		else
		{
			// Algorithm 0xFF has BLOCK_LEN 0, so it needs an empty pData and sends no data at all.
			if(BLOCK_LEN != pData.size())
			{
				status = 0xE0100006L;
            	return status; 
			}
			
			if(pSymAlgo != TEID_SYMMERTIC_ALG.TEID_ALG_0XFF)
			{
				pDataBuff.add((byte) 0xC1);
	            pDataBuff.add((byte) BLOCK_LEN);
	            data_len = (byte) (BLOCK_LEN + 2);
	            pDataBuff.addAll(pData);
			}
		}
		
        byte orderCode = 0x4A;
        ByteResult outData = new ByteResult();
        ByteResult outStatus = new ByteResult();
        
        // Algorithm 0xFF is sent without Le; the other algorithms end with Le 0x00 so the card
        // returns its reply.
        if(pSymAlgo == TEID_SYMMERTIC_ALG.TEID_ALG_0XFF)
        {
        	apdu.setCommand((byte) 0x80, orderCode, SYM_ALG, P2,
                    ByteUtils.intToByteList(data_len,lcWidth), pDataBuff);
        }
        else
		{
            apdu.setCommand((byte) 0x80, orderCode, SYM_ALG, P2,
                    ByteUtils.intToByteList(data_len,lcWidth), pDataBuff, (byte) 0x00);
		}
     	
		if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
		{
			//set global error code
			status = ret;
			return status;
		}
		
		int iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
		if(iSumStatusData != 0x00009000)
		{
			// For 0xFF a first failure is followed by a bare command with a single zero byte after
			// P2; if the status is still not 9000, as for any other algorithm, the full command is
			// resent once more without Le.
			if(pSymAlgo.equals(TEID_SYMMERTIC_ALG.TEID_ALG_0XFF))//for ALG = 0xFF
			{
				apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
				apdu.setCommand((byte) 0x80, orderCode, SYM_ALG, P2, new byte[1]);
				if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
				{
					//set global error code
					status = ret;
					return status;
				}	
				
				iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
			}
			
			if(iSumStatusData != 0x00009000)
			{
				apdu.setCommand((byte) 0x80, orderCode, SYM_ALG, P2,
                    ByteUtils.intToByteList(data_len,lcWidth), pDataBuff);    	     	
				if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
				{
					//set global error code
					status = ret;
					return status;
				}
				
				iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
				if(iSumStatusData != 0x00009000)
				{
					status = 0xE0100000L | iSumStatusData;
				    return status;
				}
			}
		}
		
		pFlag.iResult = 0;
		
		if(pSymAlgo != TEID_SYMMERTIC_ALG.TEID_ALG_0XFF)
		{	
			if(outData.arrData != null)
            {
				try
                {
                    // Example: a reply of 02 00 00 00 gives 2, and iResult ends as 3 after the
                    // increment; a reply leBytesToInt rejects is reported as 0xE010001F.
                    pFlag.iResult = ByteUtils.leBytesToInt(outData.arrData);
                }
                catch (IllegalArgumentException e)
                {
                	status = 0xE010001FL;
    		        return status;
                }
            }
			// Runs even when the reply had no data, so no reply leaves iResult at 1.
			pFlag.iResult ++;
		}
		
		status = 0;
        return status;
	}
	
	/**
	 * Sends INS 0xD8 with the algorithm code as P1 and (symmetricKey - 1) & 7 as P2, then length +
	 * 2 as the fifth header byte, and copies the reply minus its first two bytes into result.
	 * result is cleared first, so it holds only this reply.
	 */
	@Override
	public final long symmetricInit(int symmetricKey, TEID_SYMMERTIC_ALG pAlgoID, ArrayList<Byte> result)
	{	
		if(cardReader == null)
		{
			status = 0xE0130019L;
			return status;
		}
		status = 0xE0100001L;
		if(result == null || pAlgoID == null)
		{
			status = 0xE0100005L;
			return status;
		}
		
		int length = 0;
		byte algCode = 0;
		
		if(result.size() > 0)
			result.clear();
		
		// The range check uses the key's low three bits as given, while P2 below uses the key
		// minus one: key 3 is checked as 3 and sent as 2.
		if(!isWithinMaxSymKeyIndex(symmetricKey & 0x07))
			return status;
		
		switch(pAlgoID)
		{
		case TEID_ALG_SM1:
		case TEID_ALG_SM1_16:
			algCode = 0x01;
			length = 0x01 << 4;
			break;
		case TEID_ALG_SSF33:
			algCode = 0x02;
			length = 0x01 << 4;
			break;
		case TEID_ALG_DES:
			algCode = 0x04;
			length = 0x01 << 3;
			break;
		case TEID_ALG_TDES:
			algCode = 0x05;
			length = 0x01 << 4;
			break;
		case TEID_ALG_TDES_192:
			algCode = 0x06;
			length = 0x01 << 4;
			break;
		case TEID_ALG_AES:
			algCode = 0x07;
			length = 0x01 << 4;
			break;
		default:
			{
				status = 0xE0100007L;
				return status;
			}
		}
		
		//set P1
		byte P1 = (byte) 0x00;
		// Example: key 1 gives P2 0, and key 0 gives (-1) & 7 = 7.
		P1 |= (byte) (((symmetricKey-1) & 0x07));
		
		ArrayList<Byte> pData = new ArrayList<Byte>();
		pData.add((byte) 0x80);
		pData.add((byte) 0xd8);
		pData.add((byte) algCode);
		pData.add((byte) P1);
		// Example: a 16-byte algorithm asks for 18 bytes, and dropping the first two leaves 16 in
		// result.
		pData.add((byte) (length + 2));
		
    	ApduBuilder apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
    	apdu.setCommand(pData);
    	
    	ByteResult outData = new ByteResult();
        ByteResult outStatus = new ByteResult();
        
		if((status = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
		{
			//set global error code
			return status;
		}
		
		int iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
		if(iSumStatusData != 0x00009000)
		{
			status = 0xE0100000L | iSumStatusData;
		    return status;
		}

		//skip the first two bytes of the response
		byte[] result0 = outData.arrData;
		// A null reply, or one shorter than two bytes, throws here instead of returning an error
		// code.
		byte[] result1 = Arrays.copyOfRange(result0, 2, result0.length);
		for (int i = 0; i < result1.length; i++) 
		{
			result.add(result1[i]);
        }
		
		return 0;
	}
	
    /**
     * Splits pInData into blocks and sends them through symmetricCryptWithIv in order: position 0
     * when the input fits in one block, otherwise 1 for the first block (the only one given the
     * IV), 2 for each middle block and 3 for what remains. Only SM1_16 and SSF33 with 16-byte
     * blocks, or DES, TDES and TDES_192 with 8-byte blocks, in ECB or CBC mode are accepted. Every
     * call appends its output to pOutData.
     */
    @Override
    public final long symmetricCrypt(boolean isEncry, TEID_SYMMERTIC_ALG pAlgoID, int dwLenOfData, 
    		TEID_SYMMERTIC_MODE dwModeFlag, ArrayList<Byte> pIV, ArrayList<Byte> pInData, ArrayList<Byte> pOutData)
	{
		int BLOCK_SIZE = 0;
		ArrayList<Byte> pDataBuff = new ArrayList<Byte>();
		status = 0xE0100001L;
		
		switch(pAlgoID)
		{
		case TEID_ALG_SM1_16:
		case TEID_ALG_SSF33:
			BLOCK_SIZE = 16;
			break;
		case TEID_ALG_DES:
		case TEID_ALG_TDES:
		case TEID_ALG_TDES_192:
			BLOCK_SIZE = 8;
			break;
			default:
				{
					status = 0xE0100007L;
					return status;
				}
		}
		
		switch(dwModeFlag)
	    {
	    	case TEID_MODE_ECB:
	    	case TEID_MODE_CBC:
	    	{
	    		// An empty IV list is turned into null, so no IV bytes are sent.
	    		if(pIV != null)
	    		{
	    			if(pIV.size() > 0)
	    			{
	    			}
	    			else
	    				pIV = null;
	    		}
	    		else
	    			pIV = null;
	            
	            // The length handed to the card is the caller's value minus one, so 40 becomes 39.
	            dwLenOfData -= 1;
	            
	            int nLen = pInData.size();
	    		// Example with 16-byte blocks: 40 bytes go as bytes 0-15 at position 1, 16-31 at
	    		// position 2 and 32-39 at position 3; exactly 32 bytes give only a first and a
	    		// last block.
	    		if(nLen <= BLOCK_SIZE)
	    		{
	    			//single block
	    			return symmetricCryptWithIv(isEncry, dwLenOfData, dwModeFlag, 0, pInData, pOutData, pIV);
	    		}
	    		else
	    		{
	    			for(int i = 0; i < BLOCK_SIZE; i ++)
	    				pDataBuff.add(pInData.get(i));
	    			
	    			//first block
	    			if(symmetricCryptWithIv(isEncry, dwLenOfData, dwModeFlag, 1, pDataBuff, pOutData, pIV) != 0)
	    				return status;
	    			// A failing call returns status, which symmetricCryptWithIv has already set to
	    			// the error.
	    			nLen -= BLOCK_SIZE;
	    			int i = 1;
	    			for(; nLen > BLOCK_SIZE; i ++)
	    			{
	    				// Middle and last blocks pass a null IV.
	    				pDataBuff.clear();
	    				for(int ii = i*BLOCK_SIZE; ii < ((i*BLOCK_SIZE) + BLOCK_SIZE); ii ++)
		    				pDataBuff.add(pInData.get(ii));
	    				
	    				//middle block
	    				if(symmetricCryptWithIv(isEncry, dwLenOfData, dwModeFlag, 2, pDataBuff, pOutData, null) != 0)
	    					return status;
	    				nLen -= BLOCK_SIZE;
	    			}
	    			pDataBuff.clear();
	    			for(int ii = i*BLOCK_SIZE; ii < ((i*BLOCK_SIZE) + nLen); ii ++)
	    				pDataBuff.add(pInData.get(ii));
	    			
	    			//last block
	    			if(symmetricCryptWithIv(isEncry, dwLenOfData, dwModeFlag, 3, pDataBuff, pOutData, null) != 0)
	    				return status;
	    		}
	    	}
	    	break;
	    	default:
	    		{
	    			status = 0xE0100005L;
	    			return status;
	    		}
	    }
	    
	    status = 0;
	    return status;
	}
    
    /**
     * Sends one block of a symmetric operation with INS 0xFA; P1 is the block position and the
     * reply is appended to pOutData. Single and first blocks begin with 00 00 and the two-byte
     * dwLenOfData, then the IV if any, then the data; middle and last blocks carry data only. Lc
     * counts all of it: a first CBC block of 16 data bytes with a 16-byte IV gives 4 + 16 + 16 =
     * 36.
     */
    @SuppressWarnings("unchecked")
	@Override
	public final long symmetricCryptWithIv(boolean isEncry, int dwLenOfData, TEID_SYMMERTIC_MODE dwModeFlag, 
    		int dwSpecialMode, ArrayList<Byte> pInData, ArrayList<Byte> pOutData, ArrayList<Byte> pIV)
	{
		if(cardReader == null)
    	{
    		status = 0xE0130019L;
    		return 0xE0130019L;
    	}
		
		long ret;
    	ApduBuilder apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
    	status = 0xE0100001L;
    	
    	byte P1, P2;
	    ArrayList<Byte> pDataBuff = new ArrayList<Byte>();
	    
	    // 0x80 in P2 marks decryption; encryption leaves it clear.
	    byte direction = isEncry==true?(byte)0x00:(byte)0x80;
	    
	    //dwSpecialMode: 0 single block, 1 first block, 2 middle block, 3 last block
	    P1 = (byte) dwSpecialMode;
	    
	    // P2 holds the direction and 0x40 only on single and first blocks; middle and last blocks
	    // send P2 0x00. Any position other than 0 to 3 is rejected with 0xE0100005.
	    switch(dwSpecialMode)
		{
	    	case 0:
	    	case 1:
	    		P2 = (byte) (direction | 0x40);
	    		break;
	    	case 2:
	    	case 3:
	    		P2 = (byte) 0x00;
	    		break;
	    	default:
			{
				status = 0xE0100005L;
				return status;
			}
		}
	    
	    switch(dwModeFlag)
	    {
	    case TEID_MODE_ECB:
	    	// ECB drops any IV, so no IV bytes are sent even if the caller passed some.
	    	pIV = null;
	    	break;
	    case TEID_MODE_CBC:
	    	if(dwSpecialMode == 0 || dwSpecialMode == 1)
	    		P2 |= (byte) 0x01;
	    	break;
	    	default:
	    		{
	    			status = 0xE0100005L;
	    			return status;
	    		}
	    }
	    
	    // Example: decrypting the first block in CBC gives P2 0x80 | 0x40 | 0x01 = 0xC1 and this
	    // header.
	    if((dwSpecialMode == 0) || (dwSpecialMode == 1))//length header and IV
	    {
	    	pDataBuff.add((byte) 0x00);
	    	pDataBuff.add((byte) 0x00);
	    	pDataBuff.add((byte)((dwLenOfData >> 8) & 0xFF));
	    	pDataBuff.add((byte)(dwLenOfData & 0xFF));
	    	if(pIV != null)
	    		pDataBuff.addAll(pIV);
	    	pDataBuff.addAll(pInData);
	    }
	    else//data only
	    	pDataBuff.addAll(pInData);
        
        ByteResult outData = new ByteResult();
        ByteResult outStatus = new ByteResult();
               
		apdu.setCommand((byte) 0x80, (byte) 0xFA, P1, P2,
                ByteUtils.intToByteList(pDataBuff.size(),lcWidth), pDataBuff, (byte)0x00);
     	
		if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
		{
			//set global error code
			status = ret;
			return status;
		}
		
		int iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
		if(iSumStatusData != 0x00009000)
		{
			// 6985 is the ISO 7816 status for conditions of use not satisfied and ends the call at
			// once; any other failure is resent once without the trailing Le.
			if(iSumStatusData != 0x00006985)
			{
		    	apdu.setCommand((byte) 0x80, (byte) 0xFA, P1, P2,
		                ByteUtils.intToByteList(pDataBuff.size(),lcWidth), pDataBuff);
		     	
				if((ret = cardReader.SendApdu(apdu.toBytes(), outData, outStatus)) != 0)
				{
					//set global error code
					status = ret;
					return status;
				}
				
				iSumStatusData = ByteUtils.beBytesToInt(outStatus.arrData);
			}
			
			if(iSumStatusData != 0x00009000)
			{
				status = 0xE0100000L | iSumStatusData;
			    return status;
			}
		}
		
        for (int i = 0; i < outData.arrData.length; i++) 
        {
        	pOutData.add(outData.arrData[i]);
        }
		
		status = 0;
		return status;
	}
	
    /**
     * Encrypting form of symmetricCrypt, with isEncry true and the arguments put in its order.
     */
    @Override
	public final long symmetricOp(int nLenOfData, TEID_SYMMERTIC_MODE dwModeFlag, ArrayList<Byte> pIV,
            TEID_SYMMERTIC_ALG pAlgID, ArrayList<Byte> pInData, ArrayList<Byte> pOutData)
	{
		return symmetricCrypt(true, pAlgID, nLenOfData, dwModeFlag, pIV, pInData, pOutData);
	}
	
    /**
     * Decrypting form of symmetricCrypt, with isEncry false and the arguments put in its order.
     */
    @Override
	public final long symmetricOpReverse(int nLenOfData, TEID_SYMMERTIC_MODE dwModeFlag, ArrayList<Byte> pIV,
            TEID_SYMMERTIC_ALG pAlgID, ArrayList<Byte> pInData, ArrayList<Byte> pOutData)
	{
		return symmetricCrypt(false, pAlgID, nLenOfData, dwModeFlag, pIV, pInData, pOutData);
	}
}
