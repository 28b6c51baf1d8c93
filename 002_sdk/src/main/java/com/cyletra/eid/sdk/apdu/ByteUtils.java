/*
 * Static helpers convert byte arrays to and from uppercase hex text, little- and big-endian
 * integers, and ArrayList<Byte> lists. The only state is the static flag held by the nested Trace
 * class.
 */
package com.cyletra.eid.sdk.apdu;

import java.util.ArrayList;
import java.util.Locale;

public final class ByteUtils {
	private static final byte[] hexDigits = new byte[]{
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	/**
	 * Each of the first count bytes becomes two uppercase hex digits; for example {0x1F,
	 * (byte)0xA0} with count 1 gives "1F".
	 */
	public static String toHex(byte[] data, int count) {
		//count为要取出的字节数
		if (data == null || data.length <= 0) return "";
		byte[] buffer = new byte[2 * count];
		int n = count;
		int idx = 0;
		for (byte aData : data) {
			// n counts down the bytes still wanted, so the loop stops after count bytes even when
			// data is longer.
			if (n-- <= 0) {
				break;
			}
			// Masking to 0..255 keeps negative bytes usable as indexes, so (byte)0xA0 (-96)
			// becomes 160 and picks digits 10 and 0, giving "A0".
			int v = aData & 0xFF;
			buffer[idx++] = hexDigits[v >>>  4];
			buffer[idx++] = hexDigits[v & 0xF];
		}
		return new String(buffer);
	}

	public static String toHexAll(byte[] data) {
		if (data == null || data.length <= 0) return "";
		return toHex(data, data.length);
	}

	public static byte[] fromHex(String hex){
		String chars = "0123456789ABCDEF";
		// Upper-casing with Locale.US makes parsing case-insensitive; the length is halved, so an
		// odd trailing character is ignored, e.g. "1fA" gives {0x1F}.
		char[] hexChars = hex.toUpperCase(Locale.US).toCharArray();
		byte[] bytes = new byte[hexChars.length / 2];

		for (int j = 0; j < bytes.length; j++) {
			int first = chars.indexOf(hexChars[2*j]);
			// Any character outside 0-9/A-F makes the whole result an empty array rather than a
			// partial one.
			if(first == -1){
				return new byte[0];
			}
			int second = chars.indexOf(hexChars[2*j + 1]);
			if(second == -1){
				return new byte[0];
			}
			first <<= 4;
			bytes[j] = (byte)(first + second);
		}

		return bytes;

	}

	/**
	 * int转换为4字节little-endian数组
	 */
	public static byte[] intToLeBytes(int value) {
		byte[] src = new byte[4];
		// The least significant byte is written first, so 0x12345678 gives {0x78, 0x56, 0x34,
		// 0x12}.
		for (int i = 0; i < src.length; i++) {
			src[i] = new Integer(value & 0xFF).byteValue();
			value >>= 8;
		}
		return src;
	}

	/**
	 * 将little-endian字节序的byte数组转换为与平台无关的整数
	 *
	 * @param b 字节数组
	 * @return 字节数组代表的整数
	 */
	public static int leBytesToInt(byte[] b) {
		int result = 0;
		if (b != null) {
			for (int i = 0; i < b.length; i++) {
				int d = b[i] & 0xFF;
				// Byte i is shifted left by 8*i, so {0x78, 0x56, 0x34, 0x12} rebuilds 0x12345678.
				result |= d << (i << 3);
			}
		} else {
			throw new IllegalArgumentException("parameter b is null");
		}
		return result;
	}

	/**
	 * 将big-endian字节序的前两个字节转换为整数
	 *
	 * @param b 字节数组
	 * @return 前两个字节代表的整数
	 */
	public static int beBytesToInt(byte[] b) {
		int value = 0;
		// Only b[0] and b[1] are read: b[1] unshifted, b[0] shifted by 8, so {0x01, 0x02} gives
		// 258.
		for (int i = 1; i >= 0; i--) {
			int shift = (1 - i) * 8;
			value += (b[i] < 0 ? b[i] + 256 : b[i]) << shift;
		}
		return value;
	}

	public static short beBytesToShort(byte[] b) {
		// Same two-byte read truncated to a short, so {0xFF, 0xFE} gives -2.
		return (short) (
				(0xff & b[1])
				| ( 0xff & b[ 0]) << 8
		);
	}

	/**
	 * byte[]转换为ArrayList<Byte>,注意空数组和null的区别
	 */
	public static ArrayList<Byte> toByteList(byte[] data) {
		if (data == null) return null;
		ArrayList<Byte> list = new ArrayList<Byte>();
		for (int i = 0; i < data.length; i++) {
			list.add(data[i]);
		}
		return list;
	}

	/**
	 * ArrayList<Byte>转换为byte[]
	 */
	public static byte[] toByteArray(ArrayList<Byte> list) {
		byte[] array = new byte[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	/**
	 * 例:{0x12, 0x34}->{0x34, 0x12}
	 */
	public static ArrayList<Byte> reversedPairToByteList(byte[] array, int start) {
		ArrayList<Byte> list = new ArrayList<Byte>();
		byte[] temp = new byte[2];
		for (int i = 0; i < temp.length; i++) {
			// Copies array[0] and array[1] into temp in swapped order.
			temp[temp.length - 1 - i] = array[i];
		}
		for (int i = 0; i < temp.length; i++) {
			list.add(new Byte(temp[i]));
		}
		return list;
	}

	/**
	 * 例:{0x07}->{0x00, 0x00, 0x00, 0x07}
	 */
	public static ArrayList<Byte> intToByteList(int src, int num) {
		ArrayList<Byte> list = new ArrayList<Byte>();
		for (int i = 0; i < num; i++) {
			// Bytes come out most significant first; src 7 with num 4 gives 0, 0, 0, 7.
			byte value = (byte) (src >> 8 * (num - i - 1));
			list.add(value);
		}
		return list;
	}

	/**
	 * 判断两个字节数组的前n个字节是否相等
	 */
	public static boolean prefixEquals(byte[] a0, byte[] a1, final int prefixBitLen) {
		// Comparison never runs past the shorter array, so arrays whose common part matches return
		// true even if their lengths differ.
		final int len = a0.length < a1.length ? a0.length : a1.length;
		int limit = prefixBitLen < len ? prefixBitLen : len;
		for (int i = 0; i < limit; i++) {
			if (a0[i] != a1[i]) return false;
		}
		return true;
	}

	/**
	 * Switch for APDU tracing.
	 */
	public static final class Trace {
		private static boolean enabled = false;

		public static void setEnabled(boolean enabled) {
			Trace.enabled = enabled;
		}
	}

	public static final class BooleanUnboxer {
		public static void unbox(Boolean b) {
			b.booleanValue();
		}
	}

}
