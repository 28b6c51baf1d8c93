/*
 * Fills the file-layout fields inherited from FileSystemInfo with fixed values. selected starts at
 * -1, four single FileCounter fields get their count values, and each tag list gets FileCounter
 * entries. sigTagsExt, sigTagsAlt, certTags and certTagsAlt get a second entry further down, so
 * those four lists end with two entries and all other lists hold one.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.defines.filesystem.FileCounter;

import java.util.ArrayList;

class FileSystem101 extends FileSystemInfo {
    public FileSystem101() {
        selected = -1;

        keyHeaderFile = new FileCounter();
        keyHeaderFile.count = 0xFFE;
        keyFlagsFile = new FileCounter();
        keyFlagsFile.count = 0xFFD;
        keyRecordFile = new FileCounter();
        keyRecordFile.count = 0xFFF;
        keyCountFile = new FileCounter();
        keyCountFile.count = 0x3001;
        new FileCounter();

        sigTags = new ArrayList<FileCounter>();
        FileCounter tmp = new FileCounter();
        tmp.count = 0x1011;
        sigTags.add(tmp);
        sigTagsExt = new ArrayList<FileCounter>();
        tmp = new FileCounter();
        tmp.count = 0x1012;
        sigTagsExt.add(tmp);
        sigTagsAlt = new ArrayList<FileCounter>();
        tmp = new FileCounter();
        tmp.count = 0x1013;
        sigTagsAlt.add(tmp);

        keyTags = new ArrayList<FileCounter>();
        tmp = new FileCounter();
        tmp.count = 0x1311;
        keyTags.add(tmp);
        keyTagsExt = new ArrayList<FileCounter>();
        tmp = new FileCounter();
        tmp.count = 0x1312;
        keyTagsExt.add(tmp);
        keyTagsAlt = new ArrayList<FileCounter>();
        tmp = new FileCounter();
        tmp.count = 0x1313;
        keyTagsAlt.add(tmp);

        certTags = new ArrayList<FileCounter>();
        tmp = new FileCounter();
        tmp.count = 0x21D1;
        certTags.add(tmp);
        certTagsAlt = new ArrayList<FileCounter>();
        tmp = new FileCounter();
        tmp.count = 0x21D3;
        certTagsAlt.add(tmp);

        // Added after the first block, so each of these lists holds its earlier value first and
        // this value second.
        tmp = new FileCounter();
        tmp.count = 0xA0F2;
        sigTagsExt.add(tmp);
        tmp = new FileCounter();
        tmp.count = 0xA0F3;
        sigTagsAlt.add(tmp);

        // The backup lists repeat the first values of sigTags, sigTagsExt and sigTagsAlt (0x1011,
        // 0x1012, 0x1013) in separate FileCounter objects, so editing one list's entries leaves
        // the other's alone.
        backupSigTags = new ArrayList<FileCounter>();
        tmp = new FileCounter();
        tmp.count = 0x1011;
        backupSigTags.add(tmp);
        backupSigTagsExt = new ArrayList<FileCounter>();
        tmp = new FileCounter();
        tmp.count = 0x1012;
        backupSigTagsExt.add(tmp);
        backupSigTagsAlt = new ArrayList<FileCounter>();
        tmp = new FileCounter();
        tmp.count = 0x1013;
        backupSigTagsAlt.add(tmp);

        tmp = new FileCounter();
        tmp.count = 0x21F1;
        certTags.add(tmp);
        tmp = new FileCounter();
        tmp.count = 0x21F3;
        certTagsAlt.add(tmp);
    }
}
