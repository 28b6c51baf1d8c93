/*
 * Detector for type 17, with its own two-byte marker and two full-ATS signatures. It carries the
 * same file entries as the other typed detectors. An ATS that the Type4 or Type16 detector already
 * accepts never reaches it, because the selector stops at the first match.
 */
package com.cyletra.eid.sdk.card;

import java.util.ArrayList;

/**
 * Detector for type 17, which the selector turns into Type17CardCommands. It is tried last of the
 * three.
 */
final class Type17Detector extends CardDetector
{
    public Type17Detector() {
        this.type = 17;
        this.marker = new byte[] { -122, -122 };
        this.signatures = new ArrayList<byte[]>();
        final byte[] st17_1 = { 59, 118, 19, 0, 0, 71, 68, 73, 67, 66, 67 };
        this.signatures.add(st17_1);
        final byte[] st17_2 = { 59, -20, 0, 0, -128, 49, -2, 69, 84, 101, 97, 50, 46, 48, 45, 48, 68, 48, 52, 48, -9 };
        this.signatures.add(st17_2);
        this.files = new ArrayList<FileEntry>();
        final FileEntry mf = new FileEntry();
        mf.fileId = 16128;
        this.files.add(mf);
        final FileEntry adf = new FileEntry();
        adf.pattern.add((byte)(-96));
        adf.pattern.add((byte)0);
        adf.pattern.add((byte)0);
        adf.pattern.add((byte)0);
        adf.pattern.add((byte)3);
        adf.pattern.add((byte)69);
        adf.pattern.add((byte)73);
        adf.pattern.add((byte)68);
        this.files.add(adf);
    }
    
    @Override
    public final boolean matches(final byte[] atr) {
        // the marker bytes anywhere in the ATS, or a known full ATS signature
        int index;
        // Only start positions below length minus 3 are tried: a 5-byte ATS checks positions 0 and
        // 1, and a 3-byte one checks none, so matching then rests on the signature list alone.
        for (index = 0; index < atr.length - 3 && (atr[index] != this.marker[0] || atr[index + 1] != this.marker[1]); ++index) {}
        if (index < atr.length - 3) {
            return true;
        }
        for (int i = 0; i < this.signatures.size(); ++i) {
            if (CardChannel.containsBytes(this.signatures.get(i), atr)) {
                return true;
            }
        }
        return false;
    }
}
