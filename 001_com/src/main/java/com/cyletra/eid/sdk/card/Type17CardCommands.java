/*
 * Implements the card commands for the card type that EidProtocolSelector picks when detector type
 * 17 matches. Each command is built with ApduBuilder and sent through cardReader.SendApdu. A
 * transport error comes back unchanged, and any status word other than 0x9000 becomes 0xE0100000
 * ORed with that word; most methods also leave the code in the shared status field. The
 * constructor's limits feed the range checks inherited from CardCommandSet. Long inputs become
 * several commands: readBinary reads 240-byte chunks, hashData sends 64-byte blocks through
 * sendHashChunk, and symmetricCrypt sends blocks through symmetricCryptWithIv. initialize,
 * setSecureMode and setPinProtected read session.entries, so session must be set before they are
 * called.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_ASYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_END_ORDER;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_HASH_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_MODE;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.cyletra.eid.sdk.apdu.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every command returns 0 on success, 0xE0130019 when cardReader is null, or 0xE0100000 ORed with
 * the card's status word when it is not 0x9000.
 */
public final class Type17CardCommands extends CardCommandSet {

    /**
     * Sets the limits the inherited checks use; every command here passes timeoutA as the first
     * ApduBuilder argument.
     */
    public Type17CardCommands() {
        // minPinLen and maxPinLen are the PIN bounds reported by getPinMinMaxLen.
        minPinLen = 4L;
        maxPinLen = 12L;
        // Offsets from 0 to 32767 pass isWithinMaxOffset; larger values fail with 0xE010001E.
        maxOffset = 32767L;
        // Key ids up to 65535 pass, the largest value the two-byte key-id fields in the asymmetric
        // and import commands can carry.
        maxKeyId = 65535L;
        // symmetricInit compares only the low three bits of its key index with this limit, so
        // masked values 6 and 7 fail.
        maxSymKeyIndex = 5L;
        // lcWidth is the width passed to ByteUtils.intToByteList wherever an Lc field is built
        // from a length.
        lcWidth = 1;
        timeoutA = 4096L;
        // maxReadLen caps each READ BINARY chunk in readBinary.
        maxReadLen = 240;
    }

    /**
     * Sends CHANGE PIN with the packed old PIN, a 0xFF separator and the packed new PIN, after
     * checking both lengths against 4 to 12. pPinResult may be null; when it is given, it reports
     * the lock state and the retries left, taken from the card's reply.
     */
    @Override
    public long changePin(String pin, String newPin, UaiInfo.PinResult pPinResult) {
        // A null reader fails at once, before either PIN is looked at.
        if (cardReader == null) {
            status = 0xE0130019L;
            return status;
        }
        ApduBuilder builderPinVerifyChange = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);

        // This value is returned when the PIN length check fails.
        status = 0xE0100001L;
        // If either length is outside 4 to 12, isWithinRange overwrites status with 0xE010001D,
        // and that is the value returned, not the preset above.
        if (!(this.isWithinRange(pin.length()) && this.isWithinRange(newPin.length()))) {
            return status;
        }
        // The result is cleared only after both lengths pass, so a rejected length leaves the
        // caller's earlier values in place.
        if (pPinResult != null) {
            pPinResult.bIsLock = false;
            pPinResult.iRetryNum = 0;
        }
        String oldPinCopy = new String(pin);
        String newPinCopy = new String(newPin);
        // An odd-length PIN gets a trailing F so it packs into whole bytes; "12345" becomes 0x12
        // 0x34 0x5F.
        if (oldPinCopy.length() % 2 == 1) {
            oldPinCopy = oldPinCopy + "F";
        }
        if (newPinCopy.length() % 2 == 1) {
            newPinCopy = newPinCopy + "F";
        }
        // Digits are packed two per byte as hex nibbles; an empty packed result is refused below
        // with 0xE0100005 before anything is sent.
        byte[] byPin = ByteUtils.fromHex(oldPinCopy);
        byte[] byNewPin = ByteUtils.fromHex(newPinCopy);
        if (byPin.length == 0 || byNewPin.length == 0) {
            status = 0xE0100005L;
            return status;
        }
        // Lc is old + 1 + new. For example, two 6-digit PINs give 3 + 1 + 3 = 7.
        byte[] abyLen = {(byte) ((byPin.length + 1) + byNewPin.length)};
        // The 0xFF byte separates the packed old PIN from the packed new one, so "1234" and "5678"
        // give 12 34 FF 56 78.
        ArrayList<Byte> arrData = ByteUtils.toByteList(byPin);
        arrData.add((byte) 255);
        arrData.addAll(ByteUtils.toByteList(byNewPin));
        // CLA 0x80, INS 0x5E, P1 1, P2 0, then the one-byte Lc and the data.
        builderPinVerifyChange.setCommand((byte) -128, (byte) 94, (byte) 1, (byte) 0, abyLen, arrData);
        ByteResult byOut = new ByteResult();
        ByteResult byStatus = new ByteResult();
        // A transport failure is stored in status and returned as is, with pPinResult left at its
        // cleared values.
        status = cardReader.SendApdu(builderPinVerifyChange.toBytes(), byOut, byStatus);
        if (status != 0L) {
            return this.status;
        }
        // The two status bytes are read big-endian, so 0x90 0x00 compares equal to 0x9000.
        int result = ByteUtils.beBytesToInt(byStatus.arrData);
        if (result != 0x9000) {
            if (pPinResult != null) {
                // 0x6983 marks the PIN locked. For 0x63Cx the low nibble is the retries left, so
                // 0x63C2 gives 2, and 0x63C0 also sets the lock flag.
                if ((result & 65535) == 0x6983) {
                    pPinResult.bIsLock = true;
                } else if ((result & 65520) == 0x63C0) {
                    // The 0xFFF0 mask matches the whole 0x63C0 to 0x63CF range, and the low nibble
                    // carries the count.
                    pPinResult.iRetryNum = result & 15;
                    if (pPinResult.iRetryNum == 0) {
                        pPinResult.bIsLock = true;
                    }
                }
            }
            // The card's status word is kept in the low bits, so 0x63C2 becomes 0xE01063C2.
            status = 0xE0100000L | result;
            return status;
        }
        status = 0L;
        return status;
    }

    /**
     * Sends VERIFY (CLA 0, INS 0x20, P1 0, P2 0) with the packed PIN as data, and maps the reply
     * into pPinResult the same way changePin does.
     */
    @Override
    public long verifyPin(String pin, UaiInfo.PinResult pPinResult) {
        if (cardReader == null) {
            status = 0xE0130019L;
            return status;
        }
        ApduBuilder builderPinVerify = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);

        status = 0xE0100001L;
        String pinCopy = new String(pin);
        // Here the result is cleared before the length check, so it is reset even when the PIN
        // length is rejected.
        if (pPinResult != null) {
            pPinResult.bIsLock = false;
            pPinResult.iRetryNum = 0;
        }
        // A length outside 4 to 12 returns the 0xE010001D that isWithinRange stores, not the value
        // preset above.
        if (!this.isWithinRange(pin.length())) {
            return status;
        }
        // Padding follows the same rule as changePin: an odd digit count gets a trailing F nibble.
        if (pinCopy.length() % 2 == 1) {
            pinCopy = pinCopy + "F";
        }
        byte[] byPin = ByteUtils.fromHex(pinCopy);
        if (byPin.length == 0) {
            status = 0xE0100005L;
            return status;
        }
        // Lc is the packed length, so 6 digits give 3.
        builderPinVerify.setCommand((byte) 0, (byte) 32, (byte) 0, (byte) 0, new byte[]{(byte) byPin.length}, byPin);
        ByteResult byOut = new ByteResult();
        ByteResult byStatus = new ByteResult();
        // A transport failure is returned unchanged and leaves pPinResult cleared.
        status = cardReader.SendApdu(builderPinVerify.toBytes(), byOut, byStatus);
        if (status != 0L) {
            return this.status;
        }
        int result = ByteUtils.beBytesToInt(byStatus.arrData);
        if (result != 0x9000) {
            if (pPinResult != null) {
                // Only 0x6983 and the 0x63Cx words change pPinResult; any other failing word
                // leaves it cleared but is still returned in the low 16 bits.
                if ((result & 65535) == 0x6983) {
                    pPinResult.bIsLock = true;
                } else if ((result & 65520) == 0x63C0) {
                    pPinResult.iRetryNum = result & 15;
                    if (pPinResult.iRetryNum == 0) {
                        pPinResult.bIsLock = true;
                    }
                }
            }
            status = 0xE0100000L | result;
            return status;
        }
        status = 0L;
        return status;
    }

    /**
     * Reports the fixed bounds 4 and 12 without contacting the card, so it works even with no
     * reader; pMinMaxLen must not be null.
     */
    @Override
    public long getPinMinMaxLen(UaiInfo.PinMinMaxLen pMinMaxLen) {
        pMinMaxLen.ulMin = minPinLen;
        pMinMaxLen.ulMax = maxPinLen;
        status = 0L;
        return status;
    }

    /**
     * Initialization is only the selection of the session's file entries: setPinProtected(true)
     * skips the ability-file probe and selects every entry in order.
     */
    @Override
    public long initialize() {
        return setPinProtected(true);
    }

    /**
     * Selects wFileId, then reads wLen bytes from wOffset in chunks and appends them to arrData
     * without clearing it. A wLen of 0 instead makes one READ BINARY with Le 0 through
     * readApduData, which selects the file a second time.
     */
    @Override
    public long readBinary(int wFileId, int wOffset, int wLen, ArrayList<Byte> arrData) {
        if (cardReader == null) {
            status = 0xE0130019L;
            return status;
        }
        if (!isWithinMaxOffset(0)) {
            return 0xE010001EL;
        }
        // A failed select is returned as selectFile reported it, and nothing is read.
        long selectResult = selectFile(wFileId);
        if (selectResult != 0L) {
            return selectResult;
        }
        if (wLen == 0) {
            return readApduData(wFileId, wOffset, arrData);
        }
        int Offset = wOffset;
        int leftLen = wLen;
        // Each pass sends one READ BINARY for the next chunk. A transport error or a word other
        // than 0x9000 stops the loop, and bytes from earlier chunks stay in arrData.
        while (leftLen > 0) {
            // The offset is split into P1 (high byte) and P2 (low byte). For example, 480 gives P1
            // 0x01 and P2 0xE0.
            byte P1 = (byte) ((Offset >> 8) & 255);
            byte P2 = (byte) (Offset & 255);
            // Each chunk is min(maxReadLen, leftLen). For example, 500 bytes are read as 240, 240 and
            // 20. (byte)240 is negative, so the length is masked with 255 when advancing.
            byte needLen = (byte) (this.maxReadLen < leftLen ? this.maxReadLen : leftLen);
            byte[] Le = new byte[1];
            Le[0] = needLen;
            ApduBuilder builderReadBinary = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
            builderReadBinary.setCommand((byte) 0, (byte) -80, P1, P2, Le);
            ByteResult byOut = new ByteResult();
            ByteResult byStatus = new ByteResult();
            long sendResult = cardReader.SendApdu(builderReadBinary.toBytes(), byOut, byStatus);
            if (sendResult != 0L) {
                status = sendResult;
                return this.status;
            }
            int result = ByteUtils.beBytesToInt(byStatus.arrData);
            if (result != 0x9000) {
                status = 0xE0100000L | result;
                return this.status;
            }
            // A chunk with no response data appends nothing, but the loop still moves past it.
            if (byOut.arrData != null) {
                int i = 0;
                while (i < byOut.arrData.length) {
                    arrData.add(byOut.arrData[i]);
                    i++;
                }
            }
            // Offset and leftLen advance by the requested length, not by the number of bytes
            // the card returned.
            Offset += needLen & 255;
            leftLen -= needLen & 255;
        }
        return 0L;
    }

    /**
     * Selects by two-byte file id with P1 0; the empty list is not used on this path.
     */
    @Override
    public long selectFile(int wFileId) {
        return selectFileCommand((byte) 0, wFileId, new ArrayList<Byte>());
    }

    /**
     * Sends SELECT (INS 0xA4) with P1 = RF. RF 0 sends wFileId as two bytes; RF 4 sends the
     * bytes of arrFileList. Any other RF returns 0xE0100005 without contacting the card. Response
     * data is discarded.
     */
    private long selectFileCommand(byte RF, int wFileId, ArrayList<Byte> arrFileList) {
        ArrayList<Byte> arrLen = new ArrayList<>();
        if (cardReader == null) {
            status = 0xE0130019L;
            return status;
        }
        byte lc;
        ArrayList<Byte> arrData;
        switch (RF) {
            case (byte) 0:
                lc = (byte) 2;
                arrData = ByteUtils.intToByteList(wFileId, 2);
                break;
            case (byte) 4:
                // Lc is one byte, so the list must not exceed 255 bytes.
                lc = (byte) arrFileList.size();
                arrData = new ArrayList<>(arrFileList);
                break;
            default:
                // An unsupported RF returns without touching status.
                return 0xE0100005L;
        }
        arrLen.add(lc);
        ApduBuilder builderSelect = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
        // CLA 0, INS 0xA4, P1 RF, P2 0, a one-byte Lc, then the id or name bytes.
        builderSelect.setCommand((byte) 0, (byte) -92, RF, (byte) 0, arrLen, arrData);
        ByteResult byOut = new ByteResult();
        ByteResult byStatus = new ByteResult();
        long sendResult = cardReader.SendApdu(builderSelect.toBytes(), byOut, byStatus);
        if (sendResult != 0L) {
            status = sendResult;
            return this.status;
        }
        int result = ByteUtils.beBytesToInt(byStatus.arrData);
        if (result != 0x9000) {
            status = 0xE0100000L | result;
            return this.status;
        }
        return 0L;
    }

    /**
     * Sends GET CHALLENGE (INS 0x84) with Le 8 and appends the card's reply to arrData.
     */
    @Override
    public long getChallenge(int wLen, ArrayList<Byte> arrData) {
        if (cardReader == null) {
            status = 0xE0130019L;
            return status;
        }
        ApduBuilder apdu = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);

        // The SendApdu result just below overwrites this preset, so the preset is never what the
        // method returns.
        status = 0xE0100001L;
        // GET CHALLENGE for 8 bytes; wLen is not used
        byte[] header = {(byte) 0, (byte) -124, (byte) 0, (byte) 0, (byte) 8};
        ByteResult byOut = new ByteResult();
        ByteResult byStatus = new ByteResult();
        apdu.setCommand(header);
        status = cardReader.SendApdu(apdu.toBytes(), byOut, byStatus);
        if (status != 0L) {
            return this.status;
        }
        int result = ByteUtils.beBytesToInt(byStatus.arrData);
        if (result != 0x9000) {
            status = 0xE0100000L | result;
            return this.status;
        }
        // Every response byte is appended to arrData, after whatever it already held.
        int i = 0;
        while (i < byOut.arrData.length) {
            arrData.add(byOut.arrData[i]);
            i++;
        }
        status = 0L;
        return status;
    }

    /**
     * bSecure is not consulted: this always calls setPinProtected(false), which probes the ability
     * file before it reselects the entries.
     */
    @Override
    public long setSecureMode(boolean bSecure) {
        return setPinProtected(false);
    }

    /**
     * Selects each entry of session.entries in list order: by id with P1 0 when fileId is not 0,
     * otherwise by the name bytes in pattern with P1 4. session must be set before the call; the
     * selector sets it when it builds the session.
     */
    @Override
    public long setPinProtected(boolean bProtected) {
        boolean selectOk = true;
        ArrayList<CardDetector.FileEntry> arrFiles = session.entries;
        long ret = 0L;
        boolean secFlag = true;
        // Short-circuit: file 16384 is not selected at all when bProtected is true.
        if (bProtected || selectFile(Constants.ABILITY_FILE) == 0L) {
            secFlag = false;
        }
        // With bProtected false, the entries are walked only when selecting the ability file
        // fails; if that select succeeds, the method returns 0 at once. With bProtected true they
        // are always walked.
        if (secFlag || bProtected) {
            // The first failing entry ends this pass, and selectOk stays true only if every entry
            // was selected.
            for (int i = 0; i < arrFiles.size(); i++) {
                if (arrFiles.get(i).fileId != 0) {
                    ret = selectFileCommand((byte) 0, arrFiles.get(i).fileId, new ArrayList<Byte>());
                    if (ret != 0L) {
                        selectOk = false;
                        break;
                    }
                } else {
                    ret = selectFileCommand((byte) 4, 0, arrFiles.get(i).pattern);
                    if (ret != 0L) {
                        selectOk = false;
                        break;
                    }
                }
            }
            if (selectOk) {
                return 0L;
            }
            // Fallback after any failure: every entry with a non-empty pattern is selected again
            // by those bytes. The first failure is returned, 0 if at least one succeeded,
            // otherwise the status of the earlier failure.
            boolean datFlag = false;
            for (int i2 = 0; i2 < arrFiles.size(); i2++) {
                // Only entries that have pattern bytes are retried here, by name, even if the
                // first pass selected them by id.
                if (arrFiles.get(i2).pattern != null && arrFiles.get(i2).pattern.size() != 0) {
                    datFlag = true;
                    ret = selectFileCommand((byte) 4, 0, arrFiles.get(i2).pattern);
                    if (ret != 0L) {
                        return ret;
                    }
                }
            }
            if (datFlag) {
                return 0L;
            }
            return ret;
        }
        return 0L;
    }

    /**
     * Sends one INS 0xC4 command with P1 = hashFlag | index and P2 = algFlag. For hashFlag 0x80
     * with index 1 or 3, the data is C0 02 totalLen(2) C1 len data. For any other index, P1
     * becomes the index alone and only C1 len data is sent. hashFlag 0 sends C1 len data, and
     * hashFlag 0x40 sends only C0 02 totalLen.
     */
    private long sendHashChunk(byte hashFlag, byte index, byte algFlag, int totalLen, byte[] byData, ByteResult pResult) {
        ArrayList<Byte> byList;
        int pos;
        // P1 carries the mode flag and the block index together: 0x80 with index 1 gives 0x81, and
        // 0x40 with index 1 gives 0x41.
        byte P1 = (byte) (hashFlag | index);
        ByteResult byOut = new ByteResult();
        ByteResult byStatus = new ByteResult();
        // Lc stays 0 and the data stays empty for any hashFlag other than 0x80, 0 and 0x40.
        byte LC = (byte) 0;
        ArrayList<Byte> arrData = new ArrayList<>();
        if (hashFlag == (byte) -128) {
            if (index == (byte) 3 || index == (byte) 1) {
                // Lc is 4 bytes of total-length tag plus 2 bytes of C1 tag and length plus the
                // data. A 64-byte block gives 70.
                LC = (byte) ((byData.length + 4) + 2);
                arrData.add((byte) -64);
                arrData.add((byte) 2);
                // The total length is written as two bytes by ByteUtils.intToByteList.
                byList = ByteUtils.intToByteList(totalLen, 2);
                for (pos = 0; pos < byList.size(); pos++) {
                    arrData.add(byList.get(pos));
                }
                arrData.add((byte) -63);
                // The C1 length is a single byte and Lc is one byte, so a block must stay well
                // under 255 bytes. hashData never passes more than 64.
                arrData.add((byte) byData.length);
                byList = ByteUtils.toByteList(byData);
                for (pos = 0; pos < byList.size(); pos++) {
                    arrData.add(byList.get(pos));
                }
            } else {
                // For the first block (index 0) and the middle blocks (index 2) of a long 0x80
                // hash, P1 drops the flag and is just 0 or 2, while the last block keeps 0x83.
                P1 = index;
                LC = (byte) (byData.length + 2);
                arrData.add((byte) -63);
                arrData.add((byte) byData.length);
                byList = ByteUtils.toByteList(byData);
                for (pos = 0; pos < byList.size(); pos++) {
                    arrData.add(byList.get(pos));
                }
            }
        } else if (hashFlag == (byte) 0) {
            LC = (byte) (byData.length + 2);
            arrData.add((byte) -63);
            arrData.add((byte) byData.length);
            byList = ByteUtils.toByteList(byData);
            for (pos = 0; pos < byList.size(); pos++) {
                arrData.add(byList.get(pos));
            }
        } else if (hashFlag == (byte) 64) {
            LC = (byte) 4;
            arrData.add((byte) -64);
            arrData.add((byte) 2);
            byList = ByteUtils.intToByteList(totalLen, 2);
            for (pos = 0; pos < byList.size(); pos++) {
                arrData.add(byList.get(pos));
            }
        }
        ApduBuilder builderHash = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
        // CLA 0x80, INS 0xC4; P2 is the algorithm code that hashData chose.
        builderHash.setCommand((byte) -128, (byte) -60, P1, algFlag, new byte[]{LC}, arrData);
        // cardReader is not checked here; hashData checks it before any call reaches this point.
        long sendResult = cardReader.SendApdu(builderHash.toBytes(), byOut, byStatus);
        if (sendResult != 0L) {
            status = sendResult;
            return this.status;
        }
        int result = ByteUtils.beBytesToInt(byStatus.arrData);
        if (result != 0x9000) {
            status = 0xE0100000L | result;
            return this.status;
        }
        // The response is copied only when non-empty, so a block with no output leaves the
        // previous contents of pResult in place.
        if (byOut.arrData != null && byOut.arrData.length > 0) {
            // pResult's array is replaced only when its length differs from the reply's; otherwise
            // it is overwritten in place.
            if (pResult.arrData == null || pResult.arrData.length != byOut.arrData.length) {
                pResult.arrData = new byte[byOut.arrData.length];
            }
            System.arraycopy(byOut.arrData, 0, pResult.arrData, 0, byOut.arrData.length);
        }
        return 0L;
    }

    /**
     * Sends the data to the card's hash command, either as one command or in 64-byte blocks, and
     * leaves the card's reply in byHash. A null reader, a null byHash and missing input are all
     * reported before an unsupported algorithm is.
     */
    @Override
    public long hashData(TEID_HASH_ALG dwAlg, int totalLen, ArrayList<Byte> arrData, ByteResult byHash) {
        byte[] bycurDatas;
        byte[] byHashData = null;
        int curtotalLen = 0;
        int headerFlag;
        int alg;
        if (cardReader == null) {
            status = 0xE0130019L;
            return status;
        }
        // A null byHash returns 0xE0100005 without setting status.
        if (byHash == null) {
            return 0xE0100005L;
        }
        // A null arrData counts as no data, the same as an empty list.
        if (arrData != null) {
            byHashData = ByteUtils.toByteArray(arrData);
            curtotalLen = arrData.size();
        }
        // The mode comes from totalLen and the data. Both present gives 0x80, totalLen alone gives
        // 0x40, data alone gives 0, and neither returns 0xE0100005. For example, totalLen 200 with
        // 200 bytes of data uses 0x80 and four blocks of 64, 64, 64 and 8 bytes.
        if (totalLen != 0 && curtotalLen > 0) {
            headerFlag = -128;
        } else if (totalLen != 0 && curtotalLen == 0) {
            headerFlag = 64;
        } else {
            if (totalLen != 0 || curtotalLen <= 0) {
                return 0xE0100005L;
            }
            headerFlag = 0;
        }
        // Algorithm codes go into P2: SM3 is 3, SHA1 is 1 and SHA256 is 2. Any other algorithm
        // returns 0xE0100007 before the card is touched.
        switch (dwAlg) {
            case TEID_ALG_SM3:
                alg = 3;
                break;
            case TEID_ALG_SHA1:
                alg = 1;
                break;
            case TEID_ALG_SHA256:
                alg = 2;
                break;
            default:
                return 0xE0100007L;
        }
        // Only the 0x40 mode reaches here, and it sends one command with index 1 and no C1 data.
        if (headerFlag != -128 && headerFlag != 0) {
            return sendHashChunk((byte) headerFlag, (byte) 1, (byte) alg, totalLen, byHashData, byHash);
        }
        if (arrData.size() == 0) {
            return 0xE0100005L;
        }
        // Up to 64 bytes fit in a single command sent with index 1.
        if (arrData.size() <= 64) {
            return sendHashChunk((byte) headerFlag, (byte) 1, (byte) alg, totalLen, ByteUtils.toByteArray(arrData), byHash);
        }
        // data longer than 64 bytes is sent in 64-byte blocks: first, middle, last
        for (int DataLen = arrData.size(); DataLen > 0; DataLen -= curtotalLen) {
            byte diff;
            if (64 < DataLen) {
                curtotalLen = 64;
                diff = (byte) 2;
            } else {
                curtotalLen = DataLen;
                diff = (byte) 3;
            }
            // The first block always takes index 0, overriding the 2 or 3 chosen above; with
            // exactly 128 bytes the blocks get indexes 0 and 3.
            if (DataLen == arrData.size()) {
                diff = (byte) 0;
            }
            bycurDatas = new byte[curtotalLen];
            Arrays.fill(bycurDatas, (byte) 0);
            // The source offset is the number of bytes already sent, arrData.size() minus DataLen.
            System.arraycopy(byHashData, arrData.size() - DataLen, bycurDatas, 0, curtotalLen);
            // With headerFlag 0x80, sendHashChunk adds the C0 total-length tag only for index 1
            // or 3. So the first and middle blocks carry only data, and the last block repeats
            // totalLen. byHash ends up holding the response of the last block that returned data.
            long blockResult = sendHashChunk((byte) headerFlag, diff, (byte) alg, totalLen, bycurDatas, byHash);
            // A failing block stops the hash. Blocks sent earlier are not undone, and byHash may
            // already hold an earlier block's reply.
            if (blockResult != 0L) {
                return blockResult;
            }
        }
        return 0L;
    }

    /**
     * Reads the ability file through readBinary, which selects it first, and unpacks fixed offsets
     * into pAbilityInfo: item counts at 0, 2 and 4, issuerOrg at 6, idCarrier at 8, versions at 16
     * to 22 and 24, the offline flag at 23, the user asymmetric algorithm type at 26, and reserved
     * from 28. Byte 27 is not read.
     */
    @Override
    public long getAbility(UaiInfo.ABILITY_INFO pAbilityInfo) {
        byte[] bycurDatas = new byte[1];
        ArrayList<Byte> arrData = new ArrayList<>();
        long readResult = readBinary(Constants.ABILITY_FILE, 0, Constants.ABILITY_FILE_LEN, arrData);
        if (readResult != 0L) {
            return readResult;
        }
        // The card must return at least 64 bytes, and issuerOrg, idCarrier and reserved must
        // already hold 2, 8 and 36 bytes, or System.arraycopy throws.
        byte[] abilityInfo = ByteUtils.toByteArray(arrData);
        Arrays.fill(bycurDatas, (byte) 0);
        System.arraycopy(abilityInfo, 16, bycurDatas, 0, 1);
        // Single bytes are sign-extended, so 0x80 reads as -128.
        pAbilityInfo.shDllVer = (short) bycurDatas[0];
        bycurDatas = new byte[2];
        Arrays.fill(bycurDatas, (byte) 0);
        System.arraycopy(abilityInfo, 19, bycurDatas, 0, 2);
        // The four two-byte version fields pass through ByteUtils.reversedPairToByteList before
        // beBytesToShort, unlike the item counts, which go straight to beBytesToInt.
        pAbilityInfo.shChipVer = ByteUtils.beBytesToShort(ByteUtils.toByteArray(ByteUtils.reversedPairToByteList(bycurDatas, 2)));
        bycurDatas = new byte[2];
        Arrays.fill(bycurDatas, (byte) 0);
        System.arraycopy(abilityInfo, 21, bycurDatas, 0, 2);
        pAbilityInfo.shJavaVer = ByteUtils.beBytesToShort(ByteUtils.toByteArray(ByteUtils.reversedPairToByteList(bycurDatas, 2)));
        bycurDatas = new byte[1];
        Arrays.fill(bycurDatas, (byte) 0);
        System.arraycopy(abilityInfo, 23, bycurDatas, 0, 1);
        pAbilityInfo.shOfflineFlag = (short) bycurDatas[0];
        bycurDatas = new byte[2];
        Arrays.fill(bycurDatas, (byte) 0);
        System.arraycopy(abilityInfo, 17, bycurDatas, 0, 2);
        pAbilityInfo.shCosVer = ByteUtils.beBytesToShort(ByteUtils.toByteArray(ByteUtils.reversedPairToByteList(bycurDatas, 2)));
        bycurDatas = new byte[2];
        Arrays.fill(bycurDatas, (byte) 0);
        System.arraycopy(abilityInfo, 0, bycurDatas, 0, 2);
        // The item counts keep both bytes as a big-endian int, read the same way as the status
        // words, so 0x01 0x02 gives 258.
        pAbilityInfo.symmetricItems = ByteUtils.beBytesToInt(bycurDatas);
        bycurDatas = new byte[2];
        Arrays.fill(bycurDatas, (byte) 0);
        System.arraycopy(abilityInfo, 2, bycurDatas, 0, 2);
        pAbilityInfo.asymmetricItems = ByteUtils.beBytesToInt(bycurDatas);
        bycurDatas = new byte[2];
        Arrays.fill(bycurDatas, (byte) 0);
        System.arraycopy(abilityInfo, 4, bycurDatas, 0, 2);
        pAbilityInfo.hashItems = ByteUtils.beBytesToInt(bycurDatas);
        bycurDatas = new byte[2];
        Arrays.fill(bycurDatas, (byte) 0);
        System.arraycopy(abilityInfo, 24, bycurDatas, 0, 2);
        pAbilityInfo.shFileSystemVer = ByteUtils.beBytesToShort(ByteUtils.toByteArray(ByteUtils.reversedPairToByteList(bycurDatas, 2)));
        System.arraycopy(abilityInfo, 6, pAbilityInfo.issuerOrg, 0, 2);
        System.arraycopy(abilityInfo, 8, pAbilityInfo.idCarrier, 0, 8);
        pAbilityInfo.shUserAsymAlgType = abilityInfo[26];
        System.arraycopy(abilityInfo, 28, pAbilityInfo.reserved, 0, 36);
        return 0L;
    }

    /**
     * Encrypts or decrypts on the card in ECB or CBC mode. pbyHeaderData is the IV sent with the
     * first command, byInData is the input, and byOutData receives the output. The block size
     * comes from the algorithm: 16 for SM1_16 and SSF33, 8 for DES, TDES and TDES_192. Any other
     * algorithm, SM1 and AES among them, returns 0xE0100007.
     */
    @Override
    public long symmetricCrypt(boolean bEncrypt, TEID_SYMMERTIC_ALG dwAlg, int dwKeyIdx, TEID_SYMMERTIC_MODE eMode, ArrayList<Byte> pbyHeaderData, ArrayList<Byte> byInData, ArrayList<Byte> byOutData) {
        ArrayList<Byte> byHeader;
        ArrayList<Byte> byCurInData;
        ArrayList<Byte> byCurOutData = new ArrayList<>();
        status = 0xE0100001L;
        int alg = 0;
        switch (dwAlg) {
            case TEID_ALG_SM1_16:
                alg = 16;
                break;
            case TEID_ALG_DES:
                alg = 8;
                break;
            case TEID_ALG_TDES:
                alg = 8;
                break;
            case TEID_ALG_TDES_192:
                alg = 8;
                break;
            case TEID_ALG_SSF33:
                alg = 16;
                break;
            default:
                status = 0xE0100007L;
                return status;
        }
        switch (eMode) {
            case TEID_MODE_ECB:
            case TEID_MODE_CBC:
                // An empty header list is treated as no header.
                byHeader = (pbyHeaderData == null || pbyHeaderData.size() <= 0) ? null : pbyHeaderData;
                // The card receives dwKeyIdx minus one.
                dwKeyIdx--;
                int InLen = byInData.size();
                // Input no longer than one block goes out as a single command of type 0 with the
                // IV; for example, 16 bytes with SM1_16 make one command.
                if (InLen <= alg) {
                    return symmetricCryptWithIv(bEncrypt, dwKeyIdx, eMode, 0, byInData, byOutData, pbyHeaderData);
                }
                // Longer input is split: type 1 for the first block with the IV, type 2 for each
                // middle block, and type 3 for whatever remains. With DES and 20 bytes, the
                // commands carry bytes 0 to 7, then 8 to 15, then 16 to 19.
                byCurInData = new ArrayList<>();
                int i = 0;
                while (i < alg) {
                    byCurInData.add(byInData.get(i));
                    i++;
                }
                status = symmetricCryptWithIv(bEncrypt, dwKeyIdx, eMode, 1, byCurInData, byCurOutData, byHeader);
                if (status != 0L) {
                    return status;
                }
                // Block outputs are appended in order; byOutData is never cleared first.
                byOutData.addAll(byCurOutData);
                byCurOutData.clear();
                int CurCheckLen = InLen - alg;
                int dwCurBlock = 1;
                // The loop always holds the last block back, so the final command carries between
                // 1 and alg bytes; 16 bytes of DES input end with an 8-byte type-3 block.
                while (CurCheckLen > alg) {
                    byCurInData.clear();
                    i = dwCurBlock * alg;
                    while (i < (dwCurBlock * alg) + alg) {
                        byCurInData.add(byInData.get(i));
                        i++;
                    }
                    // Middle and last blocks are sent with no IV.
                    status = symmetricCryptWithIv(bEncrypt, dwKeyIdx, eMode, 2, byCurInData, byCurOutData, null);
                    if (status != 0L) {
                        return status;
                    }
                    byOutData.addAll(byCurOutData);
                    byCurOutData.clear();
                    CurCheckLen -= alg;
                    dwCurBlock++;
                }
                byCurInData.clear();
                i = dwCurBlock * alg;
                while (i < (alg * dwCurBlock) + CurCheckLen) {
                    byCurInData.add(byInData.get(i));
                    i++;
                }
                status = symmetricCryptWithIv(bEncrypt, dwKeyIdx, eMode, 3, byCurInData, byCurOutData, null);
                // An error on any block returns at once, and byOutData keeps the output of the
                // blocks already done.
                if (status != 0L) {
                    return status;
                }
                byOutData.addAll(byCurOutData);
                status = 0L;
                return status;
            // Modes other than ECB and CBC return 0xE0100005 without contacting the card.
            default:
                status = 0xE0100005L;
                return status;
        }
    }

    /**
     * Sends one symmetric command: CLA 0x80, INS 0xFA, P1 the command type (0 single, 1 first, 2
     * middle, 3 last) and P2 the mode bits. A first or single command carries 00 00, the two-byte
     * key index, the IV if there is one, and then the data; middle and last commands carry data
     * only.
     */
    @Override
    public long symmetricCryptWithIv(boolean bEncrypt, int dwKeyIdx, TEID_SYMMERTIC_MODE eMode, int dwCMDType, ArrayList<Byte> byInData, ArrayList<Byte> byOutData, ArrayList<Byte> byIV) {
        if (cardReader == null) {
            status = 0xE0130019L;
            return status;
        }
        ApduBuilder builderEncrypt = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);

        status = 0xE0100001L;
        // Decryption sets 0x80 in P2. For example, the first CBC decrypt block has P2 =
        // 0x80|0x40|0x01 = 0xC1.
        byte byDEMode = (byte) (bEncrypt ? 0 : -128);
        byte byCECMode;
        // Only a first or single command sets 0x40 and the decrypt bit; middle and last blocks
        // have P2 0 in both directions. So an ECB first block is 0x40 to encrypt and 0xC0 to
        // decrypt.
        switch (dwCMDType) {
            case 0:
            case 1:
                byCECMode = (byte) (byDEMode | 64);
                break;
            case 2:
            case 3:
                byCECMode = (byte) 0;
                break;
            default:
                status = 0xE0100005L;
                return status;
        }
        switch (eMode) {
            case TEID_MODE_ECB:
                byCECMode = (byte) (byCECMode | 0);
                // ECB never sends an IV, even when the caller supplies one.
                byIV = null;
                break;
            case TEID_MODE_CBC:
                // The CBC bit 0x01 is also set only on a first or single command.
                switch (dwCMDType) {
                    case 0:
                    case 1:
                        byCECMode = (byte) (byCECMode | 1);
                        break;
                    case 2:
                    case 3:
                        break;
                }
                break;
            default:
                status = 0xE0100005L;
                return status;
        }
        ArrayList<Byte> arrData = new ArrayList<>();
        ArrayList<Byte> byLC;
        switch (dwCMDType) {
            case 0:
            case 1:
                arrData.add((byte) 0);
                arrData.add((byte) 0);
                // The key index is sent high byte first, so 5 becomes 00 05.
                arrData.add((byte) ((dwKeyIdx >> 8) & 255));
                arrData.add((byte) (dwKeyIdx & 255));
                // An empty IV list adds nothing, the same as null.
                if (byIV != null) {
                    arrData.addAll(byIV);
                }
                arrData.addAll(byInData);
                break;
            case 2:
            case 3:
                arrData.addAll(byInData);
                break;
            default:
                status = 0xE0100005L;
                return status;
        }
        // Lc is written with lcWidth bytes.
        byLC = ByteUtils.intToByteList(arrData.size(), lcWidth);
        builderEncrypt.setCommand((byte) -128, (byte) -6, (byte) dwCMDType, byCECMode, byLC, arrData);
        ByteResult byOut = new ByteResult();
        ByteResult byStatus = new ByteResult();
        status = cardReader.SendApdu(builderEncrypt.toBytes(), byOut, byStatus);
        if (status != 0L) {
            return this.status;
        }
        int result = ByteUtils.beBytesToInt(byStatus.arrData);
        if (result != 0x9000) {
            status = 0xE0100000L | result;
            return this.status;
        }
        // The reply is appended to byOutData, which symmetricCrypt empties between blocks.
        int i = 0;
        while (i < byOut.arrData.length) {
            byOutData.add(byOut.arrData[i]);
            i++;
        }
        status = 0L;
        return status;
    }

    /**
     * Encrypt direction of symmetricCrypt, with the arguments reordered.
     */
    @Override
    public long symmetricOp(int dwKeyIdx, TEID_SYMMERTIC_MODE eMode, ArrayList<Byte> pbyHeaderData, TEID_SYMMERTIC_ALG dwAlg, ArrayList<Byte> byInData, ArrayList<Byte> byOutData) {
        return symmetricCrypt(true, dwAlg, dwKeyIdx, eMode, pbyHeaderData, byInData, byOutData);
    }

    /**
     * Decrypt direction of symmetricCrypt, with the arguments reordered.
     */
    @Override
    public long symmetricOpReverse(int dwKeyIdx, TEID_SYMMERTIC_MODE eMode, ArrayList<Byte> pbyHeaderData, TEID_SYMMERTIC_ALG dwAlg, ArrayList<Byte> byInData, ArrayList<Byte> byOutData) {
        return symmetricCrypt(false, dwAlg, dwKeyIdx, eMode, pbyHeaderData, byInData, byOutData);
    }

    /**
     * Sends one INS 0xD8 command (CLA 0x80, P1 the algorithm code, P2 the slot, then Le) and
     * stores the reply, minus its first two bytes, in byIV, which is emptied first.
     */
    @Override
    public long symmetricInit(int dwKeyIdx, TEID_SYMMERTIC_ALG ulAlg, ArrayList<Byte> byIV) {
        byte byCECMode;
        if (cardReader == null) {
            status = 0xE0130019L;
            return status;
        }
        status = 0xE0100001L;
        // A null byIV or a null algorithm returns 0xE0100005 before anything changes.
        if (byIV == null || ulAlg == null) {
            status = 0xE0100005L;
            return status;
        }
        if (byIV.size() > 0) {
            byIV.clear();
        }
        // Only the low three bits are checked, so 9 is treated as 1 and passes. A failing value
        // returns 0xE010001F, which isWithinMaxSymKeyIndex stores.
        if (!isWithinMaxSymKeyIndex(dwKeyIdx & 7)) {
            return status;
        }
        int keyLen = 0;
        int algCode = 0;
        // P1 codes: SM1 and SM1_16 give 1, SSF33 2, DES 4, TDES 5, TDES_192 6 and AES 7. Here
        // TDES_192 requests 18 bytes.
        switch (ulAlg) {
            case TEID_ALG_SM1:
            case TEID_ALG_SM1_16:
                keyLen = 16;
                algCode = 1;
                break;
            case TEID_ALG_DES:
                algCode = 4;
                keyLen = 8;
                break;
            case TEID_ALG_TDES:
                algCode = 5;
                keyLen = 16;
                break;
            case TEID_ALG_TDES_192:
                algCode = 6;
                keyLen = 16;
                break;
            case TEID_ALG_AES:
                algCode = 7;
                keyLen = 16;
                break;
            case TEID_ALG_SSF33:
                algCode = 2;
                keyLen = 16;
                break;
            default:
                status = 0xE0100007L;
                return status;
        }
        // P2 is the key index minus one, kept to three bits, so index 1 gives 0 and index 5 gives
        // 4.
        byCECMode = (byte) (((byte) 0) | ((dwKeyIdx - 1) & 7));
        ArrayList<Byte> arrData = new ArrayList<>();
        arrData.add((byte) -128);
        arrData.add((byte) -40);
        arrData.add((byte) algCode);
        arrData.add(byCECMode);
        // Le is the key size plus 2; DES asks for 10 bytes.
        arrData.add((byte) (keyLen + 2));
        ApduBuilder builderEncrypt = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
        // The whole command, header and Le, is passed as one list, with no data field.
        builderEncrypt.setCommand(arrData);
        ByteResult byOut = new ByteResult();
        ByteResult byStatus = new ByteResult();
        long sendResult = cardReader.SendApdu(builderEncrypt.toBytes(), byOut, byStatus);
        if (sendResult != 0L) {
            status = sendResult;
            return this.status;
        }
        int result = ByteUtils.beBytesToInt(byStatus.arrData);
        if (result != 0x9000) {
            status = 0xE0100000L | result;
            return this.status;
        }
        // the first two bytes of the response are skipped
        byte[] byRetData = Arrays.copyOfRange(byOut.arrData, 2, byOut.arrData.length);
        // With DES, a 10-byte reply leaves 8 bytes in byIV.
        int i = 0;
        while (i < byRetData.length) {
            byIV.add(byRetData[i]);
            i++;
        }
        return 0L;
    }

    /**
     * Sends a decrypt command whose data is C2 02, the two-byte key id, C1, a length and the
     * input. The input must be exactly 128, 256 or 160 bytes for RSA1024, RSA2048 or RSA1280, and
     * 32 bytes for SM2_1 or SM2_2. A wrong size returns 0xE0100006, and any other algorithm
     * 0xE0100007.
     */
    @Override
    public long asymmetricDecrypt(TEID_ASYMMERTIC_ALG ulAlg, int ulKeyID, ArrayList<Byte> byData, ArrayList<Byte> byOutData) {
        if (cardReader == null) {
            status = 0xE0130019L;
            return status;
        }
        ApduBuilder builderEncrypt = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);

        status = 0xE0100001L;
        // A rejected key id returns 0xE0100001.
        if (isWithinMaxKeyId(ulKeyID)) {
            byte[] byP = new byte[4];
            ArrayList<Byte> arrData = new ArrayList<>();
            // RSA uses CLA 0x80, INS 0x48 and P1 0x40, with P2 0, 2 or 1 for 1024, 2048 or 1280
            // bits; SM2 uses INS 0x4E, P1 0 and P2 0 or 1.
            switch (ulAlg) {
                case TEID_ALG_RSA1024:
                    if (byData.size() == 128) {
                        byP[0] = (byte) -128;
                        byP[1] = (byte) 72;
                        byP[2] = (byte) 64;
                        byP[3] = (byte) 0;
                        arrData.add((byte) -62);
                        arrData.add((byte) 2);
                        // The key id goes high byte first, so 0x0102 becomes 01 02.
                        arrData.add((byte) ((ulKeyID >> 8) & 255));
                        arrData.add((byte) (ulKeyID & 255));
                        arrData.add((byte) -63);
                        // Length 0x81 0x80 is the one-byte long form for 128.
                        arrData.add((byte) -127);
                        arrData.add((byte) -128);
                        break;
                    }
                    status = 0xE0100006L;
                    return status;
                case TEID_ALG_RSA2048:
                    if (byData.size() == 256) {
                        byP[0] = (byte) -128;
                        byP[1] = (byte) 72;
                        byP[2] = (byte) 64;
                        byP[3] = (byte) 2;
                        arrData.add((byte) -62);
                        arrData.add((byte) 2);
                        arrData.add((byte) ((ulKeyID >> 8) & 255));
                        arrData.add((byte) (ulKeyID & 255));
                        arrData.add((byte) -63);
                        arrData.add((byte) -126);
                        arrData.add((byte) 1);
                        arrData.add((byte) 0);
                        break;
                    }
                    status = 0xE0100006L;
                    return status;
                case TEID_ALG_RSA1280:
                    if (byData.size() == 160) {
                        byP[0] = (byte) -128;
                        byP[1] = (byte) 72;
                        byP[2] = (byte) 64;
                        byP[3] = (byte) 1;
                        arrData.add((byte) -62);
                        arrData.add((byte) 2);
                        arrData.add((byte) ((ulKeyID >> 8) & 255));
                        arrData.add((byte) (ulKeyID & 255));
                        arrData.add((byte) -63);
                        arrData.add((byte) -127);
                        // 0x81 0xA0 encodes 160.
                        arrData.add((byte) -96);
                        break;
                    }
                    status = 0xE0100006L;
                    return status;
                case TEID_ALG_SM2_1:
                    if (byData.size() == 32) {
                        byP[0] = (byte) -128;
                        byP[1] = (byte) 78;
                        byP[2] = (byte) 0;
                        byP[3] = (byte) 0;
                        arrData.add((byte) -62);
                        arrData.add((byte) 2);
                        arrData.add((byte) ((ulKeyID >> 8) & 255));
                        arrData.add((byte) (ulKeyID & 255));
                        arrData.add((byte) -63);
                        // SM2 lengths use the two-byte form 0x82 0x00 0x20.
                        arrData.add((byte) -126);
                        arrData.add((byte) 0);
                        arrData.add((byte) 32);
                        break;
                    }
                    status = 0xE0100006L;
                    return status;
                case TEID_ALG_SM2_2:
                    if (byData.size() == 32) {
                        byP[0] = (byte) -128;
                        byP[1] = (byte) 78;
                        byP[2] = (byte) 0;
                        byP[3] = (byte) 1;
                        arrData.add((byte) -62);
                        arrData.add((byte) 2);
                        arrData.add((byte) ((ulKeyID >> 8) & 255));
                        arrData.add((byte) (ulKeyID & 255));
                        arrData.add((byte) -63);
                        arrData.add((byte) -126);
                        arrData.add((byte) (byData.size() >> 8));
                        arrData.add((byte) byData.size());
                        break;
                    }
                    status = 0xE0100006L;
                    return status;
                default:
                    status = 0xE0100007L;
                    return status;
            }
            arrData.addAll(byData);
            ApduBuilder apduBuilder = builderEncrypt;
            // For RSA1024, Lc is 7 header bytes + 128 = 135.
            apduBuilder.setCommand(byP, ByteUtils.intToByteList(arrData.size(), lcWidth), arrData);
            ByteResult byOut = new ByteResult();
            ByteResult byStatus = new ByteResult();
            status = cardReader.SendApdu(builderEncrypt.toBytes(), byOut, byStatus);
            if (status != 0L) {
                return this.status;
            }
            int result = ByteUtils.beBytesToInt(byStatus.arrData);
            if (result != 0x9000) {
                status = 0xE0100000L | result;
                return this.status;
            }
            // A reply with no data appends nothing and still returns 0.
            if (byOut.arrData != null) {
                int i = 0;
                while (i < byOut.arrData.length) {
                    byOutData.add(byOut.arrData[i]);
                    i++;
                }
            }
            status = 0L;
            return status;
        }
        // Reached only when the key id exceeds maxKeyId; status then holds the 0xE010000D that
        // isWithinMaxKeyId stored.
        return status;
    }

    /**
     * Builds its command like asymmetricDecrypt but with a C0 key-id tag instead of C2. RSA uses
     * INS 0x46 with P1 0xC0, and SM2 uses INS 0x4C with P1 0. Required sizes are 128, 256 and 160
     * bytes for RSA and 96 for SM2_1; SM2_2 takes any size up to 65535.
     */
    @Override
    public long asymmetricEncrypt(TEID_ASYMMERTIC_ALG ulAlg, int ulKeyID, ArrayList<Byte> byData, ArrayList<Byte> byOutData) {
        if (cardReader == null) {
            status = 0xE0130019L;
            return status;
        }
        ApduBuilder builderEncrypt = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);

        status = 0xE0100001L;
        if (isWithinMaxKeyId(ulKeyID)) {
            byte[] byP = new byte[4];
            ArrayList<Byte> arrData = new ArrayList<>();
            switch (ulAlg) {
                case TEID_ALG_RSA1024:
                    if (byData.size() == 128) {
                        byP[0] = (byte) -128;
                        byP[1] = (byte) 70;
                        byP[2] = (byte) -64;
                        byP[3] = (byte) 0;
                        arrData.add((byte) -64);
                        arrData.add((byte) 2);
                        arrData.add((byte) ((ulKeyID >> 8) & 255));
                        arrData.add((byte) (ulKeyID & 255));
                        arrData.add((byte) -63);
                        arrData.add((byte) -127);
                        arrData.add((byte) -128);
                        break;
                    }
                    status = 0xE0100006L;
                    return status;
                case TEID_ALG_RSA2048:
                    if (byData.size() == 256) {
                        byP[0] = (byte) -128;
                        byP[1] = (byte) 70;
                        byP[2] = (byte) -64;
                        byP[3] = (byte) 2;
                        arrData.add((byte) -64);
                        arrData.add((byte) 2);
                        arrData.add((byte) ((ulKeyID >> 8) & 255));
                        arrData.add((byte) (ulKeyID & 255));
                        arrData.add((byte) -63);
                        // 0x82 0x01 0x00 encodes 256 in the two-byte form.
                        arrData.add((byte) -126);
                        arrData.add((byte) 1);
                        arrData.add((byte) 0);
                        break;
                    }
                    status = 0xE0100006L;
                    return status;
                case TEID_ALG_RSA1280:
                    if (byData.size() == 160) {
                        byP[0] = (byte) -128;
                        byP[1] = (byte) 70;
                        byP[2] = (byte) -64;
                        byP[3] = (byte) 1;
                        arrData.add((byte) -64);
                        arrData.add((byte) 2);
                        arrData.add((byte) ((ulKeyID >> 8) & 255));
                        arrData.add((byte) (ulKeyID & 255));
                        arrData.add((byte) -63);
                        arrData.add((byte) -127);
                        arrData.add((byte) -96);
                        break;
                    }
                    status = 0xE0100006L;
                    return status;
                case TEID_ALG_SM2_1:
                    if (byData.size() == 96) {
                        byP[0] = (byte) -128;
                        byP[1] = (byte) 76;
                        byP[2] = (byte) 0;
                        byP[3] = (byte) 0;
                        arrData.add((byte) -64);
                        arrData.add((byte) 2);
                        arrData.add((byte) ((ulKeyID >> 8) & 255));
                        arrData.add((byte) (ulKeyID & 255));
                        arrData.add((byte) -63);
                        arrData.add((byte) -126);
                        arrData.add((byte) 0);
                        arrData.add((byte) 96);
                        break;
                    }
                    status = 0xE0100006L;
                    return status;
                case TEID_ALG_SM2_2:
                    // SM2_2 accepts any size that fits the two-byte length.
                    if (byData.size() > 65535) {
                        status = 0xE0100006L;
                        return status;
                    }
                    byP[0] = (byte) -128;
                    byP[1] = (byte) 76;
                    byP[2] = (byte) 0;
                    byP[3] = (byte) 1;
                    arrData.add((byte) -64);
                    arrData.add((byte) 2);
                    arrData.add((byte) ((ulKeyID >> 8) & 255));
                    arrData.add((byte) (ulKeyID & 255));
                    arrData.add((byte) -63);
                    arrData.add((byte) -126);
                    // The length is the actual input size in two bytes, so 40 bytes give 0x82 0x00
                    // 0x28.
                    arrData.add((byte) ((byData.size() >> 8) & 255));
                    arrData.add((byte) byData.size());
                    break;
                // SM2_3 adds no tags and leaves byP all zero, so the command is four zero header
                // bytes, Lc and the raw input.
                case TEID_ALG_SM2_3:
                    break;
                default:
                    status = 0xE0100007L;
                    return status;
            }
            arrData.addAll(byData);
            // For SM2_1, Lc is 8 + 96 = 104.
            builderEncrypt.setCommand(byP, ByteUtils.intToByteList(arrData.size(), lcWidth), arrData);
            ByteResult byOut = new ByteResult();
            ByteResult byStatus = new ByteResult();
            status = cardReader.SendApdu(builderEncrypt.toBytes(), byOut, byStatus);
            if (status != 0L) {
                return this.status;
            }
            int result = ByteUtils.beBytesToInt(byStatus.arrData);
            if (result != 0x9000) {
                status = 0xE0100000L | result;
                return this.status;
            }
            if (byOut.arrData != null) {
                int i = 0;
                while (i < byOut.arrData.length) {
                    byOutData.add(byOut.arrData[i]);
                    i++;
                }
            }
            status = 0L;
            return status;
        }
        // Returned when the key id exceeds maxKeyId; isWithinMaxKeyId has set status to
        // 0xE010000D.
        return status;
    }

    /**
     * Loads a symmetric key with CLA 0x80, INS 0x4A, P1 the algorithm code and P2 built from flag
     * bits. With ulKeyID 0 the header must be the plain key of exactly keyLen bytes. With a
     * non-zero ulKeyID the header follows a C2 key-id tag and a C1 length, laid out for the
     * asymmetric algorithm ulAlg.
     */
    @Override
    public long importSymmetricKey(ArrayList<Byte> byHeaderData, TEID_SYMMERTIC_ALG alg, int ulKeyID, TEID_END_ORDER enumOrder, UaiInfo.IntResult pIntRet, TEID_ASYMMERTIC_ALG ulAlg) {
        if (cardReader == null) {
            status = 0xE0130019L;
            return status;
        }
        ApduBuilder builderEncrypt = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);

        status = 0xE0100001L;
        byte LC = (byte) 0;
        ArrayList<Byte> arrData = new ArrayList<>();
        boolean bUseKeyID;
        // Key id 0 means no key id: no range check, no 0x80 bit in P2, and ulAlg is not consulted.
        if (ulKeyID == 0) {
            bUseKeyID = false;
        } else {
            bUseKeyID = true;
        }
        // A key id above the limit returns 0xE010000D.
        if (bUseKeyID && !isWithinMaxKeyId(ulKeyID)) {
            return status;
        }
        int keyLen;
        int algCode;
        // Here TDES_192 takes 24 key bytes. TEID_ALG_0XFF gives P1 0xFF and a key length of 0.
        switch (alg) {
            case TEID_ALG_SM1:
                algCode = 1;
                keyLen = 16;
                break;
            case TEID_ALG_DES:
                keyLen = 8;
                algCode = 4;
                break;
            case TEID_ALG_TDES:
                algCode = 5;
                keyLen = 16;
                break;
            case TEID_ALG_TDES_192:
                algCode = 6;
                keyLen = 24;
                break;
            case TEID_ALG_AES:
                keyLen = 16;
                algCode = 7;
                break;
            case TEID_ALG_SM1_16:
                algCode = 1;
                keyLen = 16;
                break;
            case TEID_ALG_SSF33:
                keyLen = 16;
                algCode = 2;
                break;
            case TEID_ALG_0XFF:
                algCode = -1;
                keyLen = 0;
                break;
            default:
                status = 0xE0100007L;
                return status;
        }
        // P2 is assembled from bits: 0x80 when a key id is used, 0x00, 0x60 or 0x20 for RSA1024,
        // RSA2048 or SM2, 0x10 for big order, and a low part. For example, RSA2048 with big order
        // and SM1 gives 0x80|0x60|0x10|0x01 = 0xF1.
        byte byCECMode = (byte) 0;
        if (bUseKeyID) {
            byCECMode = (byte) -128;
        }
        if (bUseKeyID) {
            switch (ulAlg) {
                case TEID_ALG_RSA1024:
                    byCECMode = (byte) (byCECMode | 0);
                    break;
                case TEID_ALG_RSA2048:
                    byCECMode = (byte) (byCECMode | 96);
                    break;
                case TEID_ALG_SM2_1:
                case TEID_ALG_SM2_2:
                    byCECMode = (byte) (byCECMode | 32);
                    break;
                default:
                    status = 0xE0100007L;
                    return status;
            }
        }
        // A null byte order returns 0xE0100005 before any data is built.
        if (enumOrder == null) {
            status = 0xE0100005L;
            return status;
        }
        switch (enumOrder) {
            case TEID_SMALL_ORDER:
                byCECMode = (byte) (byCECMode | 0);
                break;
            case TEID_BIG_ORDER:
                byCECMode = (byte) (byCECMode | 16);
                break;
            default:
                status = 0xE0100005L;
                return status;
        }
        switch (alg) {
            case TEID_ALG_0XFF:
                // For TEID_ALG_0XFF, pIntRet is read as input here (its low 3 bits), so it must be
                // non-null and set before the call. It is overwritten with 0 on success.
                byCECMode = (byte) (byCECMode | (pIntRet.iResult & 7));
                break;
            default:
                byCECMode = (byte) (byCECMode | 1);
                break;
        }
        // With a key id, the data is C2 02, the key id, a C1 length in the form for ulAlg, and
        // then the header.
        if (bUseKeyID) {
            arrData.add((byte) -62);
            arrData.add((byte) 2);
            switch (ulAlg) {
                case TEID_ALG_RSA1024:
                    // Lc is a fixed value set in each branch, not counted from arrData: 0x87 for
                    // RSA1024, 8 for RSA2048, and keyLen plus 104 for SM2, which is 120 for a
                    // 16-byte key.
                    LC = (byte) -121;
                    arrData.add((byte) ((ulKeyID >> 8) & 255));
                    arrData.add((byte) (ulKeyID & 255));
                    arrData.add((byte) -63);
                    arrData.add((byte) -127);
                    arrData.add((byte) -128);
                    arrData.addAll(byHeaderData);
                    break;
                case TEID_ALG_RSA2048:
                    LC = (byte) 8;
                    arrData.add((byte) ((ulKeyID >> 8) & 255));
                    arrData.add((byte) (ulKeyID & 255));
                    arrData.add((byte) -63);
                    arrData.add((byte) -126);
                    arrData.add((byte) 1);
                    arrData.add((byte) 0);
                    arrData.addAll(byHeaderData);
                    break;
                case TEID_ALG_SM2_1:
                case TEID_ALG_SM2_2:
                    LC = (byte) (keyLen + 104);
                    arrData.add((byte) ((ulKeyID >> 8) & 255));
                    arrData.add((byte) (ulKeyID & 255));
                    arrData.add((byte) -63);
                    arrData.add((byte) -126);
                    arrData.add((byte) ((byHeaderData.size() >> 8) & 255));
                    arrData.add((byte) byHeaderData.size());
                    arrData.addAll(byHeaderData);
                    break;
                default:
                    status = 0xE0100007L;
                    return status;
            }
        } else if (keyLen != byHeaderData.size()) {
            // Without a key id, a header of the wrong length returns 0xE0100006. For TEID_ALG_0XFF
            // keyLen is 0, so only an empty header gets through, and the command then carries no
            // data with Lc 0.
            status = 0xE0100006L;
            return status;
        } else if (alg != TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
            arrData.add((byte) -63);
            arrData.add((byte) keyLen);
            // With no key id, the data is C1 keyLen followed by the header. For example, 16 header
            // bytes give Lc 18.
            LC = (byte) (keyLen + 2);
            arrData.addAll(byHeaderData);
        }
        // ByteUtils.intToByteList writes LC with lcWidth bytes.
        builderEncrypt.setCommand((byte) -128, (byte) 74, (byte) algCode, byCECMode, ByteUtils.intToByteList(LC, lcWidth), arrData);
        ByteResult byOut = new ByteResult();
        ByteResult byStatus = new ByteResult();
        status = cardReader.SendApdu(builderEncrypt.toBytes(), byOut, byStatus);
        if (status != 0L) {
            return this.status;
        }
        int result = ByteUtils.beBytesToInt(byStatus.arrData);
        if (result != 0x9000) {
            status = 0xE0100000L | result;
            return this.status;
        }
        // On success, iResult is 0 for TEID_ALG_0XFF. Otherwise it is the value ByteUtils.leBytesToInt
        // reads from the response plus one, or 1 when there is no response data.
        pIntRet.iResult = 0;
        if (alg != TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
            if (byOut.arrData != null) {
                pIntRet.iResult = ByteUtils.leBytesToInt(byOut.arrData);
            }
            pIntRet.iResult++;
        }
        status = 0L;
        return status;
    }
}
