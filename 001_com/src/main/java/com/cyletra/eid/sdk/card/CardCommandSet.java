/*
 * Base class for card-specific command sets. Subclasses implement the abstract card operations and
 * set the limit fields. They can then use the shared range checks and readApduData, which selects
 * a file through the subclass's selectFile and sends one READ BINARY at an offset over the
 * attached reader. Errors come back as long codes and are also kept in status, so a false from a
 * range check carries its reason there. EidProtocolSelector fills session and the reader and links
 * the two objects both ways.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.apdu.ByteUtils;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;

public abstract class CardCommandSet
{
    /**
     * Last error code. The range checks and readApduData write it on failure, but a success never
     * resets it, so an earlier code can remain after a later success.
     */
    public long status;
    public EidCardSession session;
    /**
     * All limits start at 0. Until a subclass sets them, the PIN-length check passes only 0, and
     * the offset, key-id and index checks pass nothing above 0.
     */
    protected long minPinLen;
    protected long maxPinLen;
    protected long maxOffset;
    protected long maxKeyId;
    protected long maxSymKeyIndex;
    protected int lcWidth;
    protected long timeoutA;
    protected int maxReadLen;
    /**
     * Stays null until setReader is called; until then readApduData fails at once with its
     * no-reader code.
     */
    protected CardReader cardReader;
    
    public CardCommandSet() {
        this.status = 0L;
        this.minPinLen = 0L;
        this.maxPinLen = 0L;
        this.maxOffset = 0L;
        this.maxKeyId = 0L;
        this.maxSymKeyIndex = 0L;
        this.lcWidth = 0;
        this.timeoutA = 0L;
        this.maxReadLen = 0;
        this.cardReader = null;
    }
    
    public abstract long initialize();
    
    public abstract long getAbility(final UaiInfo.ABILITY_INFO abilityInfo);
    
    public abstract long selectFile(final int fileId);
    
    public abstract long readBinary(final int fileId, final int offset, final int length, final ArrayList<Byte> output);
    
    public abstract long getChallenge(final int length, final ArrayList<Byte> output);
    
    public abstract long getPinMinMaxLen(final UaiInfo.PinMinMaxLen pinLen);
    
    public abstract long verifyPin(final String pin, final UaiInfo.PinResult pinResult);
    
    public abstract long changePin(final String oldPin, final String newPin, final UaiInfo.PinResult pinResult);
    
    public abstract long setSecureMode(final boolean secure);
    
    public abstract long setPinProtected(final boolean pinProtected);
    
    public abstract long asymmetricEncrypt(final Constants.TEID_ASYMMERTIC_ALG algorithm, final int keyId, final ArrayList<Byte> input, final ArrayList<Byte> output);
    
    public abstract long asymmetricDecrypt(final Constants.TEID_ASYMMERTIC_ALG algorithm, final int keyId, final ArrayList<Byte> input, final ArrayList<Byte> output);
    
    public abstract long hashData(final Constants.TEID_HASH_ALG algorithm, final int totalLen, final ArrayList<Byte> input, final ByteResult hash);
    
    public abstract long symmetricInit(final int keyIndex, final Constants.TEID_SYMMERTIC_ALG algorithm, final ArrayList<Byte> output);
    
    public long symmetricCrypt(final boolean isEncrypt, final Constants.TEID_SYMMERTIC_ALG algorithm, final int keyIndex, final Constants.TEID_SYMMERTIC_MODE mode, final ArrayList<Byte> input, final ArrayList<Byte> output, final ArrayList<Byte> iv) {
        return 0L;
    }
    
    public long importSymmetricKey(final ArrayList<Byte> input, final Constants.TEID_SYMMERTIC_ALG algorithm, final int keyId, final Constants.TEID_END_ORDER endOrder, final UaiInfo.IntResult keyIndexResult, final Constants.TEID_ASYMMERTIC_ALG asymAlg) {
        return 0L;
    }
    
    public long symmetricCryptWithIv(final boolean isEncrypt, final int algorithm, final Constants.TEID_SYMMERTIC_MODE mode, final int keyLength, final ArrayList<Byte> key, final ArrayList<Byte> iv, final ArrayList<Byte> input) {
        return 0L;
    }
    
    public long symmetricOp(final int algorithm, final Constants.TEID_SYMMERTIC_MODE mode, final ArrayList<Byte> modeParams, final Constants.TEID_SYMMERTIC_ALG algorithmType, final ArrayList<Byte> input, final ArrayList<Byte> output) {
        return 0L;
    }
    
    public long symmetricOpReverse(final int algorithm, final Constants.TEID_SYMMERTIC_MODE mode, final ArrayList<Byte> modeParams, final Constants.TEID_SYMMERTIC_ALG algorithmType, final ArrayList<Byte> input, final ArrayList<Byte> output) {
        return 0L;
    }
    
    /**
     * Both bounds are inclusive: with minPinLen 4 and maxPinLen 8, the values 4 through 8 pass.
     */
    protected final boolean isWithinRange(final long value) {
        // The caller only sees false; the reason is left in status.
        if (value < this.minPinLen || value > this.maxPinLen) {
            this.status = 3759144989L;
            return false;
        }
        return true;
    }
    
    protected final boolean isWithinMaxOffset(final long value) {
        if (value > this.maxOffset) {
            this.status = 3759144990L;
            return false;
        }
        return true;
    }
    
    protected final boolean isWithinMaxKeyId(final long value) {
        if (value > this.maxKeyId) {
            this.status = 3759144973L;
            return false;
        }
        return true;
    }
    
    protected final boolean isWithinMaxSymKeyIndex(final long value) {
        if (value > this.maxSymKeyIndex) {
            this.status = 3759144991L;
            return false;
        }
        return true;
    }
    
    /**
     * Appends the response data to destBuffer instead of replacing it, so a caller can gather
     * several reads into one list. It returns 0 on success, even when the card sent no data.
     */
    protected final long readApduData(final int fileId, final int offset, final ArrayList<Byte> destBuffer) {
        if (this.cardReader == null) {
            return this.status = 3759341593L;
        }
        // An offset above maxOffset is refused before anything is sent to the card.
        if (!this.isWithinMaxOffset(offset)) {
            // Same code that isWithinMaxOffset has just stored in status.
            return 3759144990L;
        }
        // The file is selected first so that the read applies to it. If the select fails, its code
        // is returned as is, without being stored in status here.
        final long selStatus = this.selectFile(fileId);
        if (selStatus != 0L) {
            return selStatus;
        }
        // The offset is split into P1 (high byte) and P2 (low byte): offset 300 (0x012C) gives P1
        // 0x01 and P2 0x2C.
        final byte highPart = (byte)(offset >> 8 & 0xFF);
        final byte lowPart = (byte)(offset & 0xFF);
        // A single Le byte of 0 is sent.
        final byte[] lenField = { 0 };
        // READ BINARY (INS 0xB0) at the given offset
        final ApduBuilder builder = new ApduBuilder(this.timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
        builder.setCommand((byte)0, (byte)(-80), highPart, lowPart, lenField);
        final ByteResult resBytes = new ByteResult();
        final ByteResult statusBytes = new ByteResult();
        final long sendStatus = this.cardReader.SendApdu(builder.toBytes(), resBytes, statusBytes);
        if (sendStatus != 0L) {
            return this.status = sendStatus;
        }
        final int sw = ByteUtils.beBytesToInt(statusBytes.arrData);
        // Only a status word of 36864 (0x9000) counts as success.
        if (sw != 36864) {
            // Any other word is OR-ed into 0xE0100000 and both stored and returned; for example,
            // 0x6A82 becomes 0xE0106A82.
            return this.status = (0xE0100000L | sw);
        }
        if (resBytes.arrData != null) {
            for (int i = 0; i < resBytes.arrData.length; ++i) {
                destBuffer.add(resBytes.arrData[i]);
            }
            return 0L;
        }
        return 0L;
    }
    
    protected final void setReader(final CardReader r) {
        // selectProtocol calls this before handing the session out; readApduData depends on it.
        this.cardReader = r;
    }
}
