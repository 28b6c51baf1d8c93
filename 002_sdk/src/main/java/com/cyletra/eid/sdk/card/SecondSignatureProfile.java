/*
 * Card profile of type 0x11 that matches a response containing the pair 0x86 0x86, or else one of
 * an 11-byte and a 21-byte pattern, by way of CardChannel.containsBytes. Its entry list is id
 * 0x3F00 plus the eight-byte name.
 */
package com.cyletra.eid.sdk.card;

import java.util.ArrayList;

final class SecondSignatureProfile extends FileTable {
    public SecondSignatureProfile() {
        type = 0x11;

        prefix = new byte[] {(byte)0x86, (byte)0x86};

        patterns = new ArrayList<byte[]>();
        // Positions not assigned here stay 0, for example indices 3 and 4 of this pattern and 2, 3
        // and 19 onward up to 20 being set in the next.
        byte[] tmp = new byte[11];
        tmp[0] = 0x3B;
        tmp[1] = 0x76;
        tmp[2] = 0x13;
        tmp[5] = 0x47;
        tmp[6] = 0x44;
        tmp[7] = 0x49;
        tmp[8] = 0x43;
        tmp[9] = 0x42;
        tmp[10] = 0x43;
        patterns.add(tmp);
        tmp = new byte[21];
        tmp[0] = 0x3B;
        tmp[1] = (byte)0xEC;
        tmp[4] = (byte)0x80;
        tmp[5] = 0x31;
        tmp[6] = (byte)0xFE;
        tmp[7] = 0x45;
        tmp[8] = 0x54;
        tmp[9] = 0x65;
        tmp[10] = 0x61;
        tmp[11] = 0x32;
        tmp[12] = 0x2E;
        tmp[13] = 0x30;
        tmp[14] = 0x2D;
        tmp[15] = 0x30;
        tmp[16] = 0x44;
        tmp[17] = 0x30;
        tmp[18] = 0x34;
        tmp[19] = 0x30;
        tmp[20] = (byte)0xF7;
        patterns.add(tmp);

        entries = new ArrayList<FileTable.FileEntry>();
        FileTable.FileEntry c = null;
        c = new FileTable.FileEntry();
        c.id = 0x3F00;
        entries.add(c);
        c = new FileTable.FileEntry();
        c.name.add((byte)0xA0);
        c.name.add((byte)0x00);
        c.name.add((byte)0x00);
        c.name.add((byte)0x00);
        c.name.add((byte)0x03);
        c.name.add((byte)0x45);
        c.name.add((byte)0x49);
        c.name.add((byte)0x44);
        entries.add(c);
    }

    /**
     * Same scan limit as the other profiles: in a 5-byte response only pairs starting at 0 and 1
     * are checked before the pattern list is tried.
     */
    @Override
    public final boolean matches(byte[] response) {
        int i;
        for (i = 0; i < response.length - 3; i++) {
            if (response[i] == prefix[0] && response[i + 1] == prefix[1]) {
                break;
            }
        }
        if (i < response.length -3) {
            return true;
        }
        for (i = 0; i < patterns.size(); i++) {
            if (CardChannel.containsBytes(patterns.get(i), response)) {
                return true;
            }
        }
        return false;
    }
}
