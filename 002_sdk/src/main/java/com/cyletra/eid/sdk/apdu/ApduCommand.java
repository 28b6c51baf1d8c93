package com.cyletra.eid.sdk.apdu;

import java.util.ArrayList;

/**
 * Builds one command APDU. Each setCommand call replaces the whole buffer, so one object can be
 * reused for a resend. Lc and Le bytes are copied as given, except that a body of more than 255
 * bytes, which a one-byte Lc cannot count, gets the extended Lc 00 LH LL and a two-byte Le.
 */
public class ApduCommand {
	public enum CardType {
		EID_SMARTCARD
	}

	private final long handle;
	private final CardType type;
	private final ArrayList<Byte> buffer = new ArrayList<Byte>();

	/**
	 * Neither argument reaches the wire.
	 */
	public ApduCommand(long handle, CardType type) {
		this.handle = handle;
		this.type = type;
	}

	public void setCommand(byte cla, byte ins, byte p1, byte p2, byte[] le) {
		setCommand(new byte[]{cla, ins, p1, p2}, ByteUtils.toByteList(le), null);
	}

	public void setCommand(byte cla, byte ins, byte p1, byte p2, byte[] lc, byte[] data) {
		setCommand(new byte[]{cla, ins, p1, p2}, ByteUtils.toByteList(lc), ByteUtils.toByteList(data));
	}

	public void setCommand(byte cla, byte ins, byte p1, byte p2, byte[] lc, ArrayList<Byte> data) {
		setCommand(new byte[]{cla, ins, p1, p2}, ByteUtils.toByteList(lc), data);
	}

	public void setCommand(byte cla, byte ins, byte p1, byte p2, byte[] lc, ArrayList<Byte> data, byte le) {
		setCommand(new byte[]{cla, ins, p1, p2}, ByteUtils.toByteList(lc), data, le);
	}

	public void setCommand(byte cla, byte ins, byte p1, byte p2, ArrayList<Byte> lc, ArrayList<Byte> data) {
		setCommand(new byte[]{cla, ins, p1, p2}, lc, data);
	}

	public void setCommand(byte cla, byte ins, byte p1, byte p2, ArrayList<Byte> lc, ArrayList<Byte> data, byte le) {
		setCommand(new byte[]{cla, ins, p1, p2}, lc, data, le);
	}

	public void setCommand(byte[] header, ArrayList<Byte> lc, ArrayList<Byte> data) {
		setCommand(ByteUtils.toByteList(header));
		if (lc != null) buffer.addAll(isExtended(lc, data) ? ByteUtils.intToByteList(data.size(), 3) : lc);
		if (data != null) buffer.addAll(data);
	}

	public void setCommand(byte[] header, ArrayList<Byte> lc, ArrayList<Byte> data, byte le) {
		setCommand(header, lc, data);
		if (isExtended(lc, data)) buffer.add((byte) 0);
		buffer.add(le);
	}

	private static boolean isExtended(ArrayList<Byte> lc, ArrayList<Byte> data) {
		return lc != null && lc.size() == 1 && data != null && data.size() > 0xFF;
	}

	public void setCommand(byte[] raw) {
		setCommand(ByteUtils.toByteList(raw));
	}

	public void setCommand(ArrayList<Byte> raw) {
		buffer.clear();
		if (raw != null) buffer.addAll(raw);
	}

	public byte[] toBytes() {
		return ByteUtils.toByteArray(buffer);
	}
}
