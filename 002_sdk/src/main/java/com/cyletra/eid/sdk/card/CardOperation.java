/*
 * Base class for card-specific operations: it holds the reader, the card handle and the size
 * limits, and builds the hash and read-binary commands that go out through CardReader.sendApdu,
 * while subclasses supply PIN, file selection, signing and the other card commands. Each shown
 * command path stores a nonzero transport result in lastError unchanged. It turns any status word
 * other than 0x9000 into 0xE0100000 OR'd with that word, so 0x6A82 becomes 0xE0106A82.
 * sendHashInit sends the algorithm code and a total length, and hashUpdate or hashUpdateWithResult
 * send the message in chunks of at most 64 bytes.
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
import com.cyletra.eid.sdk.defines.filesystem.SignContext;
import com.cyletra.eid.sdk.defines.filesystem.SignBuffer;
import com.cyletra.eid.sdk.defines.filesystem.alg.FileMeta;
import com.cyletra.eid.sdk.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class CardOperation {
    /**
     * Most message bytes sent per hash command. The chunk length also has to fit in the single
     * length byte that follows the C1 tag.
     */
    private static final int HASH_BLOCK_SIZE = 64;

    /**
     * Helpers set this before returning a failure code, and a success does not clear it, so it
     * keeps the most recent failure.
     */
    public long lastError;
    public CardChannel cardChannel;

    protected int readChunkSize;
    protected int lcWidth;
    protected CardReader cardReader;
    protected long cardHandle;
    /**
     * minRange and maxRange are the inclusive bounds checked by isWithinRange; with both left at
     * 0, only 0 passes.
     */
    protected long maxRange;
    protected long minRange;
    /**
     * Limit on readBinary's offset. The constructor sets it to 0, so until a subclass raises it
     * only offset 0 is accepted.
     */
    protected long maxSize;
    protected long maxCount;

    public CardOperation() {
        readChunkSize = 0;
        minRange = 0;
        maxRange = 0;
        maxSize = 0;
        maxCount = 0;
        lcWidth = 0;
        cardReader = null;
        cardHandle = 0;
        lastError = 0;
    }

    protected final boolean isWithinRange(long n) {
        if (n < minRange || n > maxRange) {
            lastError = 0xE010001DL;
            return false;
        }
        return true;
    }

    protected final boolean isWithinMaxSize(long n) {
        if (n > maxSize) {
            lastError = 0xE010001EL;
            return false;
        }
        return true;
    }

    protected final boolean isWithinMaxCount(long n) {
        if (n > maxCount) {
            lastError = 0xE010000DL;
            return false;
        }
        return true;
    }

    /**
     * Call this before any command method. The hash methods use cardReader without a null check,
     * and readBinary fails with 0xE0130019 while it is unset.
     */
    protected final void setCardReader(CardReader cardReader) {
        this.cardReader = cardReader;
    }

    public long executeCommand(ArrayList<Byte> apduCommandList, FileMeta meta, int apduType, ByteOrder cardKind, IntResult intResult, AsymmetricAlg alg) {
        return 0;
    }

    /**
     * The data field is tag C0, length 02 and dataLen as two bytes, four bytes in all, which
     * matches the 0x04 passed in the le array. The algorithm code is SHA1 1, SHA256 2, SM3 3, and
     * it goes in the fourth setCommand argument after 0x40. Any other algorithm records 0xE0100007
     * and sends nothing.
     */
    public final long sendHashInit(HashAlg alg, int dataLen) {
        int algInt;
        switch(alg){
            case TEID_ALG_SHA1:
                algInt = 0x01;
                break;
            case TEID_ALG_SM3:
                algInt = 0x03;
                break;
            case TEID_ALG_SHA256:
                algInt = 0x02;
                break;
            default:
                lastError = 0xE0100007L;
                return lastError;
        }
        byte p1 = (byte)algInt;
        ArrayList<Byte> apduCommandList = new ArrayList<>();
        apduCommandList.add((byte)0xC0); // Tag
        apduCommandList.add((byte)0x02); // Tag长度
        apduCommandList.addAll(ByteUtils.intToByteList(dataLen, 2));
        byte[] le = new byte[]{0x04};

        byte[] responseAPDU;
        ByteResult getResponseAPDU = new ByteResult();
        ByteResult responAPDU = new ByteResult();
        ApduCommand apduCommand = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
        apduCommand.setCommand((byte)0x80, (byte)0xC4, (byte)0x40, p1, le, apduCommandList);
        responseAPDU = apduCommand.toBytes();
        // getResponseAPDU receives the response data and responAPDU the status bytes. A nonzero
        // return means the exchange itself failed.
        long ret = cardReader.sendApdu(responseAPDU, getResponseAPDU, responAPDU);
        if (ret != 0){
            lastError = ret;
            return lastError;
        }

        int swValue = ByteUtils.beBytesToInt(responAPDU.data);
        if (swValue != 0x9000){
            lastError = 0xe0100000L | swValue;
            return lastError;
        }
        return 0;
    }

    /**
     * Splits the message into chunks of at most 64 bytes, each sent by sendHashChunk, and stops at
     * the first nonzero result. offset counts the bytes still to send, so each copy starts at
     * message.length - offset. For example, 150 bytes go as 64 from index 0, 64 from 64, then 22
     * from 128. A null or empty message returns 0xE0100005 directly, leaving lastError untouched.
     */
    public final long hashUpdate(HashAlg alg, byte[] message) {
        if (message == null || message.length == 0) {
            return 0xE0100005L;
        }
        if (message.length <= 64) { // HASH_BLOCK_SIZE，块大小(单次处理数据最大长度，超过则需要分多次)
            return sendHashChunk(alg, message);
        } else {
            int offset = message.length;
            while (offset > 0) {
                byte[] tmpData;
                int tmpLen;
                if (HASH_BLOCK_SIZE < offset) {
                    tmpLen = HASH_BLOCK_SIZE;
                } else {
                    tmpLen = offset;
                }
                tmpData = new byte[tmpLen];
                Arrays.fill(tmpData, (byte) 0x00);
                System.arraycopy(message, message.length - offset, tmpData, 0, tmpLen);
                long ret = sendHashChunk(alg, tmpData);
                if (ret != 0) {
                    return ret;
                }
                // 更新剩余数据的偏移量
                offset = offset - tmpLen;
            }
            return 0;
        }
    }
    
    /**
     * Same chunking as hashUpdate, except that the final chunk goes through
     * sendHashChunkWithResult and so fills result.data; earlier chunks return nothing. The final
     * chunk is the one sent when 64 or fewer bytes remain. With 128 bytes, the first 64 go plain
     * and the second 64 are final, because 64 < offset fails once exactly 64 remain. result.data
     * must already be a non-empty array.
     */
    public final long hashUpdateWithResult(HashAlg alg, byte[] message, ByteResult result){
        if (message == null || message.length == 0 || result == null || result.data == null || result.data.length == 0) {
            return 0xE0100005L;
        }
        if (message.length <= 64) { // HASH_BLOCK_SIZE，块大小(单次处理数据最大长度，超过则需要分多次)
            return sendHashChunkWithResult(alg, message, result);
        } else {
            int offset = message.length;
            while (offset > 0) {
                byte[] tmpData;
                int tmpLen;
                if (HASH_BLOCK_SIZE < offset) {
                	tmpLen = HASH_BLOCK_SIZE;
                    tmpData = new byte[HASH_BLOCK_SIZE];
                    Arrays.fill(tmpData, (byte) 0x00);
                    System.arraycopy(message, message.length - offset, tmpData, 0, tmpLen);
                    long ret = sendHashChunk(alg, tmpData);
                    if (ret != 0) {
                        return ret;
                    }
                } else {
                	tmpLen = offset;
                    tmpData = new byte[offset];
                    Arrays.fill(tmpData, (byte) 0x00);
                    System.arraycopy(message, message.length - offset, tmpData, 0, tmpLen);
                    long ret = sendHashChunkWithResult(alg, tmpData, result);
                    if (ret != 0) {
                        return ret;
                    }
                }
                // 更新剩余数据的偏移量
                offset = offset - tmpLen;
            }
            return 0;
        }
    }
    
    /**
     * Builds tag C1, a one-byte length and the chunk. The le array carries the total field size 2
     * + chunk.length, for example 66 for a 64-byte chunk. The byte cast of the length holds only
     * because callers pass at most 64 bytes. The third setCommand argument is 2 here, against 0x40
     * for the start command and 3 for the form that returns data.
     */
    private long sendHashChunk(HashAlg alg, byte[] chunk) {
        int algInt;
        switch(alg) {
        case TEID_ALG_SHA1:
            algInt = 0x01;
            break;
        case TEID_ALG_SM3:
            algInt = 0x03;
            break;
        case TEID_ALG_SHA256:
            algInt = 0x02;
            break;
        default:
            lastError = 0xE0100007L;
            return lastError;
        }
        byte p1 = (byte)algInt;
        ArrayList<Byte> apduCommandList = new ArrayList<>();
        byte p3 = (byte)(2 + chunk.length);
        apduCommandList.add((byte) 0xC1); // Tag
        apduCommandList.add((byte)chunk.length); // Tag长度
        apduCommandList.addAll(ByteUtils.toByteList(chunk));

        byte[] responseAPDU;
        byte[] le = new byte[]{p3};
        ByteResult getResponseAPDU = new ByteResult();
        ByteResult responAPDU = new ByteResult();
        ApduCommand apduCommand = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
        apduCommand.setCommand((byte)0x80, (byte)0xC4, (byte) 2, p1, le, apduCommandList);
        
        responseAPDU = apduCommand.toBytes();
        long ret = cardReader.sendApdu(responseAPDU, getResponseAPDU, responAPDU);
        if (ret != 0) {
            lastError = ret;
            return lastError;
        }
        int swValue = ByteUtils.beBytesToInt(responAPDU.data);
        if (swValue != 0x9000){
            lastError = 0xe0100000L | swValue;
            return lastError;
        }
        return 0;
    }
    
    /**
     * Same C1 field and algorithm codes as sendHashChunk, but it passes 3 as the third setCommand
     * argument plus a trailing Le byte of 0, and it copies response data back to the caller.
     */
    private long sendHashChunkWithResult(HashAlg alg, byte[] chunk, ByteResult result) {
        int algInt;
        switch(alg) {
        case TEID_ALG_SHA1:
            algInt = 0x01;
            break;
        case TEID_ALG_SM3:
            algInt = 0x03;
            break;
        case TEID_ALG_SHA256:
            algInt = 0x02;
            break;
        default:
            lastError = 0xE0100007L;
            return lastError;
        }
        byte p1 = (byte)algInt;
        ArrayList<Byte> apduCommandList = new ArrayList<>();
        byte p3 = (byte)(2 + chunk.length);
        apduCommandList.add((byte) 0xC1); // Tag
        apduCommandList.add((byte)chunk.length); // Tag长度
        apduCommandList.addAll(ByteUtils.toByteList(chunk));

        byte[] responseAPDU;
        byte[] le = new byte[]{p3};
        ByteResult getResponseAPDU = new ByteResult();
        ByteResult responAPDU = new ByteResult();
        ApduCommand apduCommand = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
        apduCommand.setCommand((byte)0x80, (byte)0xC4, (byte) 3, p1, le, apduCommandList, (byte) 0); // Le = 0
        
        responseAPDU = apduCommand.toBytes();
        long ret = cardReader.sendApdu(responseAPDU, getResponseAPDU, responAPDU);
        if (ret != 0) {
            lastError = ret;
            return lastError;
        }
        int swValue = ByteUtils.beBytesToInt(responAPDU.data);
        if (swValue != 0x9000){
            lastError = 0xe0100000L | swValue;
            return lastError;
        }
        // The copy starts at index 0 of the caller's array, so result.data must be at least as
        // long as the response or arraycopy throws. Bytes beyond the response length keep their
        // old values.
        if (getResponseAPDU.data != null && getResponseAPDU.data.length > 0) {
            if (result.data == null) {
                result.data = new byte[getResponseAPDU.data.length];
            }
            System.arraycopy(getResponseAPDU.data, 0, result.data, 0, getResponseAPDU.data.length);
        }
        return 0;
    }

    /**
     * Selects fid through the subclass's selectFile, then sends one 00 B0 command with le 0x00 and
     * returns its data. offset is split into a high and a low byte, so 0x0123 gives 0x01 and 0x23.
     * The response is appended to result, which is not cleared first. A failed isWithinMaxSize
     * check has already stored 0xE010001E in lastError.
     */
    protected final long readBinary(int fid, int offset, ArrayList<Byte> result) {
        if (cardReader == null) {
            lastError = 0xE0130019L;
            return lastError;
        }

        if (!isWithinMaxSize(offset)) {
            return 0xE010001EL;
        }

        long returnValue = selectFile(fid);
        if (returnValue != 0) {
            return returnValue;
        }

        byte[] respone;
        byte p1 = (byte)((offset >> 8) & 0xFF);
        byte p2 = (byte)(offset & 0xFF);
        byte[] le = new byte[1];
        le[0] = 0x00;
        ApduCommand apduCommand = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
        // 创建一个cpu fmd命令行，p1p2为偏移
        apduCommand.setCommand((byte)0x00, (byte)0xB0, p1, p2, le);
        ByteResult getResponse = new ByteResult();
        ByteResult responseStatus = new ByteResult();
        long ret = cardReader.sendApdu(apduCommand.toBytes(), getResponse, responseStatus);
        if (ret != 0){
            lastError = ret;
            return lastError;
        }

        int status = ByteUtils.beBytesToInt(responseStatus.data);
        if (status != 0x9000){
            lastError = 0xe0100000L | status;
            return lastError;
        }
        if (getResponse.data != null) {
            for (int i = 0; i < getResponse.data.length; i++) {
                result.add(getResponse.data[i]);
            }
        }

        return 0;
    }

    public abstract long reset();

    public abstract long getPinLenRange(PinLenRange pinLen);

    public abstract long verifyPin(String pin, PinResult pinResult);

    public abstract long changePin(String oldPinnum, String newPinnum, PinResult pinResult);

    /**
     * readBinary calls this before every read and returns any nonzero result unchanged.
     */
    public abstract long selectFile(int fid);

    public abstract long getChallenge(int length, ArrayList<Byte> result);

    public abstract long readRecord(int p1, int p2, int mode, ArrayList<Byte> result);

    public abstract long verify(AsymmetricAlg alg, int keyID, ArrayList<Byte> data, ArrayList<Byte> result);

    public abstract long ensureApplicationSelected(boolean enable);

    public abstract long selectApplication(boolean reselect);

    public abstract long readAbilityInfo(AbilityInfo info);

    public abstract long readPublicKey(AsymmetricAlg alg, int keyID, SignContext ctx, int keyLen, AsymmetricAlg NewAlg, SignBuffer opts, HashAlg hashAlg, ArrayList<Byte> result);

    public abstract long sign(AsymmetricAlg alg, int keyID, ArrayList<Byte> data, ArrayList<Byte> result);
}
