/*
 * Decompresses a GZIP member held in a byte array into a new array whose size is taken from the
 * member's trailer. inflate skips the header, then reads each DEFLATE block: stored blocks are
 * copied, and for the others it builds Huffman trees with buildHuffmanTable and decodes literals
 * and back-references with decodeSymbol. All helpers share one bit cursor in static fields.
 * bytePos is the next byte to fetch, bitBuffer holds the current byte, and bitCount is how many of
 * that byte's bits are already used. inflate resets the cursor before any read.
 */
package unnamed;

import java.io.IOException;

public final class GzipInflater {

    /**
     * Length and distance decoding tables, indexed by length code minus 257 or by distance code,
     * plus the order in which the code-length code lengths are sent; all are filled in the static
     * block.
     */
    private static final int[] lengthExtraBits;
    private static final int[] lengthBase;
    private static final int[] distExtraBits;
    private static final int[] distBase;
    private static final int[] codeLengthOrder;
    private static int bytePos;
    private static int bitBuffer;
    private static int bitCount;

    public static byte[] inflate(byte[] data, int offset, int length) throws IOException {
        int end = Math.min(offset + length, data.length);
        bytePos = offset;
        bitCount = 0;
        bitBuffer = 0;
        // The first two bytes, read low byte first, must match the GZIP signature, and the method
        // byte must be 8 (deflate).
        if (readBits(data, 16) != '\u8b1f' || readBits(data, 8) != 8) {
            throw new IOException("Invalid GZIP format");
        } else {
            int headerFlags = readBits(data, 8);
            // Skips the modification time, extra flags and OS bytes.
            bytePos += 6;
            // Flag 4 adds a field prefixed by its 16-bit length, flags 8 and 16 each add a
            // zero-terminated string, and flag 2 adds a two-byte header checksum.
            if ((headerFlags & 4) != 0) {
                bytePos += readBits(data, 16);
            }

            if ((headerFlags & 8) != 0) {
                while(data[bytePos++] != 0) {
                    ;
                }
            }

            if ((headerFlags & 16) != 0) {
                while(data[bytePos++] != 0) {
                    ;
                }
            }

            if ((headerFlags & 2) != 0) {
                bytePos += 2;
            }

            int dataStart = bytePos;
            if (end - 4 < dataStart) {
                throw new IOException("Invalid GZIP format");
            }
            // The uncompressed size is stored in the last four bytes of the range
            bytePos = end - 4;
            // The low half is read first, so trailer bytes 10 27 00 00 give 0x2710 = 10000 output
            // bytes; a value with the top bit set is rejected before allocation.
            int outputSize = readBits(data, 16) | readBits(data, 16) << 16;
            if (outputSize < 0) {
                throw new IOException("Invalid GZIP size");
            }
            byte[] output = new byte[outputSize];
            int outPos = 0;
            bytePos = dataStart;

            int lastBlock;
            do {
                // Each block starts with a last-block bit and a two-bit type: 0 is stored, 2 is
                // dynamic codes, and other values take the fixed-code branch.
                lastBlock = readBits(data, 1);
                int blockType;
                switch (blockType = readBits(data, 2)) {
                    case 0:
                        // Stored data starts on a byte boundary, so the unused bits of the current
                        // byte are dropped; the second 16-bit field, the complement of the length,
                        // is read and ignored.
                        bitCount = 0;
                        int storedLength = readBits(data, 16);
                        readBits(data, 16);
                        if (storedLength > data.length - bytePos || storedLength > output.length - outPos) {
                            throw new IOException("Invalid GZIP block length");
                        }
                        System.arraycopy(data, bytePos, output, outPos, storedLength);
                        bytePos += storedLength;
                        outPos += storedLength;
                        // continue jumps to the loop condition, so a stored last block ends
                        // decoding.
                        continue;
                    default:
                        int[] literalTable;
                        int[] distTable;
                        if (blockType == 2) {
                            // Header counts are stored minus their minimum; for example, 5 bits
                            // holding 29 give 286 literal/length codes.
                            int literalCount = readBits(data, 5) + 257;
                            int distCount = readBits(data, 5) + 1;
                            int codeLengthCount = readBits(data, 4) + 4;
                            byte[] codeLengths = new byte[19];

                            for(int i = 0; i < codeLengthCount; ++i) {
                                // Code-length code lengths arrive in codeLengthOrder's permuted
                                // order; slots that are not sent stay 0 and get no code.
                                codeLengths[codeLengthOrder[i]] = (byte)readBits(data, 3);
                            }

                            int[] codeLengthTable = buildHuffmanTable(codeLengths, 18);
                            // One sequence for both tables: a repeat may run on into the distance lengths.
                            byte[] allLengths = readCodeLengths(data, codeLengthTable, literalCount + distCount);
                            byte[] literalLengths = new byte[literalCount];
                            System.arraycopy(allLengths, 0, literalLengths, 0, literalCount);
                            literalTable = buildHuffmanTable(literalLengths, literalCount - 1);
                            byte[] distLengths = new byte[distCount];
                            System.arraycopy(allLengths, literalCount, distLengths, 0, distCount);
                            distTable = buildHuffmanTable(distLengths, distCount - 1);
                        } else {
                            // Fixed codes give literals 0–143 8 bits, 144–255 9 bits, 256–279 7
                            // bits and 280–287 8 bits; all 32 distance codes take 5 bits.
                            byte[] literalLengths = new byte[288];

                            for(int i = 0; i < 144; ++i) {
                                literalLengths[i] = 8;
                            }

                            for(int i = 144; i < 256; ++i) {
                                literalLengths[i] = 9;
                            }

                            for(int i = 256; i < 280; ++i) {
                                literalLengths[i] = 7;
                            }

                            for(int i = 280; i < 288; ++i) {
                                literalLengths[i] = 8;
                            }

                            literalTable = buildHuffmanTable(literalLengths, 287);
                            byte[] distLengths = new byte[32];

                            for(int i = 0; i < distLengths.length; ++i) {
                                distLengths[i] = 5;
                            }

                            distTable = buildHuffmanTable(distLengths, 31);
                        }

                        int symbol;
                        // Symbol 256 ends the block; a lower symbol is a literal byte, and a
                        // higher one is a length code followed by a distance code.
                        while((symbol = decodeSymbol(data, literalTable)) != 256) {
                            if (symbol > 256) {
                                symbol -= 257;
                                if (symbol >= 29) {
                                    throw new IOException("Invalid GZIP length code");
                                }
                                // For example, symbol 266 becomes index 9: base 13 plus one extra
                                // bit gives a length of 13 or 14.
                                int matchLength = lengthBase[symbol];
                                int extraBits;
                                if ((extraBits = lengthExtraBits[symbol]) > 0) {
                                    matchLength += readBits(data, extraBits);
                                }

                                int distSymbol = decodeSymbol(data, distTable);
                                if (distSymbol >= distBase.length) {
                                    throw new IOException("Invalid GZIP distance code");
                                }
                                int distance = distBase[distSymbol];
                                if ((extraBits = distExtraBits[distSymbol]) > 0) {
                                    distance += readBits(data, extraBits);
                                }

                                // The distance may not reach before the start of the output, and
                                // the match must fit in the preallocated array.
                                if (distance > outPos || matchLength > output.length - outPos) {
                                    throw new IOException("Invalid GZIP distance");
                                }

                                int copyFrom = outPos - distance;

                                // The source may overlap the destination, so each pass copies the
                                // whole repeated span written so far and then doubles it. For
                                // example, with outPos 10, distance 2 and length 7: copy 2 (outPos
                                // 12, 5 left, distance 4), copy 4 (outPos 16, 1 left, distance 8),
                                // then copy the final 1 from position 8, all repeating the
                                // two-byte pattern.
                                for(; distance < matchLength; matchLength -= distance, distance <<= 1) {
                                    System.arraycopy(output, copyFrom, output, outPos, distance);
                                    outPos += distance;
                                }

                                System.arraycopy(output, copyFrom, output, outPos, matchLength);
                                outPos += matchLength;
                            } else {
                                // The trailer size caps the output; a literal past it is an error
                                // rather than a reason to grow the array.
                                if (outPos >= output.length) {
                                    throw new IOException("Invalid GZIP size");
                                }
                                output[outPos++] = (byte)symbol;
                            }
                        }
                }
            } while(lastBlock == 0 && bytePos < end);

            return output;
        }
    }

    /**
     * Returns count bits, least significant first, spanning bytes as needed. For example, with
     * bitCount 5 and count 6, three bits come from the current byte, shift 3 fetches the next byte
     * for the rest, bitCount becomes (5+6)&7 = 3, and the result is masked to 6 bits. A new
     * bitCount of 0 means the last byte was fully used.
     */
    private static int readBits(byte[] data, int count) {
        int value;
        if (bitCount == 0) {
            value = bitBuffer = data[bytePos++] & 255;
        } else {
            value = bitBuffer >> bitCount;
        }

        for(int shift = 8 - bitCount; shift < count; shift += 8) {
            bitBuffer = data[bytePos++] & 255;
            value |= bitBuffer << shift;
        }

        bitCount = bitCount + count & 7;
        return value & (1 << count) - 1;
    }

    /**
     * Walks the tree built by buildHuffmanTable one bit at a time: a clear bit follows the high 16
     * bits of the entry and a set bit the low 16, until it reaches an entry with the sign bit set,
     * whose low 16 bits are the symbol. Bits are taken straight from the shared cursor, not
     * through readBits.
     */
    private static int decodeSymbol(byte[] data, int[] table) {
        int node = table[0];
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = data[bytePos++] & 255;
            }

            node = (bitBuffer & 1 << bitCount) == 0 ? table[node >> 16] : table[node & '\uffff'];
            bitCount = bitCount + 1 & 7;
        }

        return node & '\uffff';
    }

    /**
     * Decodes count code lengths with the code-length tree. Symbols 0–15 are lengths, 16 repeats
     * the previous length 3–6 times, 17 writes 3–10 zeros and 18 writes 11–138 zeros. For example,
     * 7 followed by 16 with extra bits 1 gives four more 7s.
     */
    private static byte[] readCodeLengths(byte[] data, int[] table, int count) {
        byte[] lengths = new byte[count];
        int pos = 0;
        int previous = 0;

        while(pos < count) {
            int symbol;
            if ((symbol = decodeSymbol(data, table)) >= 16) {
                int repeat;
                if (symbol == 16) {
                    repeat = 3 + readBits(data, 2);
                    symbol = previous;
                } else {
                    if (symbol == 17) {
                        repeat = 3 + readBits(data, 3);
                    } else {
                        repeat = 11 + readBits(data, 7);
                    }
                    symbol = 0;
                }

                while(repeat-- > 0) {
                    lengths[pos++] = (byte)symbol;
                }
            } else {
                lengths[pos++] = (byte)symbol;
            }
            previous = symbol;
        }

        return lengths;
    }

    /**
     * Builds a canonical Huffman tree as an int array: count the codes of each length, take each
     * length's first code, then give symbols consecutive codes in index order. For example,
     * lengths {2,1,3,3} give first codes 0, 2 and 6 for lengths 1–3, so symbol 1 is 0, symbol 0 is
     * 10, and symbols 2 and 3 are 110 and 111. Zero-length symbols are not counted, so they do not
     * shift the other codes.
     */
    private static int[] buildHuffmanTable(byte[] lengths, int maxSymbol) {
        int[] lengthCounts = new int[17];

        for(int i = 0; i < lengths.length; ++i) {
            ++lengthCounts[lengths[i]];
        }

        int code = 0;
        lengthCounts[0] = 0;
        int[] nextCode = new int[17];

        for(int bits = 1; bits <= 16; ++bits) {
            // Parsed as (code + lengthCounts[bits-1]) << 1.
            nextCode[bits] = code = code + lengthCounts[bits - 1] << 1;
        }

        // Entry 0 is the root; each internal node packs its 0-child index in the high 16 bits and
        // its 1-child index in the low 16, with 0 meaning no child yet, and code bits are walked
        // most significant first.
        int[] tree = new int[(maxSymbol << 1) + 16];
        int nextNode = 1;

        for(int symbol = 0; symbol <= maxSymbol; ++symbol) {
            byte length;
            if ((length = lengths[symbol]) != 0) {
                int symbolCode = nextCode[length]++;
                int node = 0;

                for(int bit = length - 1; bit >= 0; --bit) {
                    int child;
                    if ((symbolCode & 1 << bit) == 0) {
                        if ((child = tree[node] >> 16) == 0) {
                            tree[node] |= nextNode << 16;
                            node = nextNode++;
                        } else {
                            node = child;
                        }
                    } else if ((child = tree[node] & '\uffff') == 0) {
                        tree[node] |= nextNode;
                        node = nextNode++;
                    } else {
                        node = child;
                    }
                }

                // Integer.MIN_VALUE marks a leaf, which decodeSymbol detects as a negative entry.
                tree[node] = Integer.MIN_VALUE | symbol;
            }
        }

        return tree;
    }

    static {
        int[] table = new int[31];
        table[8] = 1;
        table[9] = 1;
        table[10] = 1;
        table[11] = 1;
        table[12] = 2;
        table[13] = 2;
        table[14] = 2;
        table[15] = 2;
        table[16] = 3;
        table[17] = 3;
        table[18] = 3;
        table[19] = 3;
        table[20] = 4;
        table[21] = 4;
        table[22] = 4;
        table[23] = 4;
        table[24] = 5;
        table[25] = 5;
        table[26] = 5;
        table[27] = 5;
        table[29] = 99;
        table[30] = 99;
        lengthExtraBits = table;
        table = new int[31];
        table[0] = 3;
        table[1] = 4;
        table[2] = 5;
        table[3] = 6;
        table[4] = 7;
        table[5] = 8;
        table[6] = 9;
        table[7] = 10;
        table[8] = 11;
        table[9] = 13;
        table[10] = 15;
        table[11] = 17;
        table[12] = 19;
        table[13] = 23;
        table[14] = 27;
        table[15] = 31;
        table[16] = 35;
        table[17] = 43;
        table[18] = 51;
        table[19] = 59;
        table[20] = 67;
        table[21] = 83;
        table[22] = 99;
        table[23] = 115;
        table[24] = 131;
        table[25] = 163;
        table[26] = 195;
        table[27] = 227;
        table[28] = 258;
        lengthBase = table;
        table = new int[30];
        table[4] = 1;
        table[5] = 1;
        table[6] = 2;
        table[7] = 2;
        table[8] = 3;
        table[9] = 3;
        table[10] = 4;
        table[11] = 4;
        table[12] = 5;
        table[13] = 5;
        table[14] = 6;
        table[15] = 6;
        table[16] = 7;
        table[17] = 7;
        table[18] = 8;
        table[19] = 8;
        table[20] = 9;
        table[21] = 9;
        table[22] = 10;
        table[23] = 10;
        table[24] = 11;
        table[25] = 11;
        table[26] = 12;
        table[27] = 12;
        table[28] = 13;
        table[29] = 13;
        distExtraBits = table;
        int[] bases = new int[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025,
                1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
        distBase = bases;
        table = new int[19];
        table[0] = 16;
        table[1] = 17;
        table[2] = 18;
        table[4] = 8;
        table[5] = 7;
        table[6] = 9;
        table[7] = 6;
        table[8] = 10;
        table[9] = 5;
        table[10] = 11;
        table[11] = 4;
        table[12] = 12;
        table[13] = 3;
        table[14] = 13;
        table[15] = 2;
        table[16] = 14;
        table[17] = 1;
        table[18] = 15;
        codeLengthOrder = table;
    }
}
