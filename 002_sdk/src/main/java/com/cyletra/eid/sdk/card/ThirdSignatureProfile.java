/*
 * Card profile of type 4 that matches a response containing the pair 0x86 0x88, or else an 11-byte
 * or 15-byte pattern, by way of CardChannel.containsBytes. Its entry list is id 0x3F00 plus the
 * eight-byte name.
 */
package com.cyletra.eid.sdk.card;

import java.util.ArrayList;

final class ThirdSignatureProfile extends FileTable {
    public ThirdSignatureProfile() {
        type = 4;

        prefix = new byte[] {(byte)0x86, (byte)0x88};

        patterns = new ArrayList<byte[]>();
        byte[] tmp = new byte[11];
        tmp[0] = 0x3B;
        tmp[1] = 0x67;
        tmp[4] = (byte)0xD0;
        tmp[6] = 0x30;
        tmp[9] = (byte)0xFF;
        tmp[10] = 0x07;
        patterns.add(tmp);
        // Unassigned bytes stay 0. Indices 5 and 6 of this pattern repeat the prefix 0x86 0x88.
        tmp = new byte[15];
        tmp[0] = 0x3B;
        tmp[1] = 0x6B;
        tmp[4] = (byte)0xFF;
        tmp[5] = (byte)0x86;
        tmp[6] = (byte)0x88;
        tmp[7] = 0x43;
        tmp[8] = 0x43;
        tmp[9] = 0x42;
        tmp[10] = 0x4A;
        tmp[11] = 0x30;
        tmp[12] = 0x31;
        tmp[13] = 0x20;
        tmp[14] = 0x11;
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
     * A prefix pair is found only if it starts before the last three bytes. Shorter responses go
     * straight to the pattern list.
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
