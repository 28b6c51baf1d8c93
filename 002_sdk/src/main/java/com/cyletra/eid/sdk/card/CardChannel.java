/*
 * Wraps a card reader and a lower-level command channel in a session API for an eID card: opening,
 * resetting and closing the reader, checking card state, hashing, public and private key
 * operations, PIN handling, random challenges, and reading public keys and certificates. Every
 * public method returns a long status and also leaves it in channel.lastError, the shared status
 * store that setStatus writes and that each check helper sets to 0 or an error code. checkStatus
 * or resetCard must run first. Each one selects the application, loads the ability info, picks the
 * file system layout and caches the key record count. The key operations then call loadKeyInfo to
 * parse the key records, and findKeyIndex to find the record whose key data matches the caller's
 * public key bytes.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.apdu.ApduCommand;
import com.cyletra.eid.sdk.apdu.ByteUtils;
import com.cyletra.eid.sdk.defines.base.BoolResult;
import com.cyletra.eid.sdk.defines.base.ByteResult;
import com.cyletra.eid.sdk.defines.base.IntResult;
import com.cyletra.eid.sdk.defines.common.AbilityInfo;
import com.cyletra.eid.sdk.defines.common.RandomLen;
import com.cyletra.eid.sdk.defines.common.alg.AsymmetricAlg;
import com.cyletra.eid.sdk.defines.common.alg.HashAlg;
import com.cyletra.eid.sdk.defines.common.pin.PinLenRange;
import com.cyletra.eid.sdk.defines.common.pin.PinResult;
import com.cyletra.eid.sdk.defines.filesystem.ByteOrder;
import com.cyletra.eid.sdk.defines.filesystem.FileHeader;
import com.cyletra.eid.sdk.defines.filesystem.FileSystemType;
import com.cyletra.eid.sdk.defines.filesystem.KeyUsage;
import com.cyletra.eid.sdk.defines.filesystem.PaddingType;
import com.cyletra.eid.sdk.defines.filesystem.SignContext;
import com.cyletra.eid.sdk.defines.filesystem.UserRole;
import com.cyletra.eid.sdk.defines.filesystem.alg.FileMeta;
import com.cyletra.eid.sdk.reader.CardReader;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

public class CardChannel {

    /**
     * Device used to open, close, reset, lock and send raw APDUs. checkReaderReady fails with
     * 0xE0110003 while it is null.
     */
    protected CardReader reader = null;
    /**
     * Command layer for the card. Its lastError field holds the status shared by every method
     * here, so the code assumes it is non-null.
     */
    protected CardOperation channel = null;
    /**
     * Layout chosen by selectFileSystem from the ability info. It holds the key count, header,
     * flags and record files, plus the cached keyRecordCount. closeCard sets it to null.
     */
    private FileSystemInfo fileSystem = null;
    public ArrayList<FileTable.FileEntry> entries;

    private boolean opened = false;
    /**
     * Filled once by loadAbilityInfo and copied out by getAbilityInfo. It is null before the first
     * load and after closeCard.
     */
    private AbilityInfo abilityInfo = null;
    /**
     * Key files that closeCard tries to release before it closes the device. An entry is removed
     * only after its release command succeeds.
     */
    private ArrayList<FileHeader> keyFiles = new ArrayList<FileHeader>();
    /**
     * Cached result of checkStatus. Once initialized is true, checkStatus returns verified without
     * talking to the card, and closeCard clears both flags.
     */
    private boolean verified = false;
    private boolean initialized = false;

    /**
     * Maps abilityInfo.shFileSystemVer to a file system layout. Any other version returns false
     * and leaves fileSystem unchanged. abilityInfo must be non-null here, because it is
     * dereferenced without a check.
     */
    private boolean selectFileSystem() {

        boolean result = false;

        if (this.abilityInfo.shFileSystemVer == FileSystemType.TEID_FS_101.getCode()) {
            this.fileSystem = new FileSystem101();
            result = true;
        } else if (this.abilityInfo.shFileSystemVer == FileSystemType.TEID_FS_103.getCode()) {
            this.fileSystem = new FileSystem103();
            result = true;
        }

        return result;
    }

    /**
     * Reads the ability info into a new object. A failed read also clears the cached abilityInfo,
     * so getAbilityInfo then reports 0xE0110023. Success returns 0 through setStatus(0).
     */
    private long loadAbilityInfo() {
        if (0 != checkSessionReady()) {
            return this.channel.lastError;
        }

        AbilityInfo abilityInfo = new AbilityInfo();

        if (0 != (channel.readAbilityInfo(abilityInfo))) {
            this.abilityInfo = null;
            return this.channel.lastError;
        }

        if (this.abilityInfo == null) {
            this.abilityInfo = abilityInfo;
        }

        this.setStatus(0);
        return this.channel.lastError;

    }

    /**
     * Fills fileSystem.keyRecordCount from the first byte of the key count file. Without a chosen
     * file system it fails with 0xE0110025.
     */
    private long loadKeyRecordCount() {

        long lastError = 0;

        ArrayList<Byte> outData = new ArrayList<Byte>();

        if (0 != (lastError = checkSessionReady())) {
            return this.channel.lastError;
        }

        if (0 != (lastError = checkFileSystem())) {
            return this.channel.lastError;
        }

        // The card is read only while keyRecordCount is still -1. Once known, the value is reused for
        // the life of this file system object.
        if (this.fileSystem.keyRecordCount == -1 &&
                0 != (lastError = channel.readRecord(this.fileSystem.keyCountFile.count, 0, 1, outData))) {
            // Only the low byte of the status is compared. For example, an error 0xE0106A86 keeps
            // 0x86 and triggers one retry with a requested length of 0.
            if ((byte) (lastError & 0xFFFF) == (byte)0x86) {
                lastError = channel.readRecord(this.fileSystem.keyCountFile.count, 0, 0, outData);
            }

            if (lastError != 0) {
                return channel.lastError;
            }
        }

        // The byte is stored as a signed value, so a count byte of 0x80 or more becomes negative,
        // and loadKeyInfo later rejects it with 0xE0110006.
        if (this.fileSystem.keyRecordCount == -1 && outData.size() > 0) {
            this.fileSystem.keyRecordCount = (outData.get(0));
        } else if (this.fileSystem.keyRecordCount == -1) {
            // An empty response while the count is still unknown yields 0xE0110001.
            setStatus(0xE0110001L);
            return this.channel.lastError;
        }

        this.setStatus(0);
        return this.channel.lastError;
    }

    /**
     * Opens the device after checking that a reader exists. An open failure is stored and
     * returned, and exceptions from openDevice propagate to the caller unchanged.
     */
    public final long openReader() throws Exception {

        long lastError = 0;

        if (0 != (checkReaderReady())) {
            return this.channel.lastError;
        }

        try {
            if ((lastError = this.reader.openDevice()) != 0) {
                setStatus(lastError);
                return this.channel.lastError;
            }

        } catch (Exception e) {
            throw e;
        }

        return 0;
    }

    /**
     * Copies the cached ability info into the caller's object. It fails with 0xE0110023 until
     * checkStatus or resetCard has loaded it.
     */
    public final long getAbilityInfo(AbilityInfo info) {

        if (0 != (checkReaderReady())) {
            return this.channel.lastError;
        }

        if (0 != (checkNotNull(info))) {
            return this.channel.lastError;
        }

        if (this.abilityInfo == null) {
            setStatus(0xE0110023L);
            if (this.channel.lastError != 0) {
                return this.channel.lastError;
            }
        } else {

            setStatus(0);
            if (this.channel.lastError != 0) {
                return this.channel.lastError;
            }
            
        }

        // The reset comes first, so any field of info not assigned below keeps its reset value.
        info.reset();

        // These three fields are assigned directly, not copied element by element.
        info.symmetricItems = this.abilityInfo.symmetricItems;
        info.asymmetricItems = this.abilityInfo.asymmetricItems;
        info.hashItems = this.abilityInfo.hashItems;

        // arraycopy copies the full length of the cached array, so the caller's array must be at
        // least as long or an ArrayIndexOutOfBoundsException is thrown.
        System.arraycopy(this.abilityInfo.issuerOrg, 0, info.issuerOrg, 0, this.abilityInfo.issuerOrg.length);
        System.arraycopy(this.abilityInfo.idCarrier, 0, info.idCarrier, 0, this.abilityInfo.idCarrier.length);
        info.shDllVer = this.abilityInfo.shDllVer;
        info.shCosVer = this.abilityInfo.shCosVer;
        info.shChipVer = this.abilityInfo.shChipVer;
        info.shJavaVer = this.abilityInfo.shJavaVer;
        info.shOfflineFlag = this.abilityInfo.shOfflineFlag;
        info.shFileSystemVer = this.abilityInfo.shFileSystemVer;
        info.shUserAsymAlgType = this.abilityInfo.shUserAsymAlgType;
        info.shState = this.abilityInfo.shState;

        System.arraycopy(this.abilityInfo.reserved, 0, info.reserved, 0, this.abilityInfo.reserved.length);

        return 0;
    }

    /**
     * The first call runs application selection, ability load, file system choice and key count
     * load, and caches the outcome. Later calls just report the cached verified flag.
     */
    public final long checkStatus(BoolResult status) {

        long lastError = 0;

        if (0 != (lastError = checkReaderReady())) {
            return this.channel.lastError;
        }

        if (0 != (lastError = checkNotNull(status))) {
            return this.channel.lastError;
        }

        if (initialized) {
            status.result = this.verified;

            return 0;
        }

        // lastError is 0 at this point, because both checks above passed, so this clears any
        // earlier status before the chain runs.
        setStatus(lastError);

        // Each step runs only if the previous one succeeded. loadKeyRecordCount needs the file system
        // chosen by selectFileSystem, and that needs the ability info.
        if (0 == (lastError = this.channel.selectApplication(false)) &&
                0 == (lastError = this.loadAbilityInfo()) &&
             null != this.abilityInfo &&
            this.selectFileSystem()) {
            lastError = this.loadKeyRecordCount();
        }

        // The chain can stop early, for example when selectFileSystem returns false. The status is
        // therefore read back from the channel, so the outcome is whatever the last step that ran
        // stored.
        lastError = this.channel.lastError;

        if (0 == lastError) {
            status.result = true;
            this.verified = status.result;

        } else if (1 == (lastError & 0xFFFF) ||
                0x22 == (lastError & 0xFFFF) ||
                0xE0150000L == (lastError & 0xFFFF0000)) {
            return lastError;
        } else {
            // Any other failure is cached as not verified and reported as 0, so later calls return
            // false without retrying.
            lastError = 0;
            status.result = false;
            this.verified = status.result;
        }

        initialized = true;
        setStatus(lastError);

        return this.channel.lastError;
    }


    /**
     * Passes straight to the channel, with no reader or session check.
     */
    public final long initHash(HashAlg alg, int dataLength) {

        return this.channel.sendHashInit(alg, dataLength);

    }

    /**
     * A null data array fails with 0xE0110005 before anything reaches the channel.
     */
    public final long computeHash(HashAlg alg, byte[] data) {

        if (0 != checkNotNull(data)) {
            return this.channel.lastError;
        }

        return this.channel.hashUpdate(alg, data);

    }

    /**
     * Both the input and the result holder must be non-null. Each failure sets 0xE0110005.
     */
    public final long computeHashTo(HashAlg alg, byte[] data, ByteResult outResult) {

        if (0 != checkNotNull(data)) {
            return this.channel.lastError;
        }

        if (0 != checkNotNull(outResult)) {
            return this.channel.lastError;
        }

        return this.channel.hashUpdateWithResult(alg, data, outResult);
        
    }

    /**
     * The verification flags are cleared before anything else, so even a failed close makes the
     * next checkStatus run its full sequence again.
     */
    public final long closeCard() throws Exception {

        long lastError = 0;
        IntResult response = null;

        FileHeader fileHeader = null;

        this.verified = false;
        this.initialized = false;

        if (0 != (checkReaderReady())) {
            return this.channel.lastError;
        }

        // Release is attempted only when key files are listed and the device reopens, with at most
        // five passes.
        if (keyFiles.size() > 0 && 0 == (lastError = this.reader.openDevice())) {
            for (int i = 0; i < 5; i++) {
                // Each pass takes the first entry, because a successful release removes it from
                // the list.
                fileHeader = keyFiles.get(0);

                response = new IntResult();

                if (0 != (lastError = this.checkSessionReady())) {

                } else {
                    // This status stays in lastError while no release succeeds. A successful
                    // closeDevice later overwrites it with 0.
                    this.setStatus(0xE011000AL);

                    // The handle is always null here, so the release command below never runs.
                    Object keyHandle = null;

                    if (keyHandle == null) {

                    } else {
                        response.result = 0;
                        ArrayList<Byte> outputData = new ArrayList<Byte>();

                        if (0 != (lastError = this.channel.executeCommand(outputData, FileMeta.TEID_ALG_0XFF, 0,
                                ByteOrder.TEID_LITTLE_ORDER, response, AsymmetricAlg.TEID_ALG_RSA1024))) {

                        } else {
                            this.keyFiles.remove(fileHeader);
                            this.setStatus(0);
                        }
                    }

                }
            }
        }

        try {
            // A close failure returns early, so fileSystem and abilityInfo stay in place and
            // opened is not cleared.
            if ((lastError = this.reader.closeDevice()) != 0) {
                setStatus(lastError);
                return this.channel.lastError;
            }
        } catch (Exception e) {
            throw e;

        }

        // With these cleared, getAbilityInfo fails until checkStatus or resetCard loads them
        // again.
        this.fileSystem = null;
        this.abilityInfo = null;

        this.opened = false;

        setStatus(0);

        return this.channel.lastError;
    }

    /**
     * Resets the reader, then reloads card state, but only if the reset reported 0.
     */
    public final long resetCard() {

        if (0 != (checkReaderReady())) {
            return this.channel.lastError;
        }

        this.setStatus(this.reader.reset());

        // Reloads card state after a successful reset. An existing abilityInfo is kept by
        // loadAbilityInfo.
        if (0 == this.channel.lastError && 0 == (this.channel.selectApplication(false)) &&
            0 == this.loadAbilityInfo() &&
            this.selectFileSystem()) {
            // Its result is not checked here. Any failure is still returned through
            // channel.lastError.
            this.loadKeyRecordCount();
        }

        return this.channel.lastError;
    }

    public final long lockCard() {

        if (0 != checkReaderReady()) {
            return this.channel.lastError;
        }

        // The reader's code is returned directly and is not written to channel.lastError.
        return this.reader.lock();
    }

    public final long unlockCard() {

        if (0 != checkReaderReady()) {
            return this.channel.lastError;
        }

        return this.reader.unlock();
    }

    /**
     * All status in this class goes through channel.lastError, so the last outcome can be read
     * from the channel.
     */
    private void setStatus(long status) {

        this.channel.lastError = status;
    }

    /**
     * Sends one raw APDU through the reader and decodes status.data as a big-endian int. Only
     * 0x9000 counts as success.
     */
    public final long transmitApdu(byte[] apdu, ByteResult response, ByteResult status) {

        if (0 != checkNotNull(apdu)) {
            return this.channel.lastError;
        } else if (apdu.length == 0) {
            this.setStatus(0xE0110006L);
            return this.channel.lastError;
        }

        if (0 != checkReaderReady()) {
            return this.channel.lastError;
        }

        // The command buffer is sized to the given APDU length.
        ApduCommand command = new ApduCommand(apdu.length, ApduCommand.CardType.EID_SMARTCARD);

        command.setCommand(apdu);

        long ret = this.reader.sendApdu(command.toBytes(), response, status);

        if (0 != ret) {
            this.setStatus(ret);
            return this.channel.lastError;
        }

        int lastError = ByteUtils.beBytesToInt(status.data);

        if (0x00009000 != lastError) {
            // The card status is OR-ed into the error base. For example, a status that decodes to
            // 0x6A82 gives 0xE0106A82.
            this.setStatus(0xE0100000L);
            this.channel.lastError |= lastError;

            return this.channel.lastError;
        }

        this.setStatus(0);
        return this.channel.lastError;
    }

    /**
     * Runs the public key side of a key record on plainData and appends the card's output to
     * cipherData, which is not cleared first. data is the caller's public key (1 to 40 bytes) used
     * to find the record. keyUsage selects the exchange or the sign key file and algorithm.
     */
    public final long encryptData(byte[] data, boolean isPadding, KeyUsage keyUsage, ArrayList<Byte> plainData, ArrayList<Byte> cipherData) {

        CardData cardData = new CardData();
        long lastError = 0;

        short keyIndex = -1;
        short keyUnit = 0;
        AsymmetricAlg algType = AsymmetricAlg.TEID_ALG_RSA1024;

        ArrayList<Byte> retBytes = new ArrayList<Byte>();
        ArrayList<Byte> outData = new ArrayList<Byte>();
        ArrayList<Byte> outputData = new ArrayList<Byte>();
        ArrayList<Byte> signReturn = new ArrayList<Byte>();

        if (0 != (lastError = checkSessionReady())) {
            return this.channel.lastError;
        }

        if (0 != (lastError = checkNotNull(plainData))) {
            return this.channel.lastError;
        }

        if (0 != (lastError = checkNotNull(cipherData))) {
            return this.channel.lastError;
        }

        if (0 != (lastError = this.channel.selectApplication(false))) {
            return this.channel.lastError;
        }

        // Key records are read and parsed fresh on every call into the local cardData.
        if (0 != (lastError = this.loadKeyInfo(cardData))) {
            return this.channel.lastError;
        }

        if (null == data) {

            // With no key given, record 0 with RSA1024 is used, and keyUnit stays 0.
            keyIndex = 0;
            algType = AsymmetricAlg.TEID_ALG_RSA1024;
        } else {
            if (0 != (lastError = checkLength(data.length))) {
                return this.channel.lastError;
            }

            keyIndex = (short) this.findKeyIndex(data, cardData);

            if (0 != (lastError = checkResult(keyIndex))) {
                return this.channel.lastError;
            }
            else if (0 != (lastError = checkKeyUsage(keyUsage))) {
                return this.channel.lastError;
            } else if (keyUsage == KeyUsage.TEID_KEY_EXCHANGE) {
                keyUnit = cardData.records[keyIndex].exchangePublicKeyFile;
                algType = cardData.records[keyIndex].exchangeAlg;
            } else if (keyUsage == KeyUsage.TEID_SIGN) {
                keyUnit = cardData.records[keyIndex].signPublicKeyFile;
                algType = cardData.records[keyIndex].signAlg;
            }

        }

        if (algType == null) {
            this.setStatus(0xE0110011L);
            return this.channel.lastError;
        }

        // SM2 is accepted only for signing. For example, SM2 with TEID_KEY_EXCHANGE fails with
        // 0xE0110026.
        if (0 != (lastError = checkAlgUsage(algType, keyUsage))) {
            return this.channel.lastError;
        }

        retBytes.addAll(plainData);

        // Padding
        byte[] paddingBytes = null;
        int blockSize = getBlockSize(algType);


        // Type 2 padding is used only for RSA when padding is requested and the input is shorter
        // than one block. For example, 100 bytes under RSA2048 become a 256-byte block with 153
        // filler bytes. More than 245 bytes is rejected by addPadding.
        if ((algType == AsymmetricAlg.TEID_ALG_RSA1024 || algType == AsymmetricAlg.TEID_ALG_RSA1280 ||
                algType == AsymmetricAlg.TEID_ALG_RSA2048) && isPadding && plainData.size() < blockSize) {

            if (0 != (lastError = this.addPadding(
                    ByteUtils.toByteArray(plainData), blockSize, PaddingType.TEID_PADDING_TYPE_2, outData))) {
                this.setStatus(lastError);
                return this.channel.lastError;
            }

            paddingBytes = ByteUtils.toByteArray(outData);

        } else {
            paddingBytes = ByteUtils.toByteArray(plainData);
        }

        // The block goes to channel.verify with the public key file unit, and its output is taken
        // as the result.
        if (0 != (lastError = this.channel.verify(algType, keyUnit, ByteUtils.toByteList(paddingBytes), signReturn))) {
            return this.channel.lastError;
        }

        byte[] unPaddingBytes = null;
        // Type 1 padding is stripped only when no padding was requested and the input is exactly
        // one block, such as 128 bytes under RSA1024. A failure here is reported as 0xE0110008.
        if ((algType == AsymmetricAlg.TEID_ALG_RSA1024 || algType == AsymmetricAlg.TEID_ALG_RSA1280 ||
                algType == AsymmetricAlg.TEID_ALG_RSA2048) && !isPadding && plainData.size() == blockSize) {

            if (0 != (lastError = this.removePadding(
                    ByteUtils.toByteArray(signReturn), PaddingType.TEID_PADDING_TYPE_1, outputData))) {
                this.setStatus(0xE0110008L);
                return this.channel.lastError;
            }

            unPaddingBytes = ByteUtils.toByteArray(outputData);

        } else {
            unPaddingBytes = ByteUtils.toByteArray(signReturn);
        }

        for (int i = 0; i < unPaddingBytes.length; i++) {
            cipherData.add(unPaddingBytes[i]);
        }

        this.setStatus(0);

        return this.channel.lastError;

    }

    /**
     * Builds 00, block type, filler, 00, then the input, for a total of blockSize bytes. The
     * bytes are appended, so paddingOut should arrive empty. Input longer than blockSize - 11 is
     * rejected.
     */
    private long addPadding(byte[] input, int blockSize, PaddingType paddingType, ArrayList<Byte> paddingOut) {

        byte[] temp = new byte[blockSize];

        if (paddingType != PaddingType.TEID_PADDING_TYPE_1 && paddingType != PaddingType.TEID_PADDING_TYPE_2) {

            this.setStatus(0xE0110033L);

            return this.channel.lastError;
        } else if (null == input) {
            this.setStatus(0xE0110034L);

            return this.channel.lastError;
        } else if ((input.length > (temp.length - 11))) {
            this.setStatus(0xE0110034L);

            return this.channel.lastError;
        } else {
            Arrays.fill(temp, (byte)0);

        }

        ArrayList<Byte> paddingB = new ArrayList<Byte>();

        // Three bytes are fixed: the leading 00, the type byte and the separator. For example,
        // blockSize 128 and 20 input bytes give 105 filler bytes, and 1 + 1 + 105 + 1 + 20 = 128.
        // The limit of blockSize - 11 leaves at least 8 filler bytes.
        int paddingLen = temp.length - input.length - 3;

        // Type 1 fills with 0xFF, type 2 with random nonzero bytes.
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < paddingLen; i++) {
            // 1 + nextInt(255) ranges from 1 to 255, so the random filler never holds the 0x00
            // that removePadding treats as the separator.
            paddingB.add(paddingType == PaddingType.TEID_PADDING_TYPE_1 ? (byte)0xff : (byte)(1 + random.nextInt(255)));
        }

        paddingOut.add((byte)0x00);

        // The second byte names the block type.
        if (paddingType == PaddingType.TEID_PADDING_TYPE_1) {

            paddingOut.add((byte)0x01);
        } else {

            paddingOut.add((byte)0x02);
        }

        paddingOut.addAll(paddingB);

        paddingOut.add((byte)0x00);

        paddingOut.addAll(ByteUtils.toByteList(input));

        return 0;

    }

    /**
     * Checks the leading 00 and the block type byte, skips filler up to the first 00 from index 2
     * on, and appends everything after it to abOut. For example, 00 01 FF FF 00 AA BB yields AA
     * BB.
     */
    private long removePadding(byte[] input, PaddingType paddingType, ArrayList<Byte> abOut) {

        if (!(PaddingType.TEID_PADDING_TYPE_1 == paddingType ||
                PaddingType.TEID_PADDING_TYPE_2 == paddingType)) {
            this.setStatus(0xE0110033L);
            return this.channel.lastError;
        }
        else if (null == input) {
            this.setStatus(0xE0110034L);
            return this.channel.lastError;
        }
        else if (input[0] != 0) {
            this.setStatus(0xE0110035L);
            return this.channel.lastError;
        }
        else if (PaddingType.TEID_PADDING_TYPE_1 == paddingType && (input[1] != 1)) {
            this.setStatus(0xE0110035L);
            return this.channel.lastError;

        }
        else if (PaddingType.TEID_PADDING_TYPE_2 == paddingType && (input[1] != 2)) {
            this.setStatus(0xE0110035L);
            return this.channel.lastError;
        }

        int i = 2;
        while (i < input.length) {
            if (0 == input[i]) {
                break;
            }
            ++i;
        }

        // If no separator is found, the status is 53 and abOut is left unchanged.
        if (i == input.length) {
            this.setStatus(53L);
            return this.channel.lastError;
        }

        for (i++; i < input.length; i++) {
            abOut.add(input[i]);
        }

        return 0;
    }

    /**
     * Mirror of encryptData that uses the record's private key file through channel.sign. Type 1
     * padding is added and type 2 is removed, the reverse of encryptData. Unlike encryptData, the
     * data argument is required here.
     */
    public final long decryptData(byte[] data, boolean isPadding, KeyUsage keyUsage, ArrayList<Byte> plainData, ArrayList<Byte> cipherData) {

        long lastError = 0;

        ArrayList<Byte> retBytes = new ArrayList<Byte>();
        ArrayList<Byte> outputData = new ArrayList<Byte>();

        short keyIndex = -1;;
        short keyUnit = 0;;

        AsymmetricAlg algType = AsymmetricAlg.TEID_ALG_RSA1024;

        CardData cardData = new CardData();


        if (0 != (lastError = checkSessionReady())) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkNotNull(plainData))) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkNotNull(cipherData))) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkNotNull(data))) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkLength(data.length))) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkKeyUsage(keyUsage))) {
            return this.channel.lastError;
        } else if (0 != (lastError = this.channel.selectApplication(false))) {
            return this.channel.lastError;
        } else if (0 != (lastError = this.loadKeyInfo(cardData))) {
            return this.channel.lastError;
        }

        // If no record matches, findKeyIndex returns -1, which checkResult turns into 0xE0110013.
        keyIndex = (short) findKeyIndex(data, cardData);

        if (0 != (lastError = checkResult(keyIndex))) {

            return this.channel.lastError;
        } else if (keyUsage == KeyUsage.TEID_KEY_EXCHANGE) {

            keyUnit = cardData.records[keyIndex].exchangePrivateKeyFile;
            algType = cardData.records[keyIndex].exchangeAlg;
        } else if (keyUsage == KeyUsage.TEID_SIGN) {

            keyUnit = cardData.records[keyIndex].signPrivateKeyFile;
            algType = cardData.records[keyIndex].signAlg;
        }

        if (algType == null) {
            this.setStatus(0xE0110011L);
            return this.channel.lastError;
        }

        if (0 != (lastError = checkAlgUsage(algType, keyUsage))) {
            return this.channel.lastError;
        }

        byte[] paddingBytes = null;
        int blockSize = getBlockSize(algType);

        if ((algType == AsymmetricAlg.TEID_ALG_RSA1024 || algType == AsymmetricAlg.TEID_ALG_RSA1280 ||
                algType == AsymmetricAlg.TEID_ALG_RSA2048) && isPadding && plainData.size() < blockSize) {

            // Type 1 padding fills with 0xFF. It applies only for RSA, when padding is requested
            // and the input is shorter than one block.
            if (0 != (lastError = addPadding(
                    ByteUtils.toByteArray(plainData), blockSize, PaddingType.TEID_PADDING_TYPE_1, retBytes))) {
                this.setStatus(lastError);
                return this.channel.lastError;
            }
            paddingBytes = ByteUtils.toByteArray(retBytes);

        } else {
            paddingBytes = ByteUtils.toByteArray(plainData);
        }

        ArrayList<Byte> resultData = new ArrayList<Byte>();

        // The private key file unit selected above tells the card which key to use.
        lastError = this.channel.sign(algType, keyUnit, ByteUtils.toByteList(paddingBytes), resultData);

        if (0 != lastError) {
            return this.channel.lastError;
        }

        byte[] unPaddingBytes = null;

        // Type 2 padding is stripped only for an unpadded input of exactly one block, such as 256
        // bytes under RSA2048.
        if ((algType == AsymmetricAlg.TEID_ALG_RSA1024 || algType == AsymmetricAlg.TEID_ALG_RSA1280 ||
                algType == AsymmetricAlg.TEID_ALG_RSA2048) && !isPadding &&
                plainData.size() == blockSize) {
            if (0 != (lastError = this.removePadding(
                    ByteUtils.toByteArray(resultData), PaddingType.TEID_PADDING_TYPE_2, outputData))) {
                this.setStatus(lastError);
                return this.channel.lastError;
            }
            unPaddingBytes = ByteUtils.toByteArray(outputData);

        } else {
            unPaddingBytes = ByteUtils.toByteArray(resultData);
        }

        // The result is appended, so any earlier contents of cipherData remain in front of it.
        for (int i = 0; i < unPaddingBytes.length; i++) {
            cipherData.add(unPaddingBytes[i]);
        }

        this.setStatus(0);

        return this.channel.lastError;

    }

    public final long getPinLenRange(PinLenRange range) {

        long lastError = 0;

        if (0 != (lastError = checkSessionReady())) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkNotNull(range))) {
            return this.channel.lastError;
        }

        // The range is reset before the channel fills it, so a failed call leaves the reset
        // values.
        range.reset();

        lastError = this.channel.getPinLenRange(range);

        if (0 != lastError) {
            return this.channel.lastError;
        }

        this.setStatus(0);

        return this.channel.lastError;
    }

    /**
     * Verifies the PIN, and only TEID_ROLE_USER is accepted. result is optional. On failure it
     * receives either the lock flag or the retry count, never both.
     */
    public final long verifyPin(UserRole userRole, String pinBytes, PinResult result) {

        long lastError = 0;
        ArrayList<Byte> randomBytes = new ArrayList<Byte>();

        if (0 != (lastError = checkSessionReady())) {
            return this.channel.lastError;
        } else if (0 != (lastError = this.channel.ensureApplicationSelected(false))) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkNotEmpty(pinBytes))) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkRole(userRole))) {
            return this.channel.lastError;
        }

        if (null != result) {
            result.retryNum = 0;
            result.isLock = false;
        }

        // The channel writes into a local PinResult, and only the fields that matter are copied to
        // the caller's result.
        PinResult pinResult = new PinResult();

        if (0 != (lastError = channel.verifyPin(pinBytes, pinResult))) {
            if (null != result) {
                if (pinResult.isLock) {
                    result.isLock = true;
                } else {
                    result.retryNum = (pinResult.retryNum);
                }
            }

            this.setStatus(lastError);
            return this.channel.lastError;
        }

        // A 16-byte challenge is fetched into a local list and dropped. Its status is overwritten
        // by setStatus(0), so it cannot change the outcome.
        lastError = this.getRandom(RandomLen.TEID_LENGTH_16, randomBytes);

        this.setStatus(0);

        return this.channel.lastError;

    }

    /**
     * Ends the session by sending the channel reset after the session check.
     */
    public final long logout() {
        long lastError = 0;

        if (0 != (lastError = checkSessionReady())) {
            return this.channel.lastError;
        } else if (0 != (lastError = this.channel.reset())) {
            return this.channel.lastError;
        }

        this.setStatus(0);

        return this.channel.lastError;

    }

    /**
     * Changes the PIN for the user role. Here result is required, and the application is selected
     * only after all arguments pass.
     */
    public final long changePin(UserRole userRole, String rawPin, String newPin, PinResult result) {

        long lastError = 0;
        ArrayList<Byte> randomBytes = new ArrayList<Byte>();

        if (0 != (lastError = checkSessionReady())) {
            return this.channel.lastError;
        }
        else if (0 != (lastError = checkNotEmpty(rawPin))) {
            return this.channel.lastError;
        }
        else if (0 != (lastError = checkNotEmpty(newPin))) {
            return this.channel.lastError;
        }
        else if (0 != (lastError = checkNotNull(result))) {
            return this.channel.lastError;
        }
        else if (0 != (lastError = checkRole(userRole))) {
            return this.channel.lastError;
        }
        else if (0 != (lastError = this.channel.ensureApplicationSelected(false))) {
            return this.channel.lastError;
        }

        result.retryNum = 0;
        result.isLock = false;

        if (0 != (lastError = this.channel.changePin(rawPin, newPin, result))) {
            lastError = this.channel.lastError;

        }

        else {
            lastError = 0;
        }

        // The challenge runs whether or not the change succeeded. The status is then restored to
        // the change outcome, so this call cannot change the return value.
        this.getRandom(RandomLen.TEID_LENGTH_16, randomBytes);

        setStatus(lastError);

        return this.channel.lastError;
    }

    /**
     * Appends length.getValue() challenge bytes from the card to random. A null length or list
     * fails with 0xE0110005.
     */
    public final long getRandom(RandomLen length, ArrayList<Byte> random) {

        long lastError = 0;

        if (0 != checkSessionReady()) {
            return this.channel.lastError;
        }

        else if (length == null || random == null) {
            this.setStatus(0xE0110005L);
            return this.channel.lastError;
        }

        if (0 != (lastError = (this.channel.getChallenge(length.getValue(), random)))) {
            return this.channel.lastError;
        }

        this.setStatus(0);

        return this.channel.lastError;

    }

    /**
     * Block size in bytes: key bits divided by 8 for RSA (1024 / 8 = 128), 64 for SM2 and 0 for
     * anything else. The padding branches run only for RSA, so the 0 and SM2 values never reach
     * addPadding there.
     */
    private static int getBlockSize(AsymmetricAlg keyType) {

        switch (keyType) {
            case TEID_ALG_RSA1024:
                return 128;
            case TEID_ALG_RSA1280:
                return 160;
            case TEID_ALG_RSA2048:
                return 256;
            case TEID_ALG_SM2:
                return 64;
            default:
                return 0;
        }
    }

    /**
     * Each check helper sets 0 on success, so a passing check also clears any earlier error.
     */
    private long checkReaderReady() {

        if (null == this.reader) {
            setStatus(0xE0110003L);
            return this.channel.lastError;
        }

        this.setStatus(0);
        return this.channel.lastError;
    }

    private long checkSessionReady() {

        if (null == this.channel) {
            setStatus(0xE0110003L);
            return this.channel.lastError;
        }

        this.setStatus(0);
        return this.channel.lastError;
    }

    private long checkNotEmpty(String str) {

        if (str == null ||
                str.length() == 0) {
            this.setStatus(0xE0110005L);
            return this.channel.lastError;
        }

        this.setStatus(0);
        return this.channel.lastError;

    }

    /**
     * Null fails with 0xE0110005. Any other object, even an empty list or array, passes.
     */
    private long checkNotNull(Object obj) {

        if (null == obj) {
            setStatus(0xE0110005L);
            return this.channel.lastError;
        }

        setStatus(0);

        return this.channel.lastError;
    }

    private long checkFileSystem() {

        if (this.fileSystem == null) {
            this.setStatus(0xE0110025L);
            return this.channel.lastError;
        }

        this.setStatus(0);
        return this.channel.lastError;

    }

    /**
     * Accepts lengths 1 to 40, the range findKeyIndex can compare. For example, 41 fails with
     * 0xE0110006.
     */
    private long checkLength(int length) {

        if (length == 0 || length > 40) {
            this.setStatus(0xE0110006L);
            return this.channel.lastError;
        }

        this.setStatus(0);
        return this.channel.lastError;
    }

    private long checkKeyUsage(KeyUsage keyUsage) {

        if (keyUsage == null) {
            this.setStatus(0xE0110011L);
            return this.channel.lastError;
        }

        switch (keyUsage) {
            case TEID_KEY_EXCHANGE:
            case TEID_SIGN:
                break;
            default:
                this.setStatus(0xE0110011L);
                return this.channel.lastError;
        }

        this.setStatus(0);
        return this.channel.lastError;
    }

    /**
     * Only -1 is a failure, and any other value passes.
     */
    private long checkResult(long result) {

        if (-1 == (result)) {
            this.setStatus(0xE0110013L);
            return this.channel.lastError;
        }

        this.setStatus(0);
        return this.channel.lastError;
    }

    private long checkRole(UserRole userRole) {
        if (userRole == null) {
            this.setStatus(0xE011000CL);
            return this.channel.lastError;
        }

        switch (userRole) {
            case TEID_ROLE_USER:
                break;
            default:
                this.setStatus(0xE011000CL);
                return this.channel.lastError;
        }

        this.setStatus(0);
        return this.channel.lastError;

    }

    private long checkAlgUsage(AsymmetricAlg algType, KeyUsage keyUsage) {

        if (algType == AsymmetricAlg.TEID_ALG_SM2 && keyUsage != KeyUsage.TEID_SIGN) {
            this.setStatus(0xE0110026L);
            return this.channel.lastError;
        }

        this.setStatus(0);
        return this.channel.lastError;
    }

    /**
     * Reads the 24-byte key header, the 2-byte flags and keyRecordCount * 60 bytes of records.
     * Each record whose flag bit is set is parsed and every other record is reset. keyRecordCount
     * must already be loaded, because a value still at -1 fails the range check with 0xE0110006.
     */
    private long loadKeyInfo(CardData cardData) {

        long lastError = 0;

        ArrayList<Byte> outData = new ArrayList<Byte>();
        ArrayList<Byte> settingBytes = new ArrayList<Byte>();
        ArrayList<Byte> keyData = new ArrayList<Byte>();

        if (0 != (lastError = checkSessionReady())) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkFileSystem())) {
            return this.channel.lastError;
        }



        // The header read follows the same rule as the other reads: a 0x86 low byte leads to one
        // retry with length 0.
        if (0 != (lastError = channel.readRecord(this.fileSystem.keyHeaderFile.count, 0, 24, outData))) {

            if ((byte) (lastError & 0xFFFF) == (byte)0x86) {
                lastError = (channel.readRecord(this.fileSystem.keyHeaderFile.count, 0, 0, outData));
            }

            if (lastError != 0) {
                return this.channel.lastError;
            }
        }


        KeyInfoHeader keyHeader = cardData.keyHeader;

        // The 24 header bytes must be present, but their values are not stored.
        outData.get(0).byteValue();
        outData.get(1).byteValue();
        outData.get(2).byteValue();
        outData.get(3).byteValue();
        outData.get(4).byteValue();
        outData.get(5).byteValue();
        outData.get(6).byteValue();
        outData.get(7).byteValue();
        outData.get(8).byteValue();
        outData.get(9).byteValue();
        outData.get(10).byteValue();
        outData.get(11).byteValue();
        outData.get(12).byteValue();
        outData.get(13).byteValue();
        outData.get(14).byteValue();
        outData.get(15).byteValue();
        outData.get(16).byteValue();
        outData.get(17).byteValue();
        outData.get(18).byteValue();
        outData.get(19).byteValue();
        outData.get(20).byteValue();
        outData.get(21).byteValue();
        outData.get(22).byteValue();
        outData.get(23).byteValue();


        if (0 != (lastError = channel.readRecord(this.fileSystem.keyFlagsFile.count, 0, 2, settingBytes))) {

            if ((byte) (lastError & 0xFFFF) == (byte)0x86) {
                lastError = (channel.readRecord(this.fileSystem.keyFlagsFile.count, 0, 0, settingBytes));
            }

            if (0 != lastError) {
                return this.channel.lastError;
            }
        }

        KeyRecordFlags keyFlags = cardData.keyFlags;

        // The flags are little-endian. For example, bytes 05 00 give 0x0005, which marks records 0
        // and 2.
        keyFlags.flags = (short)((settingBytes.get(0) & 0xFF) |
                (settingBytes.get(1) & 0xFF) << 8);

        // keyRecordCount must be non-negative and fit in cardData.records, or the loop below would
        // index past the array.
        if (this.fileSystem.keyRecordCount < 0 || this.fileSystem.keyRecordCount > cardData.records.length) {
            this.setStatus(0xE0110006L);
            return this.channel.lastError;
        }


        // Each key record is 60 bytes at offset i * 60. For example, keyRecordCount 3 asks for 180
        // bytes.
        if (0 != (lastError = channel.readRecord(this.fileSystem.keyRecordFile.count, 0, 60 * this.fileSystem.keyRecordCount, keyData))) {

            if ((byte)(lastError & 0xFFFF) == (byte)0x86) {
                lastError = (channel.readRecord(this.fileSystem.keyRecordFile.count, 0, 0, keyData));
            }

            if (0 != lastError) {
                return this.channel.lastError;
            }
        }


        int sequence = 0;

        // With flags 0x0005 and a count of 4, records 0 and 2 are parsed, records 1 and 3 are
        // reset, and sequence ends at 3.
        for (int i = 0; i < this.fileSystem.keyRecordCount; i++) {

            // Only the low flag byte is tested. For i of 8 or more, cRec[0] is 0, so those records
            // are always reset.
            byte[] setB = ByteUtils.intToLeBytes(keyFlags.flags);

            byte[] cRec = ByteUtils.intToLeBytes((int)Math.pow(2, i));

            byte c = (byte) (setB[0] & cRec[0]);

            if (c != 0) {
                // The returned data must cover all 60 bytes of this record. Otherwise the call
                // fails with 0xE0110006.
                if (keyData.size() < (i + 1) * 60) {
                    this.setStatus(0xE0110006L);
                    return this.channel.lastError;
                }
                cardData.records[i].parse(keyData, i * 60);
                sequence = i + 1;
            } else {
                cardData.records[i].reset();
            }

        }

        // sequence is one past the highest flagged index, so findKeyIndex reaches every flagged
        // record.
        cardData.sequence = sequence;

        this.setStatus(0);
        return this.channel.lastError;
    }

    /**
     * Returns the first index below cardData.sequence whose record key data matches publicKey, or
     * -1 for null, for a length outside 1 to 40, or when nothing matches. It sets channel status
     * through the checks, which the callers then overwrite through checkResult.
     */
    private int findKeyIndex(byte[] publicKey, CardData cardData) {

        int keyIndex = -1;

        if (0 != checkNotNull(publicKey)) {
            return keyIndex;
        } else if (0 != (checkLength(publicKey.length))) {
            return keyIndex;
        }

        byte[] pubKeyRaw = null;

        // Shorter keys are zero-filled to 40 bytes. For example, a 32-byte key gets 8 trailing
        // zeros, so it matches only a record whose key data holds those zeros after the 32 bytes.
        if (publicKey.length < 40) {
            pubKeyRaw = new byte[40];
            System.arraycopy(publicKey, 0, pubKeyRaw, 0, publicKey.length);
        }

        // pubKeyRaw is null only for a key of exactly 40 bytes, so both branches end up comparing
        // 40 bytes.
        if (pubKeyRaw == null) {

            for (int i = 0; i < cardData.sequence; i++) {
                if ((publicKey.length == 40 && ByteUtils.prefixEquals(publicKey, cardData.records[i].keyData, 40)) ||
                        (publicKey.length == cardData.records[i].keyData.length && ByteUtils.prefixEquals(publicKey, cardData.records[i].keyData, publicKey.length))) {
                    keyIndex = i;
                    break;
                }
            }

        }

        else {
            for (int i = 0; i < cardData.sequence; i++) {
                if ((pubKeyRaw.length == 40 && ByteUtils.prefixEquals(pubKeyRaw, cardData.records[i].keyData, 40)) ||
                        (pubKeyRaw.length == cardData.records[i].keyData.length && ByteUtils.prefixEquals(pubKeyRaw, cardData.records[i].keyData, publicKey.length))) {
                    keyIndex = i;
                    break;
                }
            }
        }

        return keyIndex;

    }

    /**
     * Finds the record for the given public key and has channel.readPublicKey fill ctx from the
     * chosen public key file. The bytes the channel writes into outputData are dropped.
     */
    public final long readPublicKey(byte[] data, KeyUsage keyUsage, SignContext ctx) {

        long lastError = 0;

        CardData cardData = new CardData();

        short keyHeader = -1;
        short keyUnit = 0;
        AsymmetricAlg asymmetricAlg = null;


        if (0 != (lastError = checkSessionReady())) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkNotNull(data))) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkNotNull(ctx))) {
            return this.channel.lastError;
        }


        // ctx is reset before the length and usage checks, so it is cleared even when those checks
        // fail.
        ctx.reset();


        if (0 != (lastError = checkLength(data.length))) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkKeyUsage(keyUsage))) {
            return this.channel.lastError;
        } else if (0 != (lastError = this.channel.selectApplication(false))) {
            return this.channel.lastError;
        } else if (0 != (lastError = this.loadKeyInfo(cardData))) {
            return this.channel.lastError;
        }

        keyHeader = (short) this.findKeyIndex(data, cardData);


        if (0 != (lastError = checkResult(keyHeader))) {
            return this.channel.lastError;
        } else if (keyUsage == KeyUsage.TEID_KEY_EXCHANGE) {

            keyUnit = cardData.records[keyHeader].exchangePublicKeyFile;
            asymmetricAlg = cardData.records[keyHeader].exchangeAlg;
        } else if (keyUsage == KeyUsage.TEID_SIGN) {

            keyUnit = cardData.records[keyHeader].signPublicKeyFile;
            asymmetricAlg = cardData.records[keyHeader].signAlg;
        }

        // A file unit of 0 means the record has no such key file, and the call fails with
        // 0xE011000D.
        if (keyUnit == 0) {
            this.setStatus(0xE011000DL);
            return this.channel.lastError;
        }

        ArrayList<Byte> outputData = new ArrayList<Byte>();

        if (0 != (lastError = this.channel.readPublicKey(asymmetricAlg, keyUnit, ctx, 0, null, null, null, outputData))) {
            return this.channel.lastError;
        }

        this.setStatus(0);
        return this.channel.lastError;

    }

    /**
     * Finds the certificate file for the key and usage, reads its first 8 bytes to work out the
     * total encoded length, then appends that many bytes to certificate.
     */
    public final long readCertificate(byte[] publicKeyBytes, KeyUsage keyUsage, ArrayList<Byte> certificate) {

        long lastError = 0;
        CardData cardData = new CardData();

        short fid = -1;
        int offset = 0;
        final int header = 8;
        int length = 0;
        ArrayList<Byte> outData = new ArrayList<Byte>();

        if (0 != (lastError = checkSessionReady())) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkNotNull(publicKeyBytes))) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkLength(publicKeyBytes.length))) {
            return this.channel.lastError;
        } else if (0 != (lastError = checkKeyUsage(keyUsage))) {
            return this.channel.lastError;
        }
        else if (0 != (lastError = this.channel.selectApplication(false))) {
            return this.channel.lastError;
        } else if (0 != (lastError = this.loadKeyInfo(cardData))) {
            return this.channel.lastError;
        }

        offset = this.findKeyIndex(publicKeyBytes, cardData);

        if (0 != (lastError = checkResult(offset))) {
            return this.channel.lastError;
        } else if (keyUsage == KeyUsage.TEID_KEY_EXCHANGE) {

            fid = cardData.records[offset].exchangeCertFile;
        } else if (keyUsage == KeyUsage.TEID_SIGN) {

            fid = cardData.records[offset].signCertFile;
        }


        if (fid == 0) {
            this.setStatus(0xE011000DL);
            return this.channel.lastError;
        }

        // Unlike the other reads, a 0x86 low byte here retries the same 8-byte request.
        if (0 != (lastError = channel.readRecord(fid, 0, header, outData))) {

            if ((byte) (lastError & 0xFFFF) == (byte)0x86) {
                lastError = (channel.readRecord(fid, 0, header, outData));
            }

            if (lastError != 0) {
                return this.channel.lastError;
            }

        }

        // Long-form length: the low 7 bits give the number of big-endian length bytes that follow.
        if ((outData.get(1) & 0x80) != 0)
        {
            // For example, a header 30 82 04 1A gives 2 length bytes, so length = 2 + 2 + (0x04 <<
            // 8) + 0x1A = 1054. The total includes the tag and length bytes.
            int lengthBytes = outData.get(1) & 0x7F;
            if (lengthBytes < 0)
            {
                lengthBytes += 256;
            }
            if (lengthBytes <= 8)
            {
                length = lengthBytes + 2;
                for (int k = 0; k < lengthBytes; k++)
                {
                    // Maps a signed byte to 0 to 255 before it is shifted into place.
                    int value = outData.get(k + 2) < 0 ?
                            outData.get(k + 2) + 256 : outData.get(k + 2);
                    int v = 8 * (lengthBytes - k - 1);
                    length += value << v;
                }
            }
        }

        // A short-form length byte (high bit clear) or more than 8 length bytes leaves length at
        // 0, which is rejected with 0xE0110006.
        if (0 == length) {
            this.setStatus(0xE0110006L);
            lastError = this.channel.lastError;
        }

        if (lastError != 0) {
            return this.channel.lastError;
        }

        // The certificate is appended to the caller's list, which is not cleared first. A retry
        // after 0x86 clears the list and reads the whole certificate again.
        if (0 != (lastError = channel.readRecord(fid, 0, length, certificate))) {

            if ((byte) (lastError & 0xFFFF) == (byte)0x86) {
                certificate.clear();
                lastError = (channel.readRecord(fid, 0, length, certificate));
            }

            if (0 != lastError) {
                return this.channel.lastError;
            }

        }

        this.setStatus(0);
        return this.channel.lastError;

    }

    /**
     * Reports whether the shorter array occurs as a contiguous run inside the longer one, so
     * arrays of equal length must match exactly. Null or empty input returns false. For example,
     * {1,2,3,4} and {2,3} match at offset 1 and return true.
     */
    public static boolean containsBytes(byte[] first, byte[] second) {

        if (null == first || null == second) {
            return false;
        }

        if (first.length == 0 || second.length == 0) {
            return false;
        }

        byte[] sBytes = null;
        byte[] lBytes = null;

        if (first.length <= second.length) {
            sBytes = first;
            lBytes = second;
        } else {
            sBytes = second;
            lBytes = first;
        }

        int sBytesLength = sBytes.length;
        int lBytesLength = lBytes.length;

        byte[] temp = new byte[sBytesLength];

        for (int i = 0; i <= lBytesLength - sBytesLength; i++) {

            System.arraycopy(lBytes, i, temp, 0, sBytesLength);

            if (Arrays.equals(sBytes, temp)) {
                return true;
            }
        }

        return false;

    }

}
