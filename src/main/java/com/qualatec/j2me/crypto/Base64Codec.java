/*
 * Converts bytes to and from the standard BASE64 alphabet (A-Z, a-z, 0-9, '+', '/', with '='
 * padding), using two lookup tables built once in the static initializer. encode works on whole
 * 3-byte groups, then pads a final 1- or 2-byte remainder, and it inserts no line breaks. decode
 * first strips every byte that is neither in the alphabet nor '='. It then turns each group of
 * four characters back into up to three bytes.
 */
package com.qualatec.j2me.crypto;

/**
 * BASE64 encoding and decoding.
 */
public final class Base64Codec {

  private static byte[] newline = "\r\n".getBytes();

  private static byte[] decodeTable = null;

  private static byte[] encodeTable = null;

  static {
    // Every entry starts as -1, meaning the byte is not in the alphabet, and decode relies on that
    // marker. Only indices 0..127 are ever read, because decode rejects negative bytes first.
    decodeTable = new byte[255];
    for (int i = 0; i < 255; i++) {
      decodeTable[i] = (byte) -1;
    }
    for (int ascii = 90; ascii >= 65; ascii--) {
      decodeTable[ascii] = (byte) (ascii - 65);
    }

    for (int ascii = 122; ascii >= 97; ascii--) {
      decodeTable[ascii] = (byte) (ascii - 97 + 26);
    }

    for (int ascii = 57; ascii >= 48; ascii--) {
      decodeTable[ascii] = (byte) (ascii - 48 + 52);
    }

    decodeTable[43] = (byte) 62;
    decodeTable[47] = (byte) 63;

    encodeTable = new byte[64];

    for (int bcode = 0; bcode <= 25; bcode++) {
      encodeTable[bcode] = (byte) (bcode + 65);
    }

    for (int bcode = 26, i = 0; bcode <= 51; bcode++, i++) {
      encodeTable[bcode] = (byte) (i + 97);
    }

    for (int bcode = 52, i = 0; bcode <= 61; bcode++, i++) {
      encodeTable[bcode] = (byte) (i + 48);
    }

    encodeTable[62] = (byte) 43;
    encodeTable[63] = (byte) 47;
  }

  /**
   * Encodes data to BASE64.
   * @param data the bytes to encode
   * @return the BASE64 encoded bytes
   */
  public static byte[] encode(byte[] data) {
    // The output holds four characters per started 3-byte group. One byte gives 8 bits: left 8,
    // count 0, so 4 characters. Three bytes give left 0, count 1, also 4 characters. Four bytes
    // give 8 characters.
    int nBit = data.length << 3;
    int left = nBit % 24;
    int count = nBit / 24;
    byte[] encoded = null;

    if (left != 0) {
      encoded = new byte[(count + 1) << 2];
    } else {
      encoded = new byte[count << 2];
    }

    int i = 0;

    int j = 0;

    for (; i < count; i++) {
      int idx = i * 3;
      byte byte0 = data[idx++];
      byte byte1 = data[idx++];
      byte byte2 = data[idx];
      byte b4 = (byte) (byte0 & 0x03);
      byte b6 = (byte) (byte0 & 0xffffff80);
      // Java's >> sign-extends a negative byte, and the XOR clears the copied sign bits so the
      // index stays in 0..63. For 0xFF, -1 >> 2 is -1, and XOR 0xC0 leaves 0x3F, which is index
      // 63.
      byte b00 = (b6 == 0) ? (byte) (byte0 >> 2)
          : (byte) ((byte0 >> 2) ^ 0xc0);
      b6 = (byte) (byte1 & 0xffffff80);
      byte b01 = (b6 == 0) ? (byte) (byte1 >> 4)
          : (byte) ((byte1 >> 4) ^ 0xf0);
      b6 = (byte) (byte2 & 0xffffff80);
      byte b02 = (b6 == 0) ? (byte) (byte2 >> 6)
          : (byte) ((byte2 >> 6) ^ 0xfc);
      // Each middle character joins the low bits of one byte with the high bits of the next. The
      // second character puts byte0's low 2 bits above byte1's high 4 bits. The third puts byte1's
      // low 4 bits above byte2's high 2 bits.
      b4 = (byte) (b4 << 4);
      encoded[j++] = encodeTable[b00];
      encoded[j++] = encodeTable[(b01 | b4)];
      b4 = (byte) (byte1 & 0x0f);
      b4 = (byte) (b4 << 2);
      encoded[j++] = encodeTable[(b02 | b4)];
      b4 = (byte) (byte2 & 0x3f);
      encoded[j++] = encodeTable[b4];
    }
    // generate last four byte.

    i *= 3;

    // One leftover byte yields two characters and two '=' (61) pad characters; two leftover bytes
    // yield three characters and one '='.
    if (left == 8) {
      byte byte0 = data[i];
      byte b4 = (byte) (byte0 & 0x03);
      byte b6 = (byte) (byte0 & 0xffffff80);
      byte b00 = (b6 == 0) ? (byte) (byte0 >> 2)
          : (byte) ((byte0 >> 2) ^ 0xc0);
      encoded[j++] = encodeTable[b00];
      b4 = (byte) (b4 << 4);
      encoded[j++] = encodeTable[b4];
      encoded[j++] = 61;
      encoded[j++] = 61;
    } else if (left == 16) {
      byte byte0 = data[i];
      byte byte1 = data[i + 1];
      byte b4 = (byte) (byte1 & 0x0f);
      b4 = (byte) (b4 << 2);
      byte b6 = (byte) (byte0 & 0x03);
      byte b00 = (byte0 & 0xffffff80) == 0 ? (byte) (byte0 >> 2)
          : (byte) ((byte0 >> 2) ^ 0xc0);
      byte b01 = (byte1 & 0xffffff80) == 0 ? (byte) (byte1 >> 4)
          : (byte) ((byte1 >> 4) ^ 0xf0);
      b6 = (byte) (b6 << 4);
      encoded[j++] = encodeTable[b00];
      encoded[j++] = encodeTable[(b6 | b01)];
      encoded[j++] = encodeTable[b4];
      encoded[j++] = 61;
    }
    return encoded;
  }

  /**
   * Decodes BASE64 data; characters outside the BASE64 alphabet are skipped.
   * @param encoded the BASE64 encoded bytes
   * @return the decoded bytes
   */
  public static byte[] decode(byte[] encoded) {
    int j = 0;
    byte[] buff = new byte[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      // Negative bytes are tested first so they never index the table, and '=' is kept so the
      // padding position can be found below.
      boolean valid = (encoded[i] == '=') ? true : (encoded[i] >= 0 && decodeTable[encoded[i]] != -1);
      if (valid) {
        buff[j++] = encoded[i];
      }
    }

    byte[] cleanEncoded = new byte[j];
    System.arraycopy(buff, 0, cleanEncoded, 0, j);

    // Check special case
    if (cleanEncoded.length == 0) {
      return new byte[0];
    }

    // A last group of 2 or 3 characters (padding left out) is read as if padded with '='.
    int quadCount = (cleanEncoded.length + 2) / 4;
    int d = 0;

    // Find the last character that is not padding.
    for (int dataLen = cleanEncoded.length; dataLen != 0; dataLen--) {
      if (cleanEncoded[dataLen - 1] != '=') {
        // Each full group of 4 characters gives 3 bytes, so the size is the number of non-padding
        // characters minus the number of groups. "TWE=" has 3 such characters and 1 group, giving
        // 2 bytes; "TWFu" gives 4 - 1 = 3.
        byte[] decoded = new byte[dataLen - quadCount];
        for (int q = 0; q < quadCount; q++) {
          int idx = q << 2;
          // Positions past the end of an unpadded last group are read as '=', so they fall into
          // the shorter branches below.
          byte c2 = idx + 2 < cleanEncoded.length ? cleanEncoded[idx + 2] : (byte) '=';
          byte c3 = idx + 3 < cleanEncoded.length ? cleanEncoded[idx + 3] : (byte) '=';
          byte b0 = decodeTable[cleanEncoded[idx]];
          byte b1 = decodeTable[cleanEncoded[idx + 1]];
          if (c2 != '=' && c3 != '=') {
            byte b2 = decodeTable[c2];
            byte b3 = decodeTable[c3];
            decoded[d] = (byte) (b0 << 2 | b1 >> 4);
            decoded[d + 1] = (byte) ((b1 & 0xf) << 4 | b2 >> 2 & 0xf);
            decoded[d + 2] = (byte) (b2 << 6 | b3);
          } else if (c2 == '=') {
            // There will be just one byte.
            decoded[d] = (byte) (b0 << 2 | b1 >> 4);
          } else if (c3 == '=') {
            // There will be two bytes.
            byte b2 = decodeTable[c2];
            decoded[d] = (byte) (b0 << 2 | b1 >> 4);
            decoded[d + 1] = (byte) ((b1 & 0xf) << 4 | b2 >> 2 & 0xf);
          }
          d += 3;
        }
        return decoded;
      }
    }
    // Reached only when every kept character is '='.
    return new byte[0];
  }
}
