/*
 * Computes the MD5 digest of a byte array and returns it as 32 lowercase hex characters. md5Hex
 * drives a whole run on a fresh instance. update feeds input through a 64-byte buffer and calls
 * transform for each full block, then the standard padding and the 64-bit length are fed the same
 * way. Finally the four state words are written out little-endian. The state and count arrays hold
 * 32-bit values in longs, and only their low 32 bits matter.
 */
package com.qualatec.j2me.crypto;

public final class MD5 {

	private long[] state = new long[4];

	/**
	 * Counts the bits processed so far, with the low part in count[0] and the high part in
	 * count[1]. The byte count modulo 64 also tells how much of buffer is filled.
	 */
	private long[] count = new long[2];

	/**
	 * Holds the bytes of a not-yet-complete block between update calls.
	 */
	private byte[] buffer = new byte[64];

	private byte[] digest = new byte[16];

	private final static byte[] padding = new byte[64];

	static {
		// Only the first padding byte is set, to 0x80, the single 1 bit that MD5 appends; the rest
		// stay zero.
		padding[0] = (byte) -128;
	}

	public MD5() {
		super();
		reset();
	}
	
	public static String md5Hex(byte[] value){
		MD5 md5 = new MD5();
		md5.reset();
		md5.update(value, value.length);
		byte bits[] = new byte[8];
		// The bit length is captured before padding, because the padding bytes also go through
		// update and would otherwise be counted.
		md5.longsToBytes(bits, md5.count, 8);
		int avail = (int) (md5.count[0] >>> 3) & 0x3f;
		// Pads until the buffered length reaches 56 modulo 64, leaving room for the 8 length
		// bytes. With 3 bytes buffered, 53 padding bytes give one final block; with 60 buffered,
		// 60 padding bytes fill two blocks.
		md5.update(padding, avail < 56 ? 56 - avail : 120 - avail);
		md5.update(bits, 8);
		// decode buffers to a digest
		md5.longsToBytes(md5.digest, md5.state, 16);
		StringBuffer strBuffer = new StringBuffer();
		for (int i=0; i<md5.digest.length;i++) {
			byte v = md5.digest[i];
			char val[] = {'0', '1', '2', '3', '4', '5', '6', '7',
				       '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
			char[] hexChar = new char[2];  
		   	// The unsigned shift and mask give correct high nibbles for negative bytes, so -1
		   	// becomes "ff".
		   	hexChar[0] = val[(v >>> 4) & 0x0f];   
		   	hexChar[1] = val[v & 0x0f];   
		   	strBuffer.append(new String(hexChar));
		}
		
		return strBuffer.toString();
	}

	/**
	 * initialize md5 engine.
	 */
	private void reset() {
		count[0] = 0L;
		count[1] = 0L;
		// Load magic initialization constants.
		state[0] = 0x67452301;
		state[1] = 0xefcdab89L;
		state[2] = 0x98badcfeL;
		state[3] = 0x10325476;
	}

	/** First round. New a = b + ((a + F(b,c,d) + x + t) <<< s). */
	private long ff(long a, long b, long c, long d, long x, long s, long t) {
		long F = (((b & c) | ((~b) & d)) + x + t);
		a += F;
		// Rotation is done on the int value so bits wrap within 32 bits. Any high bits left in the
		// long by earlier additions are dropped by the cast.
		a = (((int) a) << ((int) s)) | (((int) a) >>> ((int) (32 - s)));
		a += b;
		return a;
	}

	/** Second round. New a = b + ((a + G(b,c,d) + x + t) <<< s). */
	private long gg(long a, long b, long c, long d, long x, long s, long t) {
		long G = ((b & d) | (c & (~d))) + x + t;
		a += G;
		a = (((int) a) << ((int) s)) | (((int) a) >>> ((int) (32 - s)));
		a += b;
		return a;
	}

	/** Third round. New a = b + ((a + H(b,c,d) + x + t) <<< s). */
	private long hh(long a, long b, long c, long d, long x, long s, long t) {
		long H = ((b ^ c) ^ d) + x + t;
		a += H;
		a = (((int) a) << ((int) s)) | (((int) a) >>> ((int) (32 - s)));
		a += b;
		return a;
	}

	/** Fourth round. New a = b + ((a + I(b,c,d) + x + t) <<< s). */
	private long ii(long a, long b, long c, long d, long x, long s, long t) {
		long I = ((c ^ (b | (~d)))) + x + t;
		a += I;
		a = (((int) a) << ((int) s)) | (((int) a) >>> ((int) (32 - s)));
		a += b;
		return a;
	}

	/** update the MD5 with supplied input. 
	 * @param buf the supplied input which to update the MD5.
	 * @param valueLen the number of input bytes to use.
	 */
	private void update(byte buf[], int valueLen) {
		byte[] input = buf;
		int inputLen = valueLen;
		byte[] block = new byte[64];
		int i, index, partLen;

		// Gives the number of bytes already in buffer: after 70 bytes in total, count[0] is 560
		// and index is 70 mod 64 = 6.
		index = (int) (count[0] >>> 3) & 0x3f;
		if ((count[0] += (inputLen << 3)) < (inputLen << 3)) {
			count[1]++;
		}
		count[1] += (inputLen >>> 29);
		partLen = 64 - index;
		// When the input completes the buffered block, that block is transformed, and later whole
		// 64-byte runs are transformed straight from the input. The remaining tail is saved at
		// buffer position 0. For index 10 and 150 input bytes, 54 bytes fill the buffer, bytes
		// 54..117 form one more block, and 32 bytes remain.
		if (inputLen >= partLen) {
			copyBytes(buffer, input, index, 0, partLen);
			transform(buffer);
			for (i = partLen; i + 63 < inputLen; i += 64) {
				copyBytes(block, input, 0, i, 64);

				transform(block);
			}
			index = 0;
		} else {
			i = 0;
		}
		// With a short input, i is 0 and the bytes are simply appended at index.
		copyBytes(buffer, input, index, i, (inputLen - i));
	}

	private static void copyBytes(byte[] dest, byte[] source, int destPos,
			int sourcePos, int count) {
		for (int i = 0; i < count; i++) {
			dest[destPos + i] = source[sourcePos + i];
		}
	}

	/**
	 * Processes one 64-byte block.
	 * @param block the block to process
	 */
	private void transform(byte block[]) {
		long a = state[0], b = state[1], c = state[2], d = state[3];

		// decode block in x
		long x[] = new long[16];
		byte[] bytes = block;
		long[] longs = x;

		// Words are read little-endian, so bytes[j] is the lowest byte.
		for (int i = 0, j = 0; j < 64; i++, j += 4) {
			long b0 = (toUnsigned(bytes[j]) | (toUnsigned(bytes[j + 1]) << 8)
					| (toUnsigned(bytes[j + 2]) << 16) | (toUnsigned(bytes[j + 3]) << 24));
			longs[i] = b0;
		}

		// round 1
		a = ff(a, b, c, d, x[0], 7, 0xd76aa478L); /* 1 */
		d = ff(d, a, b, c, x[1], 12, 0xe8c7b756L); /* 2 */
		c = ff(c, d, a, b, x[2], 17, 0x242070db); /* 3 */
		b = ff(b, c, d, a, x[3], 22, 0xc1bdceeeL); /* 4 */
		a = ff(a, b, c, d, x[4], 7, 0xf57c0fafL); /* 5 */
		d = ff(d, a, b, c, x[5], 12, 0x4787c62a); /* 6 */
		c = ff(c, d, a, b, x[6], 17, 0xa8304613L); /* 7 */
		b = ff(b, c, d, a, x[7], 22, 0xfd469501L); /* 8 */
		a = ff(a, b, c, d, x[8], 7, 0x698098d8); /* 9 */
		d = ff(d, a, b, c, x[9], 12, 0x8b44f7afL); /* 10 */
		c = ff(c, d, a, b, x[10], 17, 0xffff5bb1L); /* 11 */
		b = ff(b, c, d, a, x[11], 22, 0x895cd7beL); /* 12 */
		a = ff(a, b, c, d, x[12], 7, 0x6b901122); /* 13 */
		d = ff(d, a, b, c, x[13], 12, 0xfd987193L); /* 14 */
		c = ff(c, d, a, b, x[14], 17, 0xa679438eL); /* 15 */
		b = ff(b, c, d, a, x[15], 22, 0x49b40821); /* 16 */

		// round 2
		a = gg(a, b, c, d, x[1], 5, 0xf61e2562L); /* 17 */
		d = gg(d, a, b, c, x[6], 9, 0xc040b340L); /* 18 */
		c = gg(c, d, a, b, x[11], 14, 0x265e5a51); /* 19 */
		b = gg(b, c, d, a, x[0], 20, 0xe9b6c7aaL); /* 20 */
		a = gg(a, b, c, d, x[5], 5, 0xd62f105dL); /* 21 */
		d = gg(d, a, b, c, x[10], 9, 0x02441453); /* 22 */
		c = gg(c, d, a, b, x[15], 14, 0xd8a1e681L); /* 23 */
		b = gg(b, c, d, a, x[4], 20, 0xe7d3fbc8L); /* 24 */
		a = gg(a, b, c, d, x[9], 5, 0x21e1cde6); /* 25 */
		d = gg(d, a, b, c, x[14], 9, 0xc33707d6L); /* 26 */
		c = gg(c, d, a, b, x[3], 14, 0xf4d50d87L); /* 27 */
		b = gg(b, c, d, a, x[8], 20, 0x455a14ed); /* 28 */
		a = gg(a, b, c, d, x[13], 5, 0xa9e3e905L); /* 29 */
		d = gg(d, a, b, c, x[2], 9, 0xfcefa3f8L); /* 30 */
		c = gg(c, d, a, b, x[7], 14, 0x676f02d9); /* 31 */
		b = gg(b, c, d, a, x[12], 20, 0x8d2a4c8aL); /* 32 */

		// round 3
		a = hh(a, b, c, d, x[5], 4, 0xfffa3942L); /* 33 */
		d = hh(d, a, b, c, x[8], 11, 0x8771f681L); /* 34 */
		c = hh(c, d, a, b, x[11], 16, 0x6d9d6122); /* 35 */
		b = hh(b, c, d, a, x[14], 23, 0xfde5380cL); /* 36 */
		a = hh(a, b, c, d, x[1], 4, 0xa4beea44L); /* 37 */
		d = hh(d, a, b, c, x[4], 11, 0x4bdecfa9); /* 38 */
		c = hh(c, d, a, b, x[7], 16, 0xf6bb4b60L); /* 39 */
		b = hh(b, c, d, a, x[10], 23, 0xbebfbc70L); /* 40 */
		a = hh(a, b, c, d, x[13], 4, 0x289b7ec6); /* 41 */
		d = hh(d, a, b, c, x[0], 11, 0xeaa127faL); /* 42 */
		c = hh(c, d, a, b, x[3], 16, 0xd4ef3085L); /* 43 */
		b = hh(b, c, d, a, x[6], 23, 0x04881d05); /* 44 */
		a = hh(a, b, c, d, x[9], 4, 0xd9d4d039L); /* 45 */
		d = hh(d, a, b, c, x[12], 11, 0xe6db99e5L); /* 46 */
		c = hh(c, d, a, b, x[15], 16, 0x1fa27cf8); /* 47 */
		b = hh(b, c, d, a, x[2], 23, 0xc4ac5665L); /* 48 */

		// round 4
		a = ii(a, b, c, d, x[0], 6, 0xf4292244L); /* 49 */
		d = ii(d, a, b, c, x[7], 10, 0x432aff97); /* 50 */
		c = ii(c, d, a, b, x[14], 15, 0xab9423a7L); /* 51 */
		b = ii(b, c, d, a, x[5], 21, 0xfc93a039L); /* 52 */
		a = ii(a, b, c, d, x[12], 6, 0x655b59c3); /* 53 */
		d = ii(d, a, b, c, x[3], 10, 0x8f0ccc92L); /* 54 */
		c = ii(c, d, a, b, x[10], 15, 0xffeff47dL); /* 55 */
		b = ii(b, c, d, a, x[1], 21, 0x85845dd1L); /* 56 */
		a = ii(a, b, c, d, x[8], 6, 0x6fa87e4f); /* 57 */
		d = ii(d, a, b, c, x[15], 10, 0xfe2ce6e0L); /* 58 */
		c = ii(c, d, a, b, x[6], 15, 0xa3014314L); /* 59 */
		b = ii(b, c, d, a, x[13], 21, 0x4e0811a1); /* 60 */
		a = ii(a, b, c, d, x[4], 6, 0xf7537e82L); /* 61 */
		d = ii(d, a, b, c, x[11], 10, 0xbd3af235L);/* 62 */
		c = ii(c, d, a, b, x[2], 15, 0x2ad7d2bb); /* 63 */
		b = ii(b, c, d, a, x[9], 21, 0xeb86d391L); /* 64 */

		// Adds this block's result into the chaining state used for the next block.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	/** decode longs values into bytes. 
	 * @param dest the dest byte array need to be coded
	 * @param source the source long array which need to be decode.
	 * @param len the number of bytes to write.
	 */
	private static void longsToBytes(byte[] dest, long[] source, int len) {
		int destLen = len;
		byte[] output = dest;
		long[] input = source;
		// Writes each long as 4 little-endian bytes taken from its low 32 bits, so len must be a
		// multiple of 4 and at most four times the source length.
		for (int i = 0, j = 0; j < destLen; i++, j += 4) {
			output[j] = (byte) (input[i] & 0xff);
			output[j + 1] = (byte) ((input[i] >>> 8) & 0xff);
			output[j + 2] = (byte) ((input[i] >>> 16) & 0xff);
			output[j + 3] = (byte) ((input[i] >>> 24) & 0xff);

		}
	}

	private static long toUnsigned(byte b) {
		// Maps -128..-1 to 128..255 so byte values combine without sign extension.
		long value = b < 0 ? b & 0xff : b;
		return value;
	}
}
