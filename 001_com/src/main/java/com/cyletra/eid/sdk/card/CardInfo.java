package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.data.eiduai.Constants;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Card description read from a response buffer: a 40-byte aid, signing and encryption algorithms,
 * six two-byte lengths and an expiry value.
 */
public final class CardInfo
{
    public short lenF;
    public byte[] aid;
    public int expiry;
    public Constants.TEID_ASYMMERTIC_ALG signAlgorithm;
    public Constants.TEID_ASYMMERTIC_ALG encAlgorithm;
    public short lenD;
    public short lenA;
    public short lenB;
    public short lenE;
    public short lenC;
    
    /**
     * aid is always 40 bytes, and parse overwrites all of it.
     */
    CardInfo() {
        this.aid = new byte[40];
        this.reset();
    }
    
    public final void reset() {
        Arrays.fill(this.aid, (byte)0);
        this.signAlgorithm = null;
        this.encAlgorithm = null;
        this.lenA = 0;
        this.lenB = (this.lenC = 0);
        this.lenD = 0;
        this.lenE = 0;
        this.lenF = 0;
        this.expiry = 0;
    }
    
    /**
     * Layout relative to start: aid at 0 to 39, signing algorithm at 40, encryption algorithm at
     * 41, lenA to lenF in pairs at 42 to 53, bytes 54 and 55 unread, and expiry at 56 to 59. resp
     * must hold at least start + 60 elements, or get throws IndexOutOfBoundsException.
     */
    public final void parse(final ArrayList<Byte> resp, final int start) {
        for (int i = 0; i < 40; ++i) {
            this.aid[i] = resp.get(start + i);
        }
        int position = start + 40;
        // Algorithm codes are single bits from 1 to 32. Any other value, including several bits
        // together, leaves the algorithm null.
        switch (resp.get(position++)) {
            case 1: {
                this.signAlgorithm = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024;
                break;
            }
            case 2: {
                this.signAlgorithm = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048;
                break;
            }
            case 4: {
                this.signAlgorithm = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_1;
                break;
            }
            case 8: {
                this.signAlgorithm = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_2;
                break;
            }
            case 16: {
                this.signAlgorithm = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_3;
                break;
            }
            case 32: {
                this.signAlgorithm = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280;
                break;
            }
            default: {
                this.signAlgorithm = null;
                break;
            }
        }
        switch (resp.get(position++)) {
            case 1: {
                this.encAlgorithm = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024;
                break;
            }
            case 2: {
                this.encAlgorithm = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048;
                break;
            }
            case 4: {
                this.encAlgorithm = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_1;
                break;
            }
            case 8: {
                this.encAlgorithm = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_2;
                break;
            }
            case 16: {
                this.encAlgorithm = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_3;
                break;
            }
            case 32: {
                this.encAlgorithm = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280;
                break;
            }
            default: {
                this.encAlgorithm = null;
                break;
            }
        }
        final byte b = resp.get(position++);
        // Each pair goes to toShort in buffer order, with the earlier byte as the first argument.
        this.lenA = ApduBuilder.toShort(b, resp.get(position++));
        final byte b2 = resp.get(position++);
        this.lenB = ApduBuilder.toShort(b2, resp.get(position++));
        final byte b3 = resp.get(position++);
        this.lenC = ApduBuilder.toShort(b3, resp.get(position++));
        final byte b4 = resp.get(position++);
        this.lenD = ApduBuilder.toShort(b4, resp.get(position++));
        final byte b5 = resp.get(position++);
        this.lenE = ApduBuilder.toShort(b5, resp.get(position++));
        final byte b6 = resp.get(position++);
        this.lenF = ApduBuilder.toShort(b6, resp.get(position++));
        // This skips one byte, and the expiry then starts at position + 1, so two bytes after lenF
        // are never read. With start 2, expiry comes from elements 58 to 61, with element 61
        // passed first.
        ++position;
        // four bytes stored least significant first
        this.expiry = ApduBuilder.toInt(resp.get(position + 4), resp.get(position + 3), resp.get(position + 2), resp.get(position + 1));
    }
}
