package com.cyletra.eid.sdk.card;

import java.util.ArrayList;

/**
 * Base of the ATS detectors: the command-set type a match selects, the marker pair and known ATS
 * forms to look for, and the files a session selects to reach the eID application.
 */
abstract class CardDetector
{
    public int type;
    public byte[] marker;
    public ArrayList<byte[]> signatures;
    public ArrayList<FileEntry> files;
    
    public abstract boolean matches(final byte[] atr);
    
    /**
     * A file to select: by file id when fileId is not 0, otherwise by the name in pattern.
     */
    public static class FileEntry
    {
        public int fileId = 0;
        public final ArrayList<Byte> pattern = new ArrayList<Byte>();
    }
}
