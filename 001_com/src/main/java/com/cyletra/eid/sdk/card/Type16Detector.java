/*
 * Detector for type 16, which the selector turns into UaiCard; it is tried second, after Type4.
 * The constructor sets a two-byte marker, three full-ATS signatures, and two file entries: one
 * given by file id and one by a byte pattern. matches first scans the ATS for the marker pair,
 * then falls back to the signatures.
 */
package com.cyletra.eid.sdk.card;

import java.util.ArrayList;

final class Type16Detector extends CardDetector
{
    public Type16Detector() {
        this.type = 16;
        this.marker = new byte[] { -122, 96 };
        this.signatures = new ArrayList<byte[]>();
        final byte[] sig = { 59, 109, 0, 0, 0, -127, 77, 34, 8, -122, 96, 18, 34, 38, 32, 0, 1 };
        this.signatures.add(sig);
        final byte[] sig2 = { 59, 109, 0, 0, 0, -127, 77, 34, 8, -122, 96, 34, 34, 39, -128, 0, 1 };
        this.signatures.add(sig2);
        final byte[] sig3 = { 59, 109, 0, 0, 0, -127, 77, 34, 8, -122, 96, 35, 51, 56, 0, 0, 1 };
        this.signatures.add(sig3);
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
        // The scan stops before the last three bytes. With a 10-byte ATS, start positions 0 to 6
        // are checked, and a marker at position 7 or 8 is missed. An ATS shorter than 4 bytes
        // skips the scan and goes straight to the signatures.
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
