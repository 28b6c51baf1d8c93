package com.cyletra.eid.sdk.data;

/**
 * Short descriptions of the status codes, by the layer in their upper 16 bits.
 */
public final class ErrorCode {

	public static String getErrorDescription(long code) {
		String hex = String.format("0x%08X", code);
		long layer = code >>> 16;
		if (layer == 0xE010L) {
			return String.format("Card status word %04X, ", code & 0xFFFFL) + hex;
		} else if (layer == 0xE011L) {
			return "Card session error, " + hex;
		} else if (layer == 0xE012L) {
			return "Card interface error, " + hex;
		} else if (layer == 0xE013L) {
			return "Reader error, " + hex;
		} else if (layer == 0xE014L) {
			return "API error, " + hex;
		}
		return hex;
	}
}
