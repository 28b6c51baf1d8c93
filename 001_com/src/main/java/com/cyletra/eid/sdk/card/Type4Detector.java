package com.cyletra.eid.sdk.card;

import java.util.ArrayList;

/**
 * Detector for type 4, which the selector turns into Type4CardCommands. It is tried first, so it
 * wins whenever its marker or a signature matches.
 */
final class Type4Detector extends CardDetector
{
    public Type4Detector() {
        this.type = 4;
        this.marker = new byte[] { -122, -120 };
        this.signatures = new ArrayList<byte[]>();
        final byte[] st4_1 = { 59, 103, 0, 0, -48, 0, 48, 0, 0, -1, 7 };
        this.signatures.add(st4_1);
        final byte[] st4_2 = { 59, 107, 0, 0, -1, -122, -120, 67, 67, 66, 74, 48, 49, 32, 17 };
        this.signatures.add(st4_2);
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
        // The marker pair may start at any index below atr.length - 3. For an 8-byte ATS that is
        // indices 0 to 4.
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
