package com.cyletra.eid.sdk.apdu;

/**
 * Streaming 256-bit digest over 64-byte blocks. Call reset() first, then update() any number of
 * times, then digest() into a 32-byte array.
 */
public final class HashDigest {

	/**
	 * Holds the starting words only after reset(); before that they are all zero. update() never
	 * changes them.
	 */
	private int[] state = new int[8];
	private int roundConstantLow = 0x79CC4519;
	private int roundConstantHigh = 0x7A879D8A;
	/**
	 * Pending bytes not yet forming a full block. bufferLength is always below 64 between calls.
	 */
	private byte[] buffer = new byte[64];
	private int bufferLength = 0;
	/**
	 * Chaining value after the last fully compressed block. It is used instead of state once
	 * blockCount is non-zero.
	 */
	private long[] savedState = new long[8];
	/**
	 * Count of compressed 64-byte blocks. Padding uses it to rebuild the total message length.
	 */
	private int blockCount = 0;

	private long xor3(long n1, long n2, long n3) {
		long n = n1 ^ n2 ^ n3;
		n = n & 0xffffffffL;
		return n;
	}

	private long rotateLeft(long n, long d) {
		n = n & 0xffffffffL;
		d = d & 0xffffffffL;
		// Rotation counts of 32 or more wrap. Round j = 33 rotates by 1.
		long s1 = (n << (int) (d % 32)) & 0xffffffffL;
		long r = (32 - d) & 0xffffffffL;
		// n was masked above, so it is never negative here and the first branch is taken.
		long s2 = (n >=0) ? ( n >> (int)(r % 32) ): ( (n >> (int)(r)) + ( (2L << (int)(~r) ) & 0xffffffffL) );
		s2 = s2 & 0xffffffffL;
		return s1 | s2;
	}

	private long permuteP0(long X) {
		X = X & 0xffffffffL;
		long PX;
		PX = X ^ rotateLeft(X, 9) ^ rotateLeft(X, 17);
		PX = PX & 0xffffffffL;
		return PX;
	}

	private long permuteP1(long X) {
		X = X & 0xffffffffL;
		long PX;
		PX = X ^ rotateLeft(X, 15) ^ rotateLeft(X, 23);
		PX = PX & 0xffffffffL;
		return PX;
	}

	private long majority(long X, long Y, long Z) {
		X = X & 0xffffffffL;
		Y = Y & 0xffffffffL;
		Z = Z & 0xffffffffL;
		return (X & Y) | (X & Z) | (Y & Z);
	}

	private long parity(long X, long Y, long Z) {
		X = X & 0xffffffffL;
		Y = Y & 0xffffffffL;
		Z = Z & 0xffffffffL;
		long r = X ^ Y ^ Z;
		r = (r & 0xffffffffL);
		return r;
	}

	private long choose(long X, long Y, long Z) {
		X = X & 0xffffffffL;
		Y = Y & 0xffffffffL;
		Z = Z & 0xffffffffL;
		long a = X & Y;
		long b = Z & (~X);
		return (a | b) & 0xffffffffL;
	}

	public final void reset() {
		state[0] = 0x7380166F;
		state[1] = 0x4914B2B9;
		state[2] = 0x172442D7;
		state[3] = 0xDA8A0600;
		state[4] = 0xA96F30BC;
		state[5] = 0x163138AA;
		state[6] = 0xE38DEE4D;
		state[7] = 0xB0FB0E4E;
		blockCount = 0;
		byte[] b = new byte[64];
		System.arraycopy(b, 0, buffer, 0, 64);
		bufferLength = 0;
	}

	public final void update(byte[] input) {
		if (input == null) return;
		long[] state = new long[8];
		int msgLen = input.length;
		// Example: bufferLength 10 plus 100 input bytes gives count 1. The first block takes 10
		// buffered bytes and 54 input bytes, and the last 46 input bytes stay buffered.
		if (msgLen + bufferLength < 64) {
			System.arraycopy(input, 0, buffer, bufferLength, msgLen);
			bufferLength += msgLen;
			return;
		} else {
			int count = (msgLen + bufferLength) / 64;
			byte[] M = new byte[(count << 6) + 1];
			System.arraycopy(buffer, 0, M, 0, bufferLength);
			System.arraycopy(input, 0, M, bufferLength, count * 64 - bufferLength);
			byte[] b = new byte[64];
			System.arraycopy(b, 0, buffer, 0, 64);
			System.arraycopy(input, count * 64 - bufferLength, buffer, 0, (msgLen + bufferLength) % 64);
			bufferLength = (msgLen + bufferLength) % 64;

			// Continue from the previous chaining value, or from the reset() values before any
			// block exists.
			if (blockCount != 0) {
				for (int i = 0; i < 8; i++) {
					state[i] = savedState[i];
				}
			} else {
				for (int i = 0; i < 8; i++) {
					state[i] = this.state[i];
				}
			}

			// 64byte块处理
			// for each block
			int currentPos = 0;
			while (currentPos < count * 64) {
				long w[] = new long[68];
				long u[] = new long[64];
				long temp;
				//预处理(1)
				//将消息M分组
				//B0 B1 ... B(n-1)
				//Bi = W0 .. W15
				//Wj = M(j*32) ... M((j+1)*32-1)
				//M = M^0 || M^1 || ... || M^63
				//M^j = M(j*8) ... M((j+1)*8-1)
				//Wj = (M(j*32) * 256^3 + M(j*32+~1) * 256^2 + M(j*32+~2) * 256 + M(j*32+~3)) & 0xffffffff
				// == (M(j*32+~0)<<24 + M(j*32+~1)<<16 + M(j*32+~2)<<8 + M(j*32+~3)) & 0xffffffff
				for (int i = 0; i < 16; i++) {
					w[i] = (((long) M[currentPos] & 0xff) << 24)
							| (((long) M[currentPos + 1] & 0xff) << 16)
							| (((long) M[currentPos + 2] & 0xff) << 8)
							| ((long) M[currentPos + 3] & 0xff);
					currentPos += 4;
				}
				//预处理(2)
				//PRE-EXPANSION
				//FOR j=16 TO 67
				//Wj := P1( Wj-16 ^ Wj-9 ^ ROTL(Wj-3,15)) ^ ROTL(Wj-13,7) ^ Wj-6
				//NEXT
				for (int j = 16; j < 68; j++) {
					temp = xor3(w[j - 16], w[j - 9], rotateLeft(w[j - 3], 15));
					temp = permuteP1(temp);
					temp = (temp ^ rotateLeft(w[j - 13], 7));
					w[j] = temp ^ w[j - 6];
					w[j] = w[j] & 0xffffffffL;
				}
				//EXPANSION
				//FOR j=0 TO 63
				//Wj' := Wj ^ Wj+4
				//NEXT
				for (int j = 0; j < 64; j++) {
					u[j] = w[j] ^ w[j + 4];
					u[j] = u[j] & 0xffffffffL;
				}
				//迭代压缩
				//A B C D E F G H := V(i)
				//FOR j=0 TO 63
				//  SS1 := ( (ROTL(A,12)+E+ROTL(Tj,j) )<<<7 )
				//  SS2 := SS1 ^ ROTL(A,12)
				//  TT1 := FFj(A,B,C) + D + SS2 + Wj'
				//  TT2 := GGj(E,F,G) + H + SS1 + Wj
				//  D := C
				//  C := ROTL(B,9)
				//  B := A
				//  A := TT1
				//  H := G
				//  G := ROTL(F,19)
				//  F := E
				//  E := P0(TT2)
				//NEXT
				//V(i+1) := ABCDEFGH ^ V(i)
				long A = state[0];
				long B = state[1];
				long C = state[2];
				long D = state[3];
				long E = state[4];
				long F = state[5];
				long G = state[6];
				long H = state[7];

				for (int j = 0; j < 16; j++) {
					// Sums here can exceed 32 bits. rotateLeft masks its input, which makes the
					// addition effectively mod 2^32.
					long SS1 = rotateLeft(rotateLeft(A, 12) + E + rotateLeft((long) roundConstantLow, j), 7);
					long SS2 = SS1 ^ rotateLeft(A, 12);
					long TT1 = (xor3(A, B, C) + D + (SS2 & 0xffffffffL) + u[j]);
					long TT2 = (parity(E, F, G) + H + SS1 + w[j]);
					D = C;
					C = rotateLeft(B, 9);
					B = A;
					A = TT1;
					H = G;
					G = rotateLeft(F, 19);
					F = E;
					E = permuteP0(TT2);
				}
				for (int j = 16; j < 64; j++) {
					long SS1 = rotateLeft(rotateLeft(A, 12) + E + rotateLeft((long) roundConstantHigh, j), 7);
					long SS2 = SS1 ^ rotateLeft(A, 12);
					long TT1 = (majority(A, B, C) + D + (SS2 & 0xffffffffL) + u[j]);
					long TT2 = (choose(E, F, G) + H + SS1 + w[j]);
					D = C;
					C = rotateLeft(B, 9);
					B = A;
					A = TT1;
					H = G;
					G = rotateLeft(F, 19);
					F = E;
					E = permuteP0(TT2);
				}
				// Words may keep bits above 32. Every helper masks its inputs and the output takes
				// only bits 0-31, so those bits never reach the digest.
				state[0] = (state[0] ^ A) & 0xffffffffL;
				state[1] ^= B;
				state[2] ^= C;
				state[3] ^= D;
				state[4] ^= E;
				state[5] ^= F;
				state[6] ^= G;
				state[7] ^= H;
				blockCount++;
			}
		}
		//储存状态
		for (int i = 0; i < 8; i++) {
			// Only reached when at least one block was compressed. The short path above returns
			// before this point.
			savedState[i] = state[i];
		}
	}

	/**
	 * Works on copies, so the running state is unchanged and later update() calls extend the same
	 * message.
	 */
	public final void digest(byte[] output) {
		if (output == null || output.length < 32) {
			output = new byte[32];
		}
		if ((blockCount == 0) && (bufferLength != 0)) {
			padCompressAndOutput(buffer, bufferLength, output);
		} else if (bufferLength == 0) {
			padCompressAndOutput(null, 0, output);
		} else {
			padCompressAndOutput(buffer, bufferLength, output);
		}
	}

	private boolean padCompressAndOutput(byte[] LastM, int msgLen, byte[] output) {
		if ((LastM == null) && (msgLen != 0)) {
			return false;
		}
		long[] state = new long[8];
		// Total length = 64 * blocks + pending bytes. With 3 pending bytes and no blocks: 24 bits,
		// pad (448 - 24) / 8 = 53 bytes, padding 3 + 53 + 8 = 64 bytes.
		int len = (blockCount << 6) + msgLen;
		long bitLen = len << 3;
		long padLen = bitLen;
		byte[] t;
		long rem = 0;
		//计算填充字节数，使填充后的位长度模512余448
		if (padLen < 448) {
			// At least one byte of padding always results. With exactly 56 bytes pending, a full
			// 64-byte pad is added and padding spans two blocks (128 bytes).
			padLen = 448 - padLen;
			padLen = ((int) padLen >> 3);
		} else if (padLen <= 512) {
			padLen = 448 + 512 - padLen;
			padLen = (int) padLen >> 3;
		} else {
			rem = padLen % 512;
			if (rem >= 448) {
				padLen = 512 - rem + 448;
				padLen = (int) padLen >> 3;
			} else {
				padLen = 448 - rem;
				padLen = (int) (padLen) >> 3;
			}
		}
		int g = (int) (padLen);
		byte[] PS = new byte[g];
		byte[] padding = new byte[g + msgLen + 8];
		// The pad starts with a single 1 bit followed by zeros.
		PS[0] = (byte) 0x80;
		t = new byte[8];
		// The bit length is appended as a 64-bit big-endian number.
		t[0] = (byte) ((bitLen >> 56) & 0xFF);
		t[1] = (byte) ((bitLen >> 48) & 0xFF);
		t[2] = (byte) ((bitLen >> 40) & 0xFF);
		t[3] = (byte) ((bitLen >> 32) & 0xFF);
		t[4] = (byte) ((bitLen >> 24) & 0xFF);
		t[5] = (byte) ((bitLen >> 16) & 0xFF);
		t[6] = (byte) ((bitLen >> 8) & 0xFF);
		t[7] = (byte) (bitLen & 0xFF);

		if (msgLen != 0) {
			System.arraycopy(LastM, 0, padding, 0, msgLen);
		}
		System.arraycopy(PS, 0, padding, msgLen, PS.length);
		System.arraycopy(t, 0, padding, msgLen + PS.length, 8);

		if (blockCount != 0) {
			for (int i = 0; i < 8; i++) {
				state[i] = savedState[i];
			}
		} else {
			for (int i = 0; i < 8; i++) {
				state[i] = this.state[i];
			}
		}
		// 填充后的长度
		int n = padding.length;
		int currentPos = 0;
		while (currentPos < n) {
			//64字节分组
			long w[] = new long[68];//此为Wj
			long u[] = new long[64];//此为Wj`
			long temp;
			//预处理(1)
			//将消息M分组
			//B0 B1 ... B(n-1)
			//Bi = W0 .. W15
			//Wj = M(j*32) ... M((j+1)*32-1)
			//M = M^0 || M^1 || ... || M^63
			//M^j = M(j*8) ... M((j+1)*8-1)
			//Wj = (M(j*32) * 256^3 + M(j*32+~1) * 256^2 + M(j*32+~2) * 256 + M(j*32+~3)) & 0xffffffff
			// == (M(j*32+~0)<<24 + M(j*32+~1)<<16 + M(j*32+~2)<<8 + M(j*32+~3)) & 0xffffffff
			for (int i = 0; i < 16; i++) {
				w[i] = (((long) padding[currentPos] & 0xff) << 24)
						| (((long) padding[currentPos + 1] & 0xff) << 16)
						| (((long) padding[currentPos + 2] & 0xff) << 8)
						| ((long) padding[currentPos + 3] & 0xff);
				currentPos += 4;
			}
			//预处理(2)
			//PRE-EXPANSION
			//FOR j=16 TO 67
			//Wj := P1( Wj-16 ^ Wj-9 ^ ROTL(Wj-3,15)) ^ ROTL(Wj-13,7) ^ Wj-6
			//NEXT
			for (int j = 16; j < 68; j++) {
				temp = xor3(w[j - 16], w[j - 9], rotateLeft(w[j - 3], 15));
				temp = permuteP1(temp);
				temp = (temp ^ rotateLeft(w[j - 13], 7));
				w[j] = (temp ^ w[j - 6]);
				w[j] = w[j] & 0xffffffffL;
			}
			//EXPANSION
			//FOR j=0 TO 63
			//Wj' := Wj ^ Wj+4
			//NEXT
			for (int j = 0; j < 64; j++) {
				u[j] = (w[j] ^ w[j + 4]);
			}
			//ROUND FUNCTION
			//FOR j=0 TO 63
			//时序：
			//I: 0 -> 15 :FF（X, Y, Z）=X^Y^Z; GG（X, Y, Z）=X^Y^Z
			//II:16-> 63 :FF（X, Y, Z）=(X&Y)|(X&Z)|(Y&Z); GG（X, Y, Z）=( X & Y)|(!X & Z)
			//迭代压缩
			//A B C D E F G H := V(i)
			//FOR j=0 TO 63
			//  SS1 := ( (ROTL(A,12)+E+ROTL(Tj,j) )<<<7 )
			//  SS2 := SS1 ^ ROTL(A,12)
			//  TT1 := FFj(A,B,C) + D + SS2 + Wj'
			//  TT2 := GGj(E,F,G) + H + SS1 + Wj
			//  D := C
			//  C := ROTL(B,9)
			//  B := A
			//  A := TT1
			//  H := G
			//  G := ROTL(F,19)
			//  F := E
			//  E := P0(TT2)
			//NEXT
			//V(i+1) := ABCDEFGH ^ V(i)
			long A = state[0];
			long B = state[1];
			long C = state[2];
			long D = state[3];
			long E = state[4];
			long F = state[5];
			long G = state[6];
			long H = state[7];

			for (int j = 0; j < 16; j++) {
				long SS1 = rotateLeft(rotateLeft(A, 12) + E + rotateLeft((long) roundConstantLow, j), 7);
				long SS2 = SS1 ^ rotateLeft(A, 12);
				long TT1 = xor3(A, B, C) + D + SS2 + u[j];
				long TT2 = parity(E, F, G) + H + SS1 + w[j];
				D = C;
				C = rotateLeft(B, 9);
				B = A;
				A = TT1;
				H = G;
				G = rotateLeft(F, 19);
				F = E;
				E = permuteP0(TT2);
			}
			for (int j = 16; j < 64; j++) {
				long SS1 = rotateLeft(rotateLeft(A, 12) + E + rotateLeft((long) roundConstantHigh, j), 7);
				long SS2 = SS1 ^ rotateLeft(A, 12);
				long TT1 = majority(A, B, C) + D + SS2 + u[j];
				long TT2 = choose(E, F, G) + H + SS1 + w[j];
				D = C;
				C = rotateLeft(B, 9);
				B = A;
				A = TT1;
				H = G;
				G = rotateLeft(F, 19);
				F = E;
				E = permuteP0(TT2);
			}
			state[0] ^= A;
			state[1] ^= B;
			state[2] ^= C;
			state[3] ^= D;
			state[4] ^= E;
			state[5] ^= F;
			state[6] ^= G;
			state[7] ^= H;
		}
		// Each word is written big-endian into 4 bytes. Bits above 31 are dropped by the byte
		// casts.
		for (int i = 0; i < 32; i = i + 4) {
			//每个32位字按big-endian顺序输出
			output[i] = (byte) ((state[(i / 4)] & ~((1 << 24) - 1)) >> 24);
			output[i + 1] = (byte) ((state[(i / 4)] & (((1 << 24) - 1) ^ ((1 << 16) - 1))) >> 16);
			output[i + 2] = (byte) ((state[(i / 4)] & (((1 << 16) - 1) ^ ((1 << 8) - 1))) >> 8);
			output[i + 3] = (byte) (state[(i / 4)] & ((1 << 8) - 1));
		}

		return true;
	}
}
