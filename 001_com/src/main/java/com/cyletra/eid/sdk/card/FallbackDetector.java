/*
 * Detector of type 18 that carries the same two file entries as the typed detectors. Its matches
 * always returns false, so the selector never picks it by ATS and only builds it directly for the
 * generic implementation.
 */
package com.cyletra.eid.sdk.card;

import java.util.ArrayList;

final class FallbackDetector extends CardDetector
{
    public FallbackDetector() {
        this.type = 18;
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
        return false;
    }
}
