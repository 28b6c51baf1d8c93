/*
 * Card profile of type 0x12. Its entry list holds a file with id 0x3F00 and a second entry
 * identified by an eight-byte name rather than an id. matches always returns false, so no response
 * selects this profile.
 */
package com.cyletra.eid.sdk.card;

import java.util.ArrayList;

final class DefaultProfile extends FileTable {
    public DefaultProfile() {
        type = 0x12;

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

    @Override
    public final boolean matches(byte[] response) {
        return false;
    }
}
