/*
 * Drives an identity smart card through a reader and a command set: it opens and closes the
 * device, loads the card's ability data and picks a file layout, then serves container lookups,
 * RSA and SM2 key operations, PIN checks, hashing, random bytes and symmetric key handles. Most
 * public methods run a chain of check helpers, and each helper writes a status code and returns
 * it, so every step either stops with the code already recorded or goes on. Operations on
 * containers call setPinProtected(false) and then readKeyTable, which needs the fileSystem that
 * selectFileSystem sets during isCardReady or reset. setError keeps the code in this object and in
 * the command set, and status() reads the command set's copy when one exists. Symmetric handles
 * imported on the card are kept in keyHandles so that removeKeyHandle, or close, can release the
 * card slots later.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.cyletra.eid.sdk.apdu.ByteUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Card session over a CardReader and a CardCommandSet. Every operation records its outcome in status
 * and returns it, with 0 meaning success. Symmetric key handles created on the card are tracked in
 * keyHandles until removeKeyHandle or close releases them.
 */
public final class EidCardSession {
    /**
     * Lazily built tables that map an enum constant's ordinal to the small case number used by the
     * switch statements below. A slot left at 0 falls to the default branch. Each table is built
     * on first use by the matching private static method of the same name.
     */
    private static int[] asymAlgOrdinals;
    private static int[] keyTypeOrdinals;
    private static int[] roleOrdinals;
    private static int[] symAlgOrdinals;
    private static int[] symModeOrdinals;
    /**
     * Starts null. While it is null, checkReader reports an error and most reader-based methods
     * stop there.
     */
    protected CardReader reader = null;
    /**
     * Starts null. While it is null, status() falls back to the local status field and
     * checkCommandSet reports an error.
     */
    protected CardCommandSet commandSet = null;
    public ArrayList<CardDetector.FileEntry> entries;
    /**
     * Chosen by selectFileSystem from the card's file system version and cleared by close. It
     * supplies the ids of the count, info, mask and container files and caches containerCount,
     * where -1 means the count has not been read yet.
     */
    private CardFileSystem fileSystem = null;
    private boolean opened = false;
    /**
     * Cached by loadAbilityInfo and cleared by close. getAbilityInfo copies from it and fails
     * while it is null.
     */
    private UaiInfo.ABILITY_INFO abilityInfo = null;
    /**
     * Handles whose symmetric keys live in card slots. importSymmetricKey and exportKey add
     * entries, and removeKeyHandle drops an entry after the card slot is released.
     */
    private ArrayList<KEY_HANDLE_STRUCT> keyHandles = new ArrayList<>();
    /**
     * isCardReady caches its answer here. checked marks that an answer exists and verified holds
     * it. close clears both, so the next isCardReady asks the card again.
     */
    private boolean verified = false;
    private boolean checked = false;
    /**
     * Used only while commandSet is null; otherwise status() reads the command set's copy.
     */
    private long status;

    /**
     * Needs abilityInfo to be set, and its callers run it only after loadAbilityInfo returned 0.
     * Versions 257 and 769 get a new FileLayout, which replaces any earlier layout and its cached
     * count. Any other version returns false and leaves fileSystem as it was.
     */
    private boolean selectFileSystem() {
        switch (this.abilityInfo.shFileSystemVer) {
            case 257:
            case 769:
                this.fileSystem = new FileLayout();
                return true;
            default:
                return false;
        }
    }

    /**
     * On failure the cached copy is dropped and the status that getAbility left in the command set
     * is returned. On success the fresh data is stored only when nothing is cached, so a copy
     * loaded earlier is kept until close clears it.
     */
    private long loadAbilityInfo() {
        UaiInfo.ABILITY_INFO abilityInfo = new UaiInfo.ABILITY_INFO();
        if (checkCommandSet() != 0) {
            return status();
        }
        if (0 != this.commandSet.getAbility(abilityInfo)) {
            this.abilityInfo = null;
            return status();
        }
        if (this.abilityInfo == null) {
            this.abilityInfo = abilityInfo;
        }
        setError(0);
        return status();
    }

    /**
     * Reads the container count once, from the first byte of the count file, and caches it in
     * fileSystem.containerCount. Once the count is cached, later calls only report success. Needs
     * both commandSet and fileSystem.
     */
    private long loadKeyCount() {
        ArrayList<Byte> data = new ArrayList<>();
        if (checkCommandSet() != 0) {
            return status();
        }
        if (checkFileSystem() != 0) {
            return status();
        }
        // -1 marks the count as unread, so the card is asked only the first time.
        if (this.fileSystem.containerCount == -1) {
            long readBinary = this.commandSet.readBinary(this.fileSystem.countFile.ulFileID, 0, 1, data);
            // retry without a length when the card reports 0x86
            if (!(readBinary == 0 || ((byte) (65535 & readBinary)) != (byte) -122)) {
                // The retry reads from offset 0 with length 0 and appends to the same list.
                readBinary = this.commandSet.readBinary(this.fileSystem.countFile.ulFileID, 0, 0, data);
            }
            // When either read fails, this returns the status held by the command set, not
            // readBinary's own return value.
            if (readBinary != 0) {
                return status();
            }
            // A read that succeeds but returns nothing gets its own code, instead of failing on
            // data.get(0).
            if (data.size() <= 0) {
                setError(3759210497L);
                return status();
            }
            // The byte is kept signed. For example 0x05 gives 5 containers, while a byte of 0x80
            // or more would give a negative count.
            this.fileSystem.containerCount = data.get(0).byteValue();
        }
        setError(0);
        return status();
    }

    /**
     * Opens the device only when GetDeviceState returns nonzero. A device already in state 0 is
     * left as it is, and 0 is returned without a further setError, since checkReader has already
     * recorded 0. Any exception is printed and turned into a fixed status code.
     */
    public final long open() {
        if (checkReader() != 0) {
            return status();
        }
        try {
            long deviceState = this.reader.GetDeviceState();
            if (deviceState != 0) {
                deviceState = this.reader.OpenDevice();
            }
            if (deviceState == 0) {
                return 0;
            }
            setError(deviceState);
            return status();
        } catch (Exception e) {
            e.printStackTrace();
            setError(3759210522L);
            return status();
        }
    }

    /**
     * Copies the cached ability data into the caller's object field by field. The three arrays go
     * through arraycopy into the caller's existing arrays, so those arrays must be at least as
     * long as the cached ones. It fails while nothing is cached, which is before isCardReady or
     * reset has loaded the data, or after close.
     */
    public final long getAbilityInfo(UaiInfo.ABILITY_INFO abilityInfo) {
        if (checkReader() != 0) {
            return status();
        }
        if (checkNotNull(abilityInfo) != 0) {
            return status();
        }
        if (this.abilityInfo == null) {
            setError(3759210531L);
        } else {
            setError(0);
        }
        if (status() != 0) {
            return status();
        }
        abilityInfo.asymmetricItems = this.abilityInfo.asymmetricItems;
        abilityInfo.hashItems = this.abilityInfo.hashItems;
        System.arraycopy(this.abilityInfo.idCarrier, 0, abilityInfo.idCarrier, 0, this.abilityInfo.idCarrier.length);
        System.arraycopy(this.abilityInfo.issuerOrg, 0, abilityInfo.issuerOrg, 0, this.abilityInfo.issuerOrg.length);
        System.arraycopy(this.abilityInfo.reserved, 0, abilityInfo.reserved, 0, this.abilityInfo.reserved.length);
        abilityInfo.shChipVer = this.abilityInfo.shChipVer;
        abilityInfo.shCosVer = this.abilityInfo.shCosVer;
        abilityInfo.shDllVer = this.abilityInfo.shDllVer;
        abilityInfo.shFileSystemVer = this.abilityInfo.shFileSystemVer;
        abilityInfo.shJavaVer = this.abilityInfo.shJavaVer;
        abilityInfo.symmetricItems = this.abilityInfo.symmetricItems;
        abilityInfo.shOfflineFlag = this.abilityInfo.shOfflineFlag;
        abilityInfo.shUserAsymAlgType = this.abilityInfo.shUserAsymAlgType;
        return 0;
    }

    /**
     * The first call runs the card setup chain and caches the yes or no answer. Later calls return
     * the cached answer without touching the card, until close clears it.
     */
    public final long isCardReady(BoolResult boolResult) {
        if (checkReader() != 0) {
            return status();
        }
        if (checkNotNull(boolResult) != 0) {
            return status();
        }
        // A cached answer is returned without running any check and without changing status.
        if (this.checked) {
            boolResult.data = this.verified;
            return 0;
        }
        setError(0);
        // Each step runs only when the one before it succeeded, and a failure leaves its code in
        // the command set's status, which is read just below. If selectFileSystem returns false,
        // status stays 0 from loadAbilityInfo, so the card is still reported ready with no file
        // layout, and later table reads stop in checkFileSystem.
        if (this.commandSet.setPinProtected(false) == 0 && loadAbilityInfo() == 0 && this.abilityInfo != null
                && selectFileSystem()) {
            loadKeyCount();
        }
        long result = status();
        if (0 == result) {
            boolResult.data = true;
            this.verified = true;
        } else {
            // Codes whose low 16 bits are 1 or 34 are returned as errors and are not cached, so
            // the next call asks the card again. For example a code ending in 0x0022 gives 34 and
            // takes this branch.
            if (1 == (65535 & result) || 34 == (65535 & result)) {
                return result;
            }
            // any other failure means the card is not ready, which is not an error
            result = 0;
            boolResult.data = false;
            this.verified = false;
        }
        this.checked = true;
        setError(result);
        return status();
    }

    /**
     * Calls the reader without checkReader, so reader must already be set.
     */
    public final long getDeviceState() {
        return this.reader.GetDeviceState();
    }

    /**
     * Clears the readiness cache first, so even a close that fails makes the next isCardReady ask
     * the card again. If handles are still tracked, it reopens the device when needed and releases
     * their card slots before closing the device.
     */
    public final long close() {
        long result = 0;
        this.verified = false;
        this.checked = false;
        if (checkReader() != 0) {
            return status();
        }
        // The assignment runs only when handles exist. With no handles, result stays 0 and the
        // device is not touched before closing.
        if (this.keyHandles.size() != 0 && (result = this.reader.GetDeviceState()) != 0) {
            result = this.reader.OpenDevice();
        }
        if (0 == result) {
            int i = 0;
            // Makes at most five attempts, each on the head of the list. A successful removal
            // shrinks the list, while a failed one leaves the same handle at the head for the next
            // attempt.
            while (i < 5) {
                if (this.keyHandles.size() == 0) {
                    break;
                }
                removeKeyHandle(this.keyHandles.get(0));
                i++;
            }
        }
        // An exception from CloseDevice is printed and ignored, and the cached state below is
        // cleared anyway. A nonzero close code instead returns early and keeps the cached state.
        try {
            result = this.reader.CloseDevice();
            if (0 != result) {
                setError(result);
                return status();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Dropping abilityInfo lets the next loadAbilityInfo store fresh data instead of keeping
        // the old copy.
        this.fileSystem = null;
        this.abilityInfo = null;
        this.opened = false;
        setError(0);
        return status();
    }

    /**
     * Resets the card through the reader and reruns the setup chain used by isCardReady, but
     * leaves checked and verified unchanged. Because loadAbilityInfo keeps an existing cached
     * copy, the ability data loaded before the reset stays in use.
     */
    public final long reset() {
        if (checkReader() != 0) {
            return status();
        }
        setError(this.reader.Reset());
        // Each step runs only when the one before it returned 0. The return value is whatever
        // status the last step that ran left behind.
        if (status() == 0 && this.commandSet.setPinProtected(false) == 0 && loadAbilityInfo() == 0 && selectFileSystem()) {
            loadKeyCount();
        }
        return status();
    }

    /**
     * Returns the reader's code directly, without recording it in status.
     */
    public final long lock() {
        if (checkReader() != 0) {
            return status();
        }
        return this.reader.Lock();
    }

    /**
     * Returns the reader's code directly, without recording it in status.
     */
    public final long unlock() {
        if (checkReader() != 0) {
            return status();
        }
        return this.reader.Unlock();
    }

    /**
     * Writes the code to both places, so status() returns the same value whether or not a command
     * set is present.
     */
    private void setError(long error) {
        this.status = error;
        if (this.commandSet != null) {
            this.commandSet.status = error;
        }
    }

    /**
     * The command classes record card failures in their own status, which setError keeps in step.
     */
    private long status() {
        return this.commandSet != null ? this.commandSet.status : this.status;
    }

    /**
     * Sends a raw command through ApduBuilder for an EID smart card and checks the status word the
     * reader returns. The reader fills response and statusWord. A transport failure keeps the
     * reader's code, and a status word other than success becomes an error code.
     */
    public final long sendApdu(byte[] apdu, ByteResult response, ByteResult statusWord) {
        if (checkNotNull(apdu) != 0) {
            return status();
        }
        // An empty command is rejected before the reader check. With an empty apdu and a null
        // reader, the length error is the one reported.
        if (apdu.length == 0) {
            setError(3759210502L);
            return status();
        }
        if (checkReader() != 0) {
            return status();
        }
        ApduBuilder apduBuilder = new ApduBuilder(apdu.length, ApduBuilder.CardType.EID_SMARTCARD);
        apduBuilder.setCommand(apdu);
        long result = this.reader.SendApdu(apduBuilder.toBytes(), response, statusWord);
        if (0 != result) {
            setError(result);
            return status();
        }
        // The status word bytes are read high byte first, so 90 00 gives 36864.
        int sw = ByteUtils.beBytesToInt(statusWord.arrData);
        // anything other than 0x9000 is reported as an error carrying the status word
        if (sw != 36864) {
            // The status word goes into the low bits of a fixed prefix. For example 0x6A82 becomes
            // 0xE0106A82.
            setError(0xe0100000L | sw);
            return status();
        }
        setError(0);
        return status();
    }

    /**
     * Copies each container slot's name into names, including slots that readKeyTable cleared.
     * names needs TEID_MAX_CONTAINER_COUNT rows, each at least TEID_MAX_CONTAINER_NAME_LEN long. A
     * smaller array ends in the catch below with its own status code.
     */
    public final long readContainers(byte[][] names) {
        KeyTable keyTable = new KeyTable();
        if (checkNotNull(names) != 0) {
            return status();
        }
        if (this.commandSet.setPinProtected(false) != 0) {
            return status();
        }
        if (readKeyTable(keyTable) != 0) {
            return status();
        }
        try {
            for (int i = 0; i < Constants.TEID_MAX_CONTAINER_COUNT; i++) {
                for (int i2 = 0; i2 < Constants.TEID_MAX_CONTAINER_NAME_LEN; i2++) {
                    names[i][i2] = keyTable.containers[i].name[i2];
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            setError(3759210524L);
            return status();
        }
        setError(0);
        return status();
    }

    /**
     * Looks up the container by name in a freshly read key table and copies its exchange
     * algorithm, signing algorithm and flags into containerInfo. The name must be 1 to
     * TEID_MAX_CONTAINER_NAME_LEN bytes long.
     */
    public final long getContainerInfo(byte[] containerName, Constants.TEID_CONTAINER_INFO containerInfo) {
        KeyTable keyTable = new KeyTable();
        if (checkNotNull(containerName) != 0) {
            return status();
        }
        if (checkNotNull(containerInfo) != 0) {
            return status();
        }
        if (checkLength(containerName.length) != 0) {
            return status();
        }
        if (this.commandSet.setPinProtected(false) != 0) {
            return status();
        }
        if (readKeyTable(keyTable) != 0) {
            return status();
        }
        long index = findKeyIndex(containerName, keyTable);
        if (checkIndex(index) != 0) {
            return status();
        }
        containerInfo.ulKeyExAlg = keyTable.containers[(int) index].keyExAlg;
        containerInfo.ulSignAlg = keyTable.containers[(int) index].signAlg;
        containerInfo.ulFlags = keyTable.containers[(int) index].flags;
        setError(0);
        return status();
    }

    /**
     * Runs a public-key operation on the card and appends the result to output. With a null
     * containerName it uses key id 0 and the RSA1024 default and skips the keyType checks.
     * Otherwise it takes the public key id and algorithm that keyType selects from the named
     * container. For RSA it may add type 2 padding before the call or strip type 1 padding after
     * it, as decided below.
     */
    public final long asymmetricEncrypt(byte[] containerName, boolean pad, Constants.TEID_KEY_TYPE keyType, ArrayList<Byte> input, ArrayList<Byte> output) {
        KeyTable keyTable = new KeyTable();
        short keyId = -1;
        Constants.TEID_ASYMMERTIC_ALG alg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024;
        ArrayList<Byte> inputCopy = new ArrayList<>();
        ArrayList<Byte> encrypted = new ArrayList<>();
        ArrayList<Byte> padded = new ArrayList<>();
        ArrayList<Byte> unpadded = new ArrayList<>();
        if (checkCommandSet() != 0)
            return status();
        if (checkNotNull(input) != 0)
            return status();
        if (checkNotNull(output) != 0)
            return status();
        if (this.commandSet.setPinProtected(false) != 0)
            return status();
        if (readKeyTable(keyTable) != 0L)
            return status();
        // A null container name selects key id 0 with the RSA1024 default. The key table has still
        // been read above.
        if (containerName == null) {
            keyId = 0;
        } else {
            if (checkLength(containerName.length) != 0)
                return status();
            long index = findKeyIndex(containerName, keyTable);
            if (checkIndex(index) != 0)
                return status();
            if (checkKeyType(keyType) != 0)
                return status();
            if (keyType == Constants.TEID_KEY_TYPE.TEID_KEYEX) {
                keyId = keyTable.containers[(int) index].keyExPublicKeyId;
                alg = keyTable.containers[(int) index].keyExAlg;
            } else if (keyType == Constants.TEID_KEY_TYPE.TEID_SIGN) {
                keyId = keyTable.containers[(int) index].signPublicKeyId;
                alg = keyTable.containers[(int) index].signAlg;
            }
            if (checkAlgAndType(alg, keyType) != 0)
                return status();
        }
        // alg can be null here only when the container record holds a null algorithm.
        if (alg == null) {
            setError(3759210513L);
            return status();
        }
        inputCopy.addAll(input);
        // The length is in bytes. For example RSA1024 gives 128, RSA2048 gives 256 and SM2_1 gives
        // 64.
        int keyLength = getAsymKeyLength(alg);
        byte[] data;
        long result;
        // Padding applies only to RSA, only when pad is set, and only when the input is shorter
        // than the modulus. For example a 100-byte input with RSA1024 becomes a 128-byte block: 00
        // 02, then 25 random nonzero bytes, then 00, then the 100 data bytes. An input over 117
        // bytes fails in addPadding.
        if ((alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024 || alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280 || alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048) && pad && input.size() < keyLength) {
            result = addPadding(ByteUtils.toByteArray(input), keyLength, Constants.TEID_PADDING_TYPE.TEID_PADDING_TYPE_2, padded);
            if (result != 0L) {
                setError(result);
                return status();
            }
            data = ByteUtils.toByteArray(padded);
        } else {
            data = ByteUtils.toByteArray(input);
        }
        // A card failure returns the command set's status, without a separate setError.
        result = this.commandSet.asymmetricEncrypt(alg, keyId, ByteUtils.toByteList(data), encrypted);
        if (result != 0L)
            return status();
        // Stripping applies only to RSA, only when pad is clear, and only when the input is
        // exactly the modulus length. The card's result must then begin 00 01, or removePadding
        // fails with its own code.
        if ((alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024 || alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280 || alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048) && !pad && input.size() == keyLength) {
            result = removePadding(ByteUtils.toByteArray(encrypted), Constants.TEID_PADDING_TYPE.TEID_PADDING_TYPE_1, unpadded);
            if (result != 0L) {
                setError(result);
                return status();
            }
            data = ByteUtils.toByteArray(unpadded);
        } else {
            data = ByteUtils.toByteArray(encrypted);
        }
        // Bytes are appended after anything output already holds.
        for (int i = 0; i < data.length; i++) {
            output.add(Byte.valueOf(data[i]));
        }
        setError(0L);
        return status();
    }

    // PKCS#1 v1.5 style block: 00 | type | PS | 00 | data, where PS is FF bytes for type 1 and random nonzero bytes for type 2
    private long addPadding(byte[] data, int blockLength, Constants.TEID_PADDING_TYPE paddingType, ArrayList<Byte> output) {
        // The limit of blockLength minus 11 leaves room for the three fixed bytes and at least
        // eight filler bytes. For example a 128-byte block accepts at most 117 data bytes. Padding
        // types other than 1 and 2 are rejected first.
        byte[] block = new byte[blockLength];
        if (paddingType != Constants.TEID_PADDING_TYPE.TEID_PADDING_TYPE_1 && paddingType != Constants.TEID_PADDING_TYPE.TEID_PADDING_TYPE_2) {
            setError(3759210547L);
            return status();
        }
        if (data == null) {
            setError(3759210548L);
            return status();
        }
        int length = data.length;
        if (length > blockLength - 11) {
            setError(3759210548L);
            return status();
        }
        Arrays.fill(block, (byte)0);
        // The three fixed bytes are the leading 00, the type byte and the 00 separator. For
        // example 20 data bytes in a 256-byte block leave 233 filler bytes.
        int fillLength = blockLength - length - 3;
        ArrayList<Byte> filler = new ArrayList<>();
        if (paddingType == Constants.TEID_PADDING_TYPE.TEID_PADDING_TYPE_1) {
            for (int i = 0; i < fillLength; i++)
                filler.add(Byte.valueOf((byte)-1));
        } else {
            SecureRandom secureRandom = new SecureRandom();
            byte[] one = new byte[1];
            for (int i = 0; i < fillLength; i++) {
                // A zero byte is drawn again because it would be read as the separator when the
                // block is unpadded.
                do {
                    secureRandom.nextBytes(one);
                } while (one[0] == 0);
                filler.add(Byte.valueOf(one[0]));
            }
        }
        // The block is appended to output, and callers pass a fresh empty list.
        output.add(Byte.valueOf((byte)0));
        if (paddingType == Constants.TEID_PADDING_TYPE.TEID_PADDING_TYPE_1) {
            output.add(Byte.valueOf((byte)1));
        } else {
            output.add(Byte.valueOf((byte)2));
        }
        output.addAll(filler);
        output.add(Byte.valueOf((byte)0));
        output.addAll(ByteUtils.toByteList(data));
        return 0L;
    }

    /**
     * Checks the leading 00 and the type byte, scans from index 2 for the first zero separator,
     * and appends every byte after it to output. data must hold at least two bytes. The length of
     * the filler is not checked.
     */
    private long removePadding(byte[] data, Constants.TEID_PADDING_TYPE paddingType, ArrayList<Byte> output) {
        if (paddingType != Constants.TEID_PADDING_TYPE.TEID_PADDING_TYPE_1 && paddingType != Constants.TEID_PADDING_TYPE.TEID_PADDING_TYPE_2) {
            setError(3759210547L);
            return status();
        }
        if (data == null) {
            setError(3759210548L);
            return status();
        }
        if (data[0] != 0) {
            setError(3759210549L);
            return status();
        }
        if (paddingType == Constants.TEID_PADDING_TYPE.TEID_PADDING_TYPE_1 && data[1] != 1) {
            setError(3759210549L);
            return status();
        }
        if (paddingType == Constants.TEID_PADDING_TYPE.TEID_PADDING_TYPE_2 && data[1] != 2) {
            setError(3759210549L);
            return status();
        }
        int i;
        // The loop has an empty body and only moves i to the first zero at index 2 or later.
        for (i = 2; i < data.length && data[i] != 0; i++);
        if (i == data.length) {
            // When no separator is found, the fixed code 53 is recorded.
            setError(53L);
            return status();
        }
        // The pre-increment skips the separator. For example 00 01 FF FF 00 AB CD yields AB CD.
        while (++i < data.length)
            output.add(Byte.valueOf(data[i]));
        return 0L;
    }

    /**
     * Runs a private-key operation on the card with the key id and algorithm that keyType selects
     * from the named container, and appends the result to output. containerName must not be null,
     * because its length is read before any null check. For RSA it may add type 1 padding before
     * the call or strip type 2 padding after it.
     */
    public final long asymmetricDecrypt(byte[] containerName, boolean pad, Constants.TEID_KEY_TYPE keyType, ArrayList<Byte> input, ArrayList<Byte> output) {
        Constants.TEID_ASYMMERTIC_ALG alg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024;
        short keyId = 0;
        KeyTable keyTable = new KeyTable();
        ArrayList<Byte> padded = new ArrayList<>();
        ArrayList<Byte> unpadded = new ArrayList<>();
        if (checkCommandSet() != 0)
            return status();
        if (checkNotNull(input) != 0)
            return status();
        if (checkNotNull(output) != 0)
            return status();
        if (checkLength(containerName.length) != 0)
            return status();
        if (checkKeyType(keyType) != 0)
            return status();
        if (this.commandSet.setPinProtected(false) != 0)
            return status();
        if (readKeyTable(keyTable) != 0)
            return status();
        int index = findKeyIndex(containerName, keyTable);
        if (checkIndex(index) != 0)
            return status();
        // checkKeyType has already limited keyType to these two cases, so keyId and alg always
        // come from the record.
        if (keyType == Constants.TEID_KEY_TYPE.TEID_KEYEX) {
            keyId = keyTable.containers[index].keyExPrivateKeyId;
            alg = keyTable.containers[index].keyExAlg;
        } else if (keyType == Constants.TEID_KEY_TYPE.TEID_SIGN) {
            keyId = keyTable.containers[index].signPrivateKeyId;
            alg = keyTable.containers[index].signAlg;
        }
        if (alg == null) {
            setError(3759210513L);
            return status();
        }
        if (checkAlgAndType(alg, keyType) != 0)
            return status();
        int keyLength = getAsymKeyLength(alg);
        byte[] data;
        long result;
        // For example a 20-byte digest with RSA2048 and pad set becomes a 256-byte block: 00 01,
        // then 233 FF bytes, then 00, then the 20 bytes.
        if ((alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024 || alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280 || alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048) && pad && input.size() < keyLength) {
            result = addPadding(ByteUtils.toByteArray(input), keyLength, Constants.TEID_PADDING_TYPE.TEID_PADDING_TYPE_1, padded);
            if (result != 0L) {
                setError(result);
                return status();
            }
            data = ByteUtils.toByteArray(padded);
        } else {
            data = ByteUtils.toByteArray(input);
        }
        ArrayList<Byte> decrypted = new ArrayList<>();
        if (this.commandSet.asymmetricDecrypt(alg, keyId, ByteUtils.toByteList(data), decrypted) != 0L)
            return status();
        // With pad clear and a full-length input, the card's result must begin 00 02, and the
        // bytes after the first separator are returned.
        if ((alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024 || alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280 || alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048) && !pad && input.size() == keyLength) {
            result = removePadding(ByteUtils.toByteArray(decrypted), Constants.TEID_PADDING_TYPE.TEID_PADDING_TYPE_2, unpadded);
            if (result != 0L) {
                setError(result);
                return status();
            }
            data = ByteUtils.toByteArray(unpadded);
        } else {
            data = ByteUtils.toByteArray(decrypted);
        }
        for (int i = 0; i < data.length; i++) {
            output.add(Byte.valueOf(data[i]));
        }
        setError(0L);
        return status();
    }

    /**
     * Passes pinMinMaxLen to the command set, which fills in the minimum and maximum PIN lengths.
     * A card failure returns the command set's status.
     */
    public final long getPinMinMax(UaiInfo.PinMinMaxLen pinMinMaxLen) {
        if (checkCommandSet() != 0) {
            return status();
        }
        if (checkNotNull(Long.valueOf(pinMinMaxLen.ulMin)) != 0) {
            return status();
        }
        if (checkNotNull(Long.valueOf(pinMinMaxLen.ulMax)) != 0) {
            return status();
        }
        long result = this.commandSet.getPinMinMaxLen(pinMinMaxLen);
        if (result != 0L) {
            return status();
        }
        setError(0);
        return status();
    }

    /**
     * Turns secure mode off, clears pinResult, checks the PIN and the role, and asks the card to
     * verify the PIN. On failure it reports either the lock flag or the retry count from the card,
     * never both. pinResult is written before the PIN check, so it must not be null.
     */
    public final long verifyPin(Constants.TEID_ROLE role, String pin, UaiInfo.PinResult pinResult) {
        UaiInfo.PinResult cardResult = new UaiInfo.PinResult();
        ArrayList<Byte> random = new ArrayList<>();
        if (checkCommandSet() != 0) {
            return status();
        }
        if (this.commandSet.setSecureMode(false) != 0) {
            return status();
        }
        pinResult.iRetryNum = 0;
        pinResult.bIsLock = false;
        if (checkNotEmpty(pin) != 0) {
            return status();
        }
        // roleOrdinals maps USER to 1 and ADMIN to 2, and only case 1 passes, so every role but
        // USER is refused.
        if (checkRole(role) != 0) {
            return status();
        }
        long result = this.commandSet.verifyPin(pin, cardResult);
        if (result != 0) {
            // A locked PIN reports only the lock flag and leaves iRetryNum at 0. Otherwise only
            // the retry count is copied.
            if (cardResult.bIsLock) {
                pinResult.bIsLock = cardResult.bIsLock;
            } else {
                pinResult.iRetryNum = cardResult.iRetryNum;
            }
            setError(result);
            return status();
        }
        // Fetches 16 card random bytes into a local list. Their status is then overwritten by
        // setError(0), so a failure there does not change the result.
        getRandom(random, 16);
        setError(0);
        return status();
    }

    /**
     * Asks the command set to initialize again. A failure returns the command set's status.
     */
    public final long reconnect() {
        if (checkCommandSet() != 0) {
            return status();
        }
        if (this.commandSet.initialize() != 0) {
            return status();
        }
        setError(0);
        return status();
    }

    /**
     * Checks both PINs, pinResult and the role (only USER passes), turns secure mode off and asks
     * the card to change the PIN. Either way it then fetches 16 random bytes into a local list. On
     * success it returns the card's result of 0 directly.
     */
    public final long changePin(Constants.TEID_ROLE role, String oldPin, String newPin, UaiInfo.PinResult pinResult) {
        ArrayList<Byte> random = new ArrayList<>();
        if (checkCommandSet() != 0) {
            return status();
        }
        if (checkNotEmpty(oldPin) != 0) {
            return status();
        }
        if (checkNotEmpty(newPin) != 0) {
            return status();
        }
        if (checkNotNull(pinResult) != 0) {
            return status();
        }
        if (checkRole(role) != 0) {
            return status();
        }
        if (this.commandSet.setSecureMode(false) != 0) {
            return status();
        }
        pinResult.iRetryNum = 0;
        pinResult.bIsLock = false;
        long result = this.commandSet.changePin(oldPin, newPin, pinResult);
        if (result != 0) {
            // Saves the change failure code before getRandom, which would otherwise overwrite it,
            // and restores it afterward.
            long error = status();
            getRandom(random, 16);
            setError(error);
            return status();
        }
        getRandom(random, 16);
        setError(0);
        return result;
    }

    /**
     * Rounds length up to whole 8-byte requests, collects them in a temporary list, and appends
     * the first length bytes to output. For example a length of 20 makes 3 requests, gathers 24
     * bytes and appends 20. A length of 0 makes no requests and succeeds.
     */
    public final long getRandom(ArrayList<Byte> output, int length) {
        if (checkCommandSet() != 0) {
            return status();
        }
        if (output == null) {
            setError(3759210501L);
            return status();
        }
        // the card returns random bytes in chunks of 8
        int chunks = length / 8;
        if (length % 8 != 0) {
            chunks++;
        }
        ArrayList<Byte> random = new ArrayList<>();
        // Each getChallenge call must append 8 bytes, or the copy loop below runs past the end of
        // random.
        for (int i = 0; i < chunks; i++) {
            if (this.commandSet.getChallenge(8, random) != 0) {
                return status();
            }
        }
        for (int i = 0; i < length; i++) {
            output.add(random.get(i));
        }
        setError(0);
        return status();
    }

    /**
     * Hashes data on the card with the given algorithm and mode and puts the result in byteResult.
     * data is passed on unchecked, and a card error is recorded and returned.
     */
    public final long hash(Constants.TEID_HASH_ALG hashAlg, ArrayList<Byte> data, ByteResult byteResult, int mode) {
        if (checkCommandSet() != 0) {
            return status();
        }
        if (checkNotNull(byteResult) != 0) {
            return status();
        }
        if (this.commandSet.setPinProtected(false) != 0) {
            return status();
        }
        long result = this.commandSet.hashData(hashAlg, mode, data, byteResult);
        if (result != 0) {
            setError(result);
            return status();
        }
        setError(0);
        return status();
    }

    /**
     * Returns the key length in bytes: 128 for RSA1024, 160 for RSA1280, 256 for RSA2048, 64 for
     * SM2_1 and SM2_2, and 0 for any other algorithm, SM2_3 included. alg must not be null.
     */
    private static int getAsymKeyLength(Constants.TEID_ASYMMERTIC_ALG alg) {
        int i;
        switch (asymAlgOrdinals()[alg.ordinal()]) {
            case 1:
                i = 128;
                break;
            case 2:
                i = 160;
                break;
            case 3:
                i = 256;
                break;
            case 4:
            case 5:
                i = 64;
                break;
            default:
                i = 0;
                break;
        }
        return i;
    }

    /**
     * Like the other check helpers, a pass records 0, so a passing check also clears any earlier
     * error.
     */
    private long checkReader() {
        if (this.reader == null) {
            setError(3759210499L);
            return status();
        }
        setError(0);
        return status();
    }

    private long checkCommandSet() {
        if (this.commandSet == null) {
            setError(3759210499L);
            return status();
        }
        setError(0);
        return status();
    }

    /**
     * Rejects null and "" with the same code used for null arguments.
     */
    private long checkNotEmpty(String str) {
        if (str == null || str.length() == 0) {
            setError(3759210501L);
            return status();
        }
        setError(0);
        return status();
    }

    /**
     * Boxed primitives passed here are never null, so only reference arguments can fail this
     * check.
     */
    private long checkNotNull(Object obj) {
        if (obj == null) {
            setError(3759210501L);
            return status();
        }
        setError(0);
        return status();
    }

    private long checkFileSystem() {
        if (this.fileSystem == null) {
            setError(3759210533L);
            return status();
        }
        setError(0);
        return status();
    }

    /**
     * Accepts lengths from 1 to TEID_MAX_CONTAINER_NAME_LEN. Zero and longer names get the same
     * code.
     */
    private long checkLength(int length) {
        if (length == 0 || length > Constants.TEID_MAX_CONTAINER_NAME_LEN) {
            setError(3759210502L);
            return status();
        }
        setError(0);
        return status();
    }

    /**
     * Only KEYEX and SIGN map to cases 1 and 2. null and any other constant get the same code.
     */
    private long checkKeyType(Constants.TEID_KEY_TYPE keyType) {
        if (keyType == null) {
            setError(3759210513L);
            return status();
        }
        switch (keyTypeOrdinals()[keyType.ordinal()]) {
            case 1:
            case 2:
                setError(0);
                return status();
            default:
                setError(3759210513L);
                return status();
        }
    }

    /**
     * Only -1, the result findKeyIndex gives when nothing is found, is rejected. This code
     * replaces whatever findKeyIndex recorded.
     */
    private long checkIndex(long index) {
        if (index == -1) {
            setError(3759210515L);
            return status();
        }
        setError(0);
        return status();
    }

    /**
     * Only USER maps to case 1, so ADMIN and null are both refused with one code.
     */
    private long checkRole(Constants.TEID_ROLE role) {
        if (role == null) {
            setError(3759210508L);
            return status();
        }
        switch (roleOrdinals()[role.ordinal()]) {
            case 1:
                setError(0);
                return status();
            default:
                setError(3759210508L);
                return status();
        }
    }

    /**
     * SM2_1 is allowed only for SIGN and SM2_2 only for KEYEX. RSA and every other algorithm pass
     * with either key type.
     */
    private long checkAlgAndType(Constants.TEID_ASYMMERTIC_ALG alg, Constants.TEID_KEY_TYPE keyType) {
        if ((alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_1 && keyType != Constants.TEID_KEY_TYPE.TEID_SIGN) || (alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_2 && keyType != Constants.TEID_KEY_TYPE.TEID_KEYEX)) {
            setError(3759210534L);
            return status();
        }
        setError(0);
        return status();
    }

    /**
     * Fills keyTable from three files: the first 24 bytes of the info file, the 2-byte slot mask
     * and containerCount records from the container file. A slot whose mask bit is set is parsed
     * from its record, and any other slot is cleared. Needs fileSystem, and containerCount must
     * already be loaded by loadKeyCount.
     */
    private long readKeyTable(KeyTable keyTable) {
        int used = 0;
        ArrayList<Byte> arrayList = new ArrayList<>();
        ArrayList<Byte> maskData = new ArrayList<>();
        ArrayList<Byte> containerData = new ArrayList<>();
        if (checkCommandSet() != 0) {
            return status();
        }
        if (checkFileSystem() != 0) {
            return status();
        }
        long readBinary = this.commandSet.readBinary(this.fileSystem.infoFile.ulFileID, 0, 24, arrayList);
        // Same retry as in loadKeyCount. A failure whose low byte is 0x86 is read again with
        // length 0.
        if (!(readBinary == 0 || ((byte) (65535 & readBinary)) != (byte) -122)) {
            readBinary = this.commandSet.readBinary(this.fileSystem.infoFile.ulFileID, 0, 0, arrayList);
        }
        if (readBinary != 0) {
            return status();
        }
        // Each of the first 24 bytes is fetched by index, so the info file must return at least 24
        // bytes or get throws.
        byte byteValue = arrayList.get(0).byteValue();
        byte byteValue2 = arrayList.get(1).byteValue();
        byte byteValue3 = arrayList.get(2).byteValue();
        byte byteValue4 = arrayList.get(3).byteValue();
        byte byteValue5 = arrayList.get(4).byteValue();
        byte byteValue6 = arrayList.get(5).byteValue();
        byte byteValue7 = arrayList.get(6).byteValue();
        byte byteValue8 = arrayList.get(7).byteValue();
        byte byteValue9 = arrayList.get(8).byteValue();
        byte byteValue10 = arrayList.get(9).byteValue();
        byte byteValue11 = arrayList.get(10).byteValue();
        byte byteValue12 = arrayList.get(11).byteValue();
        byte byteValue13 = arrayList.get(12).byteValue();
        byte byteValue14 = arrayList.get(13).byteValue();
        byte byteValue15 = arrayList.get(14).byteValue();
        byte byteValue16 = arrayList.get(15).byteValue();
        byte byteValue17 = arrayList.get(16).byteValue();
        byte byteValue18 = arrayList.get(17).byteValue();
        byte byteValue19 = arrayList.get(18).byteValue();
        byte byteValue20 = arrayList.get(19).byteValue();
        byte byteValue21 = arrayList.get(20).byteValue();
        byte byteValue22 = arrayList.get(21).byteValue();
        byte byteValue23 = arrayList.get(22).byteValue();
        byte byteValue24 = arrayList.get(23).byteValue();
        readBinary = this.commandSet.readBinary(this.fileSystem.maskFile.ulFileID, 0, 2, maskData);
        if (!(readBinary == 0 || ((byte) (65535 & readBinary)) != (byte) -122)) {
            readBinary = this.commandSet.readBinary(this.fileSystem.maskFile.ulFileID, 0, 0, maskData);
        }
        if (readBinary != 0) {
            return status();
        }
        // The two mask bytes are joined by ApduBuilder.combine into the value tested below.
        keyTable.mask.value = ApduBuilder.combine(maskData.get(0), maskData.get(1));
        // every container record is 60 bytes long
        readBinary = this.commandSet.readBinary(this.fileSystem.containerFile.ulFileID, 0, Constants.TEID_CONTAINER_MAP_RECORD_LEN * this.fileSystem.containerCount, containerData);
        if (!(readBinary == 0 || ((byte) (65535 & readBinary)) != (byte) -122)) {
            readBinary = this.commandSet.readBinary(this.fileSystem.containerFile.ulFileID, 0, 0, containerData);
        }
        if (readBinary != 0) {
            return status();
        }
        for (int i = 0; i < this.fileSystem.containerCount; i++) {
            // Only the first little-endian byte of the mask and of 2 to the power i is tested, so
            // only slots 0 to 7 can be marked used. For example a mask of 0x0005 and i = 2 give
            // 0x05 & 0x04, which is nonzero, so slot 2 is parsed. For i of 8 or more the tested
            // byte is 0, and the slot is cleared.
            byte[] maskBytes = ByteUtils.intToLeBytes(keyTable.mask.value);
            byte[] bitBytes = ByteUtils.intToLeBytes((int) Math.pow(2.0d, i));
            if ((byte) (maskBytes[0] & bitBytes[0]) != 0) {
                // Record i starts at byte i times TEID_CONTAINER_MAP_RECORD_LEN of the data read
                // above.
                keyTable.containers[i].parse(containerData, i * Constants.TEID_CONTAINER_MAP_RECORD_LEN);
                used++;
            } else {
                keyTable.containers[i].clear();
            }
        }
        // usedCount is the number of mask bits found set. findKeyIndex searches all eight slots,
        // since a cleared slot may lie before a used one.
        keyTable.usedCount = used;
        setError(0);
        return status();
    }

    /**
     * Returns the first slot whose name matches, or -1. A name of full length is compared on all
     * TEID_MAX_CONTAINER_NAME_LEN bytes. A shorter name matches only a slot whose stored name
     * array has exactly its length. A null or out-of-range name returns -1 after recording a
     * status, which the caller's checkIndex then replaces.
     */
    private int findKeyIndex(byte[] containerName, KeyTable keyTable) {
        int index = -1;
        if (checkNotNull(containerName) != 0) {
            return -1;
        }
        if (checkLength(containerName.length) != 0) {
            return -1;
        }
        for (int i = 0; i < keyTable.containers.length; i++) {
            if ((containerName.length == Constants.TEID_MAX_CONTAINER_NAME_LEN && ByteUtils.prefixEquals(containerName, keyTable.containers[i].name, Constants.TEID_MAX_CONTAINER_NAME_LEN)) || (containerName.length == keyTable.containers[i].name.length && ByteUtils.prefixEquals(containerName, keyTable.containers[i].name, containerName.length))) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Reads the certificate file that keyType selects for the named container. It first reads an
     * 8-byte header, works out the DER total length from it, then reads that many bytes into
     * output. output is not cleared before the first full read.
     */
    public final long readKeyData(byte[] containerName, Constants.TEID_KEY_TYPE keyType, ArrayList<Byte> output) {
        KeyTable keyTable = new KeyTable();
        short fileId = (short) -1;
        ArrayList<Byte> header = new ArrayList<>();
        if (checkCommandSet() != 0) {
            return status();
        }
        if (checkNotNull(containerName) != 0) {
            return status();
        }
        if (checkLength(containerName.length) != 0) {
            return status();
        }
        if (checkKeyType(keyType) != 0) {
            return status();
        }
        if (this.commandSet.setPinProtected(false) != 0) {
            return status();
        }
        if (readKeyTable(keyTable) != 0) {
            return status();
        }
        int index = findKeyIndex(containerName, keyTable);
        if (checkIndex(index) != 0) {
            return status();
        }
        if (keyType == Constants.TEID_KEY_TYPE.TEID_KEYEX) {
            fileId = keyTable.containers[index].keyExCertFileId;
        } else if (keyType == Constants.TEID_KEY_TYPE.TEID_SIGN) {
            fileId = keyTable.containers[index].signCertFileId;
        }
        // A file id of 0 in the record means no file of this type, and it gets its own code.
        if (fileId == (short) 0) {
            setError(3759210509L);
            return status();
        }
        long readBinary = this.commandSet.readBinary(fileId, 0, 8, header);
        if (!(readBinary == 0 || ((byte) (65535 & readBinary)) != (byte) -122)) {
            // The retry repeats the same 8-byte read into the same header list.
            readBinary = this.commandSet.readBinary(fileId, 0, 8, header);
        }
        if (readBinary != 0) {
            return status();
        }
        // total length from the DER header: tag, length byte and long-form length bytes plus the content
        int length;
        if ((header.get(1).byteValue() & 128) != 0) {
            int lengthBytes = header.get(1).byteValue() & 127;
            if (lengthBytes < 0) {
                lengthBytes += 256;
            }
            if (lengthBytes <= 8) {
                // For example a header 30 82 04 1A gives 2 length bytes, and length = 2 + 2 +
                // (0x04 << 8) + 0x1A = 1054. A short-form length, with bit 7 clear, or more than 8
                // length bytes gives 0, which checkNonZero then rejects.
                length = lengthBytes + 2;
                for (int i = 0; i < lengthBytes; i++) {
                    length += (header.get(i + 2).byteValue() < (byte) 0 ? header.get(i + 2).byteValue() + 256 : (int) header.get(i + 2).byteValue()) << (8 * ((lengthBytes - i) - 1));
                }
            } else {
                length = 0;
            }
        } else {
            length = 0;
        }
        if (checkNonZero(length) != 0) {
            return status();
        }
        readBinary = this.commandSet.readBinary(fileId, 0, length, output);
        if (!(readBinary == 0 || ((byte) (65535 & readBinary)) != (byte) -122)) {
            // Before the retry, output is cleared, including anything the caller put in it, so
            // only the second read's bytes remain.
            output.clear();
            readBinary = this.commandSet.readBinary(fileId, 0, length, output);
        }
        if (readBinary != 0) {
            return status();
        }
        setError(0);
        return status();
    }

    /**
     * Writes a public key into the container's public-key file: the key length in bits (2 bytes,
     * high byte first), then for RSA the modulus and the last 4 bytes of the exponent, for SM2
     * the 64-byte point. The file is updated in chunks of at most 240 bytes.
     */
    public final long writeKeyData(byte[] containerName, Constants.TEID_KEY_TYPE keyType, Constants.TEID_PUBLIC_KEY key) {
        KeyTable keyTable = new KeyTable();
        short fileId = (short) -1;
        Constants.TEID_ASYMMERTIC_ALG alg = null;
        if (checkCommandSet() != 0) {
            return status();
        }
        if (checkNotNull(containerName) != 0) {
            return status();
        }
        if (checkLength(containerName.length) != 0) {
            return status();
        }
        if (checkKeyType(keyType) != 0) {
            return status();
        }
        if (this.commandSet.setPinProtected(false) != 0) {
            return status();
        }
        if (readKeyTable(keyTable) != 0) {
            return status();
        }
        int index = findKeyIndex(containerName, keyTable);
        if (checkIndex(index) != 0) {
            return status();
        }
        if (keyType == Constants.TEID_KEY_TYPE.TEID_KEYEX) {
            fileId = keyTable.containers[index].keyExPublicKeyId;
            alg = keyTable.containers[index].keyExAlg;
        } else if (keyType == Constants.TEID_KEY_TYPE.TEID_SIGN) {
            fileId = keyTable.containers[index].signPublicKeyId;
            alg = keyTable.containers[index].signAlg;
        }
        // A file id of 0 means the container holds no public key of this type.
        if (fileId == (short) 0) {
            setError(3759210509L);
            return status();
        }
        if (alg == null) {
            setError(3759210513L);
            return status();
        }
        ArrayList<Byte> data = new ArrayList<>();
        if (alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024 || alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280 || alg == Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048) {
            int keyLength = getAsymKeyLength(alg);
            // The bit count goes high byte first. For example RSA2048 has 256 bytes, which is 2048
            // bits, giving 0x08 0x00.
            data.add(Byte.valueOf((byte) (keyLength * 8 >> 8)));
            data.add(Byte.valueOf((byte) (keyLength * 8)));
            // uchM must hold at least keyLength bytes.
            for (int i = 0; i < keyLength; i++) {
                data.add(Byte.valueOf(key.uchM[i]));
            }
            // Bytes 4 through 7 of uchE are written, so uchE must hold at least 8 bytes.
            for (int i = 4; i < 8; i++) {
                data.add(Byte.valueOf(key.uchE[i]));
            }
        } else {
            // SM2: 256 bits, then X and Y
            data.add(Byte.valueOf((byte) 1));
            data.add(Byte.valueOf((byte) 0));
            for (int i = 0; i < 64; i++) {
                // key.S must hold at least 64 bytes.
                data.add(Byte.valueOf(key.S[i]));
            }
        }
        // Selects the key file so that the UPDATE BINARY commands below, which carry only an
        // offset, write into it.
        if (this.commandSet.selectFile(fileId) != 0) {
            return status();
        }
        ByteResult response = new ByteResult();
        ByteResult statusWord = new ByteResult();
        // UPDATE BINARY at the running offset
        for (int offset = 0; offset < data.size(); offset += 240) {
            // For example RSA2048 data is 2 + 256 + 4 = 262 bytes, sent as 240 bytes at offset 0
            // and then 22 bytes at offset 240 (P1 0x00, P2 0xF0).
            int length = Math.min(240, data.size() - offset);
            byte[] apdu = new byte[5 + length];
            apdu[1] = (byte) 0xD6;
            apdu[2] = (byte) (offset >> 8);
            apdu[3] = (byte) offset;
            apdu[4] = (byte) length;
            for (int i = 0; i < length; i++) {
                apdu[5 + i] = data.get(offset + i);
            }
            // A failing chunk stops the loop with the status word code from sendApdu. Chunks
            // written before it stay on the card.
            if (sendApdu(apdu, response, statusWord) != 0) {
                return status();
            }
        }
        setError(0);
        return status();
    }

    /**
     * Unlike the other check helpers, a pass returns 0 without calling setError, so the status
     * recorded earlier is kept.
     */
    private long checkNonZero(int value) {
        if (value == 0) {
            setError(3759210502L);
            return status();
        }
        return 0;
    }

    /**
     * Starts a symmetric operation on the card for the handle's slot and algorithm, with output
     * passed to symmetricInit. With flags 0 the handle must already be tracked. With bit 0 set, a
     * copy of the handle is added to keyHandles without a lookup, so an entry already tracked is
     * added again. Other nonzero flags skip both. Success returns 0 without a further setError.
     */
    public final long exportKey(KEY_HANDLE_STRUCT keyHandle, ArrayList<Byte> output, int flags) {
        if (checkCommandSet() != 0) {
            return status();
        }
        if (checkNotNull(keyHandle) != 0) {
            return status();
        }
        if (checkNotNull(output) != 0) {
            return status();
        }
        if (flags == 0) {
            if (findKeyHandle(keyHandle) == null) {
                setError(3759210506L);
                return status();
            }
        } else if ((flags & 1) > 0) {
            // Tracking the copy means that removeKeyHandle or close will later release this slot
            // on the card.
            KEY_HANDLE_STRUCT copy = new KEY_HANDLE_STRUCT();
            copy.ulKeyAlg = keyHandle.ulKeyAlg;
            copy.ulKeyIndex = keyHandle.ulKeyIndex;
            this.keyHandles.add(copy);
        }
        if (keyHandle.ulKeyAlg == null) {
            setError(3759210503L);
            return status();
        }
        long result = this.commandSet.symmetricInit((int) keyHandle.ulKeyIndex, keyHandle.ulKeyAlg, output);
        if (0 != result) {
            setError(result);
            return status();
        }
        return 0;
    }

    /**
     * Loads a symmetric key into a card slot, records the algorithm and the slot index from the
     * card in keyHandle, and tracks that handle. With no container, the key bytes go with key id 0
     * and the RSA1024 default. With a container, the private key id and algorithm that keyType
     * selects from the container go along. An empty keyData is rejected by checkNonZero.
     */
    public final long importSymmetricKey(Constants.TEID_SYMMERTIC_ALG symAlg, byte[] keyData, byte[] containerName, Constants.TEID_KEY_TYPE keyType, Constants.TEID_END_ORDER endOrder, KEY_HANDLE_STRUCT keyHandle) {
        KeyTable keyTable = new KeyTable();
        UaiInfo.IntResult intResult = new UaiInfo.IntResult();
        ArrayList<Byte> keyBytes = new ArrayList<>();
        short keyId = 0;
        Constants.TEID_ASYMMERTIC_ALG asymAlg = null;
        if (checkCommandSet() != 0) {
            return status();
        }
        if (checkNotNull(keyHandle) != 0) {
            return status();
        }
        if (checkNotNull(keyData) != 0) {
            return status();
        }
        if (checkNotNull(symAlg) != 0) {
            return status();
        }
        if (checkNonZero(keyData.length) != 0) {
            return status();
        }
        for (int i = 0; i < keyData.length; i++) {
            keyBytes.add(Byte.valueOf(keyData[i]));
        }
        if (containerName == null) {
            // For SM1, 16 zero bytes are appended after the key. For example a 16-byte key is sent
            // as 32 bytes.
            if (symAlg == Constants.TEID_SYMMERTIC_ALG.TEID_ALG_SM1) {
                for (int i = 0; i < 16; i++) {
                    keyBytes.add(Byte.valueOf((byte) 0));
                }
            }
            long result = this.commandSet.importSymmetricKey(keyBytes, symAlg, 0, endOrder, intResult, Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024);
            if (result != 0) {
                setError(result);
                return status();
            }
        } else {
            if (checkLength(containerName.length) != 0) {
                return status();
            }
            if (this.commandSet.setPinProtected(false) != 0) {
                return status();
            }
            if (readKeyTable(keyTable) != 0) {
                return status();
            }
            int index = findKeyIndex(containerName, keyTable);
            if (checkIndex(index) != 0) {
                return status();
            }
            // keyType is not checked here. null or any other type leaves asymAlg null, which is
            // rejected just below.
            if (keyType == Constants.TEID_KEY_TYPE.TEID_KEYEX) {
                keyId = keyTable.containers[index].keyExPrivateKeyId;
                asymAlg = keyTable.containers[index].keyExAlg;
            } else if (keyType == Constants.TEID_KEY_TYPE.TEID_SIGN) {
                keyId = keyTable.containers[index].signPrivateKeyId;
                asymAlg = keyTable.containers[index].signAlg;
            }
            if (asymAlg == null) {
                setError(3759210503L);
                return status();
            }
            // A private key id of 0 means the container holds no key of this type.
            if (keyId == 0) {
                setError(3759210509L);
                return status();
            }
            if (this.commandSet.importSymmetricKey(keyBytes, symAlg, keyId, endOrder, intResult, asymAlg) != 0) {
                return status();
            }
        }
        // Only after the card has accepted the key is the caller's handle filled in and tracked.
        keyHandle.ulKeyAlg = symAlg;
        keyHandle.ulKeyIndex = intResult.iResult;
        // The caller's own object is stored, not a copy, so later changes to it also change the
        // tracked entry.
        this.keyHandles.add(keyHandle);
        setError(0);
        return status();
    }

    /**
     * Looks up the tracked entry, releases its card slot by its index, and then removes keyHandle
     * from the list. When no entry matches, it returns the code that findKeyHandle recorded. When
     * the card refuses, the handle stays tracked.
     */
    public final long removeKeyHandle(KEY_HANDLE_STRUCT keyHandle) {
        UaiInfo.IntResult intResult = new UaiInfo.IntResult();
        if (checkCommandSet() != 0) {
            return status();
        }
        KEY_HANDLE_STRUCT found = findKeyHandle(keyHandle);
        if (found == null) {
            return status();
        }
        intResult.iResult = (int) found.ulKeyIndex;
        ArrayList<Byte> arrayList = new ArrayList<>();
        // importing with TEID_ALG_0XFF releases the key slot on the card
        if (this.commandSet.importSymmetricKey(arrayList, Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF, 0, Constants.TEID_END_ORDER.TEID_SMALL_ORDER, intResult, Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024) != 0) {
            return status();
        }
        // ArrayList.remove drops the first entry equal to keyHandle. close passes the list's own
        // head, which always matches.
        this.keyHandles.remove(keyHandle);
        setError(0);
        return status();
    }

    /**
     * Returns the tracked instance that is equal to keyHandle or has the same algorithm and index.
     * It records 0 when found and a fixed code when not found. A handle with a null algorithm is
     * refused before the search.
     */
    private KEY_HANDLE_STRUCT findKeyHandle(KEY_HANDLE_STRUCT keyHandle) {
        if (keyHandle.ulKeyAlg == null) {
            setError(3759210506L);
            return null;
        }
        for (int i = 0; i < this.keyHandles.size(); i++) {
            if (keyHandle.equals(this.keyHandles.get(i))) {
                setError(0);
                return this.keyHandles.get(i);
            }
            if (keyHandle.ulKeyAlg == this.keyHandles.get(i).ulKeyAlg && keyHandle.ulKeyIndex == this.keyHandles.get(i).ulKeyIndex) {
                setError(0);
                return this.keyHandles.get(i);
            }
        }
        setError(3759210506L);
        return null;
    }

    /**
     * Encrypts data on the card with a tracked handle and appends the result to output. It checks
     * the inputs, finds the handle, takes the block size from the algorithm, and checks the IV
     * against the mode: ECB needs no IV and CBC needs one of exactly one block. data's length is
     * not checked against the block size.
     */
    public final long symmetricEncrypt(KEY_HANDLE_STRUCT keyHandle, Constants.TEID_SYMMERTIC_MODE mode, byte[] iv, byte[] data, ArrayList<Byte> output) {
        if (checkCommandSet() != 0) {
            return status();
        }
        if (data == null || output == null) {
            setError(3759210501L);
            return status();
        } else if (data.length == 0) {
            setError(3759210501L);
            return status();
        } else if (findKeyHandle(keyHandle) == null) {
            setError(3759210506L);
            return status();
        } else {
            int blockSize;
            // The block sizes in bytes are SM1 16, SMS4 32, DES 8, TDES 8, TDES_192 8, AES 16,
            // SM1_16 16 and SSF33 16. TEID_ALG_0XFF maps to 9, which has no case, so it falls to
            // the error.
            switch (symAlgOrdinals()[keyHandle.ulKeyAlg.ordinal()]) {
                case 1:
                    blockSize = 16;
                    break;
                case 2:
                    blockSize = 32;
                    break;
                case 3:
                    blockSize = 8;
                    break;
                case 4:
                    blockSize = 8;
                    break;
                case 5:
                    blockSize = 8;
                    break;
                case 6:
                    blockSize = 16;
                    break;
                case 7:
                    blockSize = 16;
                    break;
                case 8:
                    blockSize = 16;
                    break;
                default:
                    setError(3759210503L);
                    return status();
            }
            // ECB maps to 1 and CBC to 2. CFB, OFB and anything unmapped are refused with their
            // own code.
            switch (symModeOrdinals()[mode.ordinal()]) {
                case 1:
                    if (iv != null) {
                        setError(3759210505L);
                        return status();
                    }
                    break;
                case 2:
                    if (iv == null) {
                        setError(3759210505L);
                        return status();
                    } else if (iv.length != blockSize) {
                        setError(3759210505L);
                        return status();
                    }
                    break;
                default:
                    setError(3759210507L);
                    return status();
            }
            // The slot index is sent with the top bit set. For example index 3 becomes
            // (int)(-2147483648 + 3), which is 0x80000003.
            long result = this.commandSet.symmetricOp((int) (-2147483648L + keyHandle.ulKeyIndex), mode, ByteUtils.toByteList(iv), keyHandle.ulKeyAlg, ByteUtils.toByteList(data), output);
            if (0 != result) {
                setError(result);
                return status();
            }
            setError(0);
            return status();
        }
    }

    /**
     * Mirrors symmetricEncrypt, with the same checks, block sizes, IV rules and index with the top
     * bit set, but calls symmetricOpReverse.
     */
    public final long symmetricDecrypt(KEY_HANDLE_STRUCT keyHandle, Constants.TEID_SYMMERTIC_MODE mode, byte[] iv, byte[] data, ArrayList<Byte> output) {
        if (checkCommandSet() != 0) {
            return status();
        }
        if (data == null || output == null) {
            setError(3759210501L);
            return status();
        } else if (data.length == 0) {
            setError(3759210501L);
            return status();
        } else if (findKeyHandle(keyHandle) == null) {
            setError(3759210506L);
            return status();
        } else {
            int blockSize;
            switch (symAlgOrdinals()[keyHandle.ulKeyAlg.ordinal()]) {
                case 1:
                    blockSize = 16;
                    break;
                case 2:
                    blockSize = 32;
                    break;
                case 3:
                    blockSize = 8;
                    break;
                case 4:
                    blockSize = 8;
                    break;
                case 5:
                    blockSize = 8;
                    break;
                case 6:
                    blockSize = 16;
                    break;
                case 7:
                    blockSize = 16;
                    break;
                case 8:
                    blockSize = 16;
                    break;
                default:
                    setError(3759210503L);
                    return status();
            }
            switch (symModeOrdinals()[mode.ordinal()]) {
                case 1:
                    if (iv != null) {
                        setError(3759210505L);
                        return status();
                    }
                    break;
                case 2:
                    if (iv == null) {
                        setError(3759210505L);
                        return status();
                    } else if (iv.length != blockSize) {
                        setError(3759210505L);
                        return status();
                    }
                    break;
                default:
                    setError(3759210507L);
                    return status();
            }
            // The same slot index with the top bit set is used here as in symmetricEncrypt.
            long result = this.commandSet.symmetricOpReverse((int) (-2147483648L + keyHandle.ulKeyIndex), mode, ByteUtils.toByteList(iv), keyHandle.ulKeyAlg, ByteUtils.toByteList(data), output);
            if (0 != result) {
                setError(result);
                return status();
            }
            setError(0);
            return status();
        }
    }

    /**
     * Maps RSA1024, RSA1280, RSA2048, SM2_1, SM2_2 and SM2_3 to 1 through 6. Each store sits in
     * its own try, so a constant missing from the enum at run time leaves its slot 0 instead of
     * failing the whole table.
     */
    private static int[] asymAlgOrdinals() {
        if (asymAlgOrdinals != null) {
            return asymAlgOrdinals;
        }
        int[] iArr = new int[Constants.TEID_ASYMMERTIC_ALG.values().length];
        try {
            iArr[Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_1.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_2.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_3.ordinal()] = 6;
        } catch (NoSuchFieldError e6) {
        }
        asymAlgOrdinals = iArr;
        return iArr;
    }

    /**
     * Maps KEYEX to 1 and SIGN to 2. Every other constant stays 0 and is refused by checkKeyType.
     */
    private static int[] keyTypeOrdinals() {
        if (keyTypeOrdinals != null) {
            return keyTypeOrdinals;
        }
        int[] iArr = new int[Constants.TEID_KEY_TYPE.values().length];
        try {
            iArr[Constants.TEID_KEY_TYPE.TEID_KEYEX.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[Constants.TEID_KEY_TYPE.TEID_SIGN.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        keyTypeOrdinals = iArr;
        return iArr;
    }

    /**
     * Maps USER to 1 and ADMIN to 2. checkRole accepts only case 1.
     */
    private static int[] roleOrdinals() {
        if (roleOrdinals != null) {
            return roleOrdinals;
        }
        int[] iArr = new int[Constants.TEID_ROLE.values().length];
        try {
            iArr[Constants.TEID_ROLE.TEID_ROLE_ADMIN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[Constants.TEID_ROLE.TEID_ROLE_USER.ordinal()] = 1;
        } catch (NoSuchFieldError e2) {
        }
        roleOrdinals = iArr;
        return iArr;
    }

    /**
     * Maps SM1 to 1, SMS4 to 2, DES to 3, TDES to 4, TDES_192 to 5, AES to 6, SM1_16 to 7, SSF33
     * to 8 and TEID_ALG_0XFF to 9, which no switch handles.
     */
    private static int[] symAlgOrdinals() {
        if (symAlgOrdinals != null) {
            return symAlgOrdinals;
        }
        int[] iArr = new int[Constants.TEID_SYMMERTIC_ALG.values().length];
        try {
            iArr[Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[Constants.TEID_SYMMERTIC_ALG.TEID_ALG_AES.ordinal()] = 6;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[Constants.TEID_SYMMERTIC_ALG.TEID_ALG_DES.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[Constants.TEID_SYMMERTIC_ALG.TEID_ALG_SM1.ordinal()] = 1;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[Constants.TEID_SYMMERTIC_ALG.TEID_ALG_SM1_16.ordinal()] = 7;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[Constants.TEID_SYMMERTIC_ALG.TEID_ALG_SMS4.ordinal()] = 2;
        } catch (NoSuchFieldError e6) {
        }
        try {
            iArr[Constants.TEID_SYMMERTIC_ALG.TEID_ALG_SSF33.ordinal()] = 8;
        } catch (NoSuchFieldError e7) {
        }
        try {
            iArr[Constants.TEID_SYMMERTIC_ALG.TEID_ALG_TDES.ordinal()] = 4;
        } catch (NoSuchFieldError e8) {
        }
        try {
            iArr[Constants.TEID_SYMMERTIC_ALG.TEID_ALG_TDES_192.ordinal()] = 5;
        } catch (NoSuchFieldError e9) {
        }
        symAlgOrdinals = iArr;
        return iArr;
    }

    /**
     * Maps ECB to 1, CBC to 2, CFB to 3 and OFB to 4. Only 1 and 2 have cases in the symmetric
     * methods.
     */
    private static int[] symModeOrdinals() {
        if (symModeOrdinals != null) {
            return symModeOrdinals;
        }
        int[] iArr = new int[Constants.TEID_SYMMERTIC_MODE.values().length];
        try {
            iArr[Constants.TEID_SYMMERTIC_MODE.TEID_MODE_CBC.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[Constants.TEID_SYMMERTIC_MODE.TEID_MODE_CFB.ordinal()] = 3;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[Constants.TEID_SYMMERTIC_MODE.TEID_MODE_ECB.ordinal()] = 1;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[Constants.TEID_SYMMERTIC_MODE.TEID_MODE_OFB.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        symModeOrdinals = iArr;
        return iArr;
    }
}
