package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.defines.filesystem.FileCounter;

import java.util.ArrayList;

/**
 * File ids of one card file-system layout. keyRecordCount is -1 until EF keyCountFile has been read; it then
 * holds that file's first byte, the key record count.
 */
abstract class FileSystemInfo {
	int selected;

	int keyRecordCount = -1;

	FileCounter keyHeaderFile, keyFlagsFile, keyRecordFile, keyCountFile;

	ArrayList<FileCounter> sigTags, sigTagsExt, sigTagsAlt, keyTags, keyTagsExt, keyTagsAlt,
			certTags, certTagsAlt, backupSigTags, backupSigTagsExt, backupSigTagsAlt;
}
