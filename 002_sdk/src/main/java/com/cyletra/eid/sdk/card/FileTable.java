package com.cyletra.eid.sdk.card;

import java.util.ArrayList;

/**
 * Base of the profiles: the ATS marker and known ATS forms that pick a command set, and the files
 * selected to reach the eID application.
 */
public abstract class FileTable {
	public int type;

	public byte[] prefix;

	public ArrayList<byte[]> patterns;

	public ArrayList<FileEntry> entries;

	public abstract boolean matches(byte[] response);

	/**
	 * A file to select: by id when id is nonzero, otherwise by the name bytes.
	 */
	public static class FileEntry {
		public int id;
		public final ArrayList<Byte> name = new ArrayList<Byte>();
	}
}
