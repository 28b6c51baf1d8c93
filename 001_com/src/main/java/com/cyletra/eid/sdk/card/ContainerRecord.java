package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.data.eiduai.Constants;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Container record read from a response buffer: a 40-byte name, key-exchange and sign algorithms,
 * six two-byte file and key ids and a flags value.
 */
public final class ContainerRecord
{
    public short signPublicKeyId;
    public byte[] name;
    public int flags;
    public Constants.TEID_ASYMMERTIC_ALG keyExAlg;
    public Constants.TEID_ASYMMERTIC_ALG signAlg;
    public short signCertFileId;
    public short keyExCertFileId;
    public short keyExPrivateKeyId;
    public short signPrivateKeyId;
    public short keyExPublicKeyId;
    
    /**
     * name is always 40 bytes, and parse overwrites all of it.
     */
    ContainerRecord() {
        this.name = new byte[Constants.TEID_MAX_CONTAINER_NAME_LEN];
        this.clear();
    }
    
    public final void clear() {
        Arrays.fill(this.name, (byte)0);
        this.keyExAlg = null;
        this.signAlg = null;
        this.keyExCertFileId = 0;
        this.keyExPrivateKeyId = (this.keyExPublicKeyId = 0);
        this.signCertFileId = 0;
        this.signPrivateKeyId = 0;
        this.signPublicKeyId = 0;
        this.flags = 0;
    }
    
    /**
     * Layout relative to start: name at 0 to 39, key-exchange algorithm at 40, sign algorithm at
     * 41, the certificate, private-key and public-key ids of the key-exchange key and then of the
     * sign key in pairs at 42 to 53, bytes 54 and 55 unread, and flags at 56 to 59. resp must hold
     * at least start + 60 elements, or get throws IndexOutOfBoundsException.
     */
    public final void parse(final ArrayList<Byte> resp, final int start) {
        for (int i = 0; i < Constants.TEID_MAX_CONTAINER_NAME_LEN; ++i) {
            this.name[i] = resp.get(start + i);
        }
        int position = start + Constants.TEID_MAX_CONTAINER_NAME_LEN;
        // Algorithm codes are single bits from 1 to 32. Any other value, including several bits
        // together, leaves the algorithm null.
        switch (resp.get(position++)) {
            case 1: {
                this.keyExAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024;
                break;
            }
            case 2: {
                this.keyExAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048;
                break;
            }
            case 4: {
                this.keyExAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_1;
                break;
            }
            case 8: {
                this.keyExAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_2;
                break;
            }
            case 16: {
                this.keyExAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_3;
                break;
            }
            case 32: {
                this.keyExAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280;
                break;
            }
            default: {
                this.keyExAlg = null;
                break;
            }
        }
        switch (resp.get(position++)) {
            case 1: {
                this.signAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024;
                break;
            }
            case 2: {
                this.signAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048;
                break;
            }
            case 4: {
                this.signAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_1;
                break;
            }
            case 8: {
                this.signAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_2;
                break;
            }
            case 16: {
                this.signAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_3;
                break;
            }
            case 32: {
                this.signAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280;
                break;
            }
            default: {
                this.signAlg = null;
                break;
            }
        }
        final byte b = resp.get(position++);
        // Each pair goes to toShort in buffer order, with the earlier byte as the first argument.
        this.keyExCertFileId = ApduBuilder.toShort(b, resp.get(position++));
        final byte b2 = resp.get(position++);
        this.keyExPrivateKeyId = ApduBuilder.toShort(b2, resp.get(position++));
        final byte b3 = resp.get(position++);
        this.keyExPublicKeyId = ApduBuilder.toShort(b3, resp.get(position++));
        final byte b4 = resp.get(position++);
        this.signCertFileId = ApduBuilder.toShort(b4, resp.get(position++));
        final byte b5 = resp.get(position++);
        this.signPrivateKeyId = ApduBuilder.toShort(b5, resp.get(position++));
        final byte b6 = resp.get(position++);
        this.signPublicKeyId = ApduBuilder.toShort(b6, resp.get(position++));
        // This skips one byte, and the flags then start at position + 1, so two bytes after
        // signPublicKeyId are never read. With start 2, flags come from elements 58 to 61, with
        // element 61 passed first.
        ++position;
        // four bytes stored least significant first
        this.flags = ApduBuilder.toInt(resp.get(position + 4), resp.get(position + 3), resp.get(position + 2), resp.get(position + 1));
    }
}
