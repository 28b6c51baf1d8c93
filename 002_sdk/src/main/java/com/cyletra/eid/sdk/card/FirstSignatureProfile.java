/*
 * Card profile of type 0x10 that recognises a card from response bytes. matches succeeds if the
 * pair 0x86 0x60 is found, or else if CardChannel.containsBytes reports any of three 17-byte
 * patterns in the response. The entry list is id 0x3F00 plus the eight-byte name.
 */
package com.cyletra.eid.sdk.card;

import java.util.ArrayList;

final class FirstSignatureProfile extends FileTable {
    public FirstSignatureProfile() {
        type = 0x10;

        prefix = new byte[] {(byte)0x86, 0x60};

        patterns = new ArrayList<byte[]>();
        // Unassigned positions keep Java's default 0. The three patterns agree at indices 0 to 10
        // and 16 and differ only at 11 to 14. Indices 9 and 10 hold the same 0x86 0x60 as prefix.
        byte[] tmp = new byte[17];
        tmp[0] = 0x3B;
        tmp[1] = 0x6D;
        tmp[5] = (byte)0x81;
        tmp[6] = 0x4D;
        tmp[7] = 0x22;
        tmp[8] = 0x08;
        tmp[9] = (byte)0x86;
        tmp[10] = 0x60;
        tmp[11] = 0x12;
        tmp[12] = 0x22;
        tmp[13] = 0x26;
        tmp[14] = 0x20;
        tmp[16] = 0x01;
        patterns.add(tmp);
        tmp = new byte[17];
        tmp[0] = 0x3B;
        tmp[1] = 0x6D;
        tmp[5] = (byte)0x81;
        tmp[6] = 0x4D;
        tmp[7] = 0x22;
        tmp[8] = 0x08;
        tmp[9] = (byte)0x86;
        tmp[10] = 0x60;
        tmp[11] = 0x22;
        tmp[12] = 0x22;
        tmp[13] = 0x27;
        tmp[14] = (byte)0x80;
        tmp[16] = 0x01;
        patterns.add(tmp);
        tmp = new byte[17];
        tmp[0] = 0x3B;
        tmp[1] = 0x6D;
        tmp[5] = (byte)0x81;
        tmp[6] = 0x4D;
        tmp[7] = 0x22;
        tmp[8] = 0x08;
        tmp[9] = (byte)0x86;
        tmp[10] = 0x60;
        tmp[11] = 0x23;
        tmp[12] = 0x33;
        tmp[13] = 0x38;
        tmp[16] = 0x01;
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
     * The scan runs while i < response.length - 3, so a pair starting in the last three bytes is
     * not seen; in a 6-byte response only starts 0, 1 and 2 are checked. A response shorter than 4
     * bytes skips the scan and leaves i failing the test, so only the pattern check decides.
     */
    @Override
    public final boolean matches(byte[] response) {
        int i;
        for (i = 0; i < response.length - 3; i++) {
            if (response[i] == prefix[0] && response[i + 1] == prefix[1]) {
                break;
            }
        }
        // i stays below the limit only when the loop broke on a match.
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
