/*
 * Reads entries from a ZIP archive held wholly in memory, with its own inflater for deflate data.
 * The first extract call scans the local file headers from offset 0 and indexes each name; later
 * calls only look names up. Stored entries are copied out, and deflated entries go through
 * inflate. The bit-reading state lives in the offset, bits and nbits fields, which inflate,
 * getBits and decodeSymbol all share, so calls on one instance must not overlap.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ZipReader {

    // Deflate length/distance tables and code length order (RFC 1951)
    private static final int[] lengthExtraBits = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
    private static final int[] lengthBase = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
    private static final int[] distExtraBits = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    private static final int[] distBase = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] codeLengthOrder = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private byte[] data;
    /**
     * Next unread byte index; inflate resets it to the entry's data start.
     */
    private int offset;
    /**
     * bits holds the current byte and nbits how many of its low bits are already used (0 to 7).
     * When nbits is 0, the next read fetches a new byte.
     */
    private int bits;
    private int nbits;
    /**
     * Maps each name to {data offset, compressed size, size, method, scan index}; null until the
     * first extract.
     */
    private Hashtable entries;

    /**
     * Inflates raw deflate data read from dst at dst_offset into a new array of exactly dst_length
     * bytes, block by block until one has its final bit set. Output that would overrun throws
     * IllegalArgumentException, and truncated input runs off the array. Both are
     * RuntimeExceptions, which extract turns into null.
     */
    private byte[] inflate(byte[] dst, int dst_offset, int dst_length) {
        offset = dst_offset;
        int dp = 0;
        byte[] ddst = new byte[dst_length];
        nbits = bits = 0;
        int bfinal;
        do {
            int btype;
            bfinal = getBits(dst, 1);
            if ((btype = getBits(dst, 2)) == 0) {
                // Stored block: resetting nbits skips the rest of the current byte so the reads
                // start on a byte boundary. elen is read only to step past it.
                nbits = 0;
                int len = getBits(dst, 16);
                int elen = getBits(dst, 16);
                if (len > dst.length - offset || len > ddst.length - dp) {
                    throw new IllegalArgumentException();
                }
                System.arraycopy(dst, offset, ddst, dp, len);
                offset += len;
                dp += len;
            } else {
                int[] tree_hlit;
                int[] tree_hdist;
                if (btype == 2) {
                    // Dynamic header fields of 5, 5 and 4 bits give 257 to 288 literal/length
                    // codes, 1 to 32 distance codes and 4 to 19 code-length codes.
                    int nhlit = getBits(dst, 5) + 257;
                    int nhdist = getBits(dst, 5) + 1;
                    int nhclen = getBits(dst, 4) + 4;
                    // Code-length code lengths arrive in the permuted order of codeLengthOrder; unsent
                    // slots stay zero.
                    byte[] len = new byte[19];
                    for (int i = 0; i < nhclen; i++) {
                        len[codeLengthOrder[i]] = (byte) getBits(dst, 3);
                    }
                    int[] tree_bi = buildHuffmanTable(len, 18);
                    // Both length lists are one sequence: a repeat may run on from the literal/length
                    // lengths into the distance lengths.
                    byte[] all = readCodeLengths(dst, tree_bi, nhlit + nhdist);
                    len = new byte[nhlit];
                    System.arraycopy(all, 0, len, 0, nhlit);
                    // The second argument is the highest symbol index, so nhlit - 1 covers every
                    // literal/length symbol.
                    tree_hlit = buildHuffmanTable(len, nhlit - 1);
                    len = new byte[nhdist];
                    System.arraycopy(all, nhlit, len, 0, nhdist);
                    tree_hdist = buildHuffmanTable(len, nhdist - 1);
                } else {
                    int l;
                    byte[] lengths = new byte[288];
                    // Fixed code lengths: 8 for symbols 0 to 143, 9 for 144 to 255, 7 for 256 to
                    // 279 and 8 for 280 to 287. All 32 distance codes are 5 bits.
                    for (l = 144 - 1; l >= 0; l--) {
                        lengths[l] = 8;
                    }
                    for (l = 256 - 1; l >= 144; l--) {
                        lengths[l] = 9;
                    }
                    for (l = 280 - 1; l >= 256; l--) {
                        lengths[l] = 7;
                    }
                    for (l = 288 - 1; l >= 280; l--) {
                        lengths[l] = 8;
                    }
                    tree_hlit = buildHuffmanTable(lengths, 287);
                    lengths = new byte[32];
                    for (l = lengths.length - 1; l >= 0; l--) {
                        lengths[l] = 5;
                    }
                    tree_hdist = buildHuffmanTable(lengths, 31);
                }
                while (true) {
                    int length;
                    int symbol = decodeSymbol(dst, tree_hlit);
                    if (symbol != 256) {
                        if (symbol > 256) {
                            symbol -= 257;
                            // Symbols 257 to 285 map to indices 0 to 28. For example, 266 gives
                            // index 9: base 13 plus one extra bit, so a length of 13 or 14.
                            if (symbol > 28) {
                                throw new IllegalArgumentException();
                            }
                            length = lengthBase[symbol];
                            int bits;
                            if ((bits = lengthExtraBits[symbol]) > 0) {
                                length += getBits(dst, bits);
                            }
                            int offset = decodeSymbol(dst, tree_hdist);
                            // For example, distance code 4 has base 5 plus one extra bit, so a
                            // distance of 5 or 6.
                            if (offset > 29) {
                                throw new IllegalArgumentException();
                            }
                            int distance = distBase[offset];
                            if ((bits = distExtraBits[offset]) > 0) {
                                distance += getBits(dst, bits);
                            }
                            if (distance > dp || length > ddst.length - dp) {
                                throw new IllegalArgumentException();
                            }
                            int index = dp - distance;
                            // When distance < length, source and target overlap, so the copy goes
                            // in chunks, doubling each time because the output repeats with that
                            // period. For distance 1, length 5 at dp 10: copy 1 byte, then 2, then
                            // the last 2 from index 9, leaving five copies of byte 9.
                            while (distance < length) {
                                System.arraycopy(ddst, index, ddst, dp, distance);
                                dp += distance;
                                length -= distance;
                                distance <<= 1;
                            }
                            System.arraycopy(ddst, index, ddst, dp, length);
                            dp += length;
                        } else {
                            ddst[dp++] = (byte) symbol;
                        }
                    } else {
                        break;
                    }
                }
            }
        } while (bfinal == 0);
        return ddst;
    }

    /**
     * Returns the next length bits, least significant first. top8 is the unread rest of the
     * current byte, or a fresh byte; whole bytes are then ORed in above it. For example, with
     * nbits 5 and length 6, 3 old bits are kept, one new byte is shifted by 3, nbits becomes (6 +
     * 5) & 7 = 3, and the mask keeps 6 bits.
     */
    private final int getBits(byte[] src, int length) {
        int top8;
        if (nbits == 0) {
            top8 = src[offset++] & 255;
            bits = top8;
        } else {
            top8 = bits >> nbits;
        }
        int result = top8;
        for (int i = 8 - nbits; i < length; i += 8) {
            bits = src[offset++] & 255;
            result |= bits << i;
        }
        nbits = length + nbits & 7;
        return result & ((1 << length) - 1);
    }

    /**
     * Walks the tree one bit at a time. A 0 bit follows the child index in the high 16 bits of the
     * current slot, a 1 bit the index in the low 16 bits. The walk ends at a slot with the sign
     * bit set, whose low 16 bits are the symbol.
     */
    private final int decodeSymbol(byte[] src, int[] huff) {
        int bit = huff[0];
        while (true) {
            if (bit < 0) {
                break;
            }
            if (nbits == 0) {
                bits = src[offset++] & 255;
            }
            if ((bits & (1 << nbits)) == 0) {
                bit = huff[bit >> 16];
            } else {
                bit = huff[bit & 65535];
            }
            // nbits wraps from 7 to 0, so the next bit comes from a new byte.
            nbits = nbits + 1 & 7;
        }
        return bit & 65535;
    }

    /**
     * Symbols 0 to 15 are lengths. 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10
     * zeros and 18 writes 11 to 138 zeros; last keeps the previous length written. A run past cnt
     * throws ArrayIndexOutOfBoundsException.
     */
    private final byte[] readCodeLengths(byte[] src, int[] hcl, int cnt) {
        byte[] len = new byte[cnt];
        int last = 0;
        for (int i = 0, j; i < cnt; last = j) {
            j = decodeSymbol(src, hcl);
            if (j < 16) {
                len[i++] = (byte) j;
            } else {
                int tmp;
                if (j == 16) {
                    tmp = getBits(src, 2) + 3;
                    j = last;
                } else {
                    if (j == 17) {
                        tmp = getBits(src, 3) + 3;
                    } else {
                        tmp = getBits(src, 7) + 11;
                    }
                    j = 0;
                }
                while (tmp-- > 0) {
                    len[i++] = (byte) j;
                }
            }
        }
        return len;
    }

    /**
     * Builds a decoding tree for symbols 0 to llen from their code lengths, using canonical codes.
     * Lengths are counted, the first code of each length is worked out, and symbols take
     * successive codes in order. Slot 0 is the root, and new slots are handed out from 1 upward.
     * An inner slot packs its 0 child into the high 16 bits and its 1 child into the low 16 bits;
     * a leaf is Integer.MIN_VALUE | symbol.
     */
    private static final int[] buildHuffmanTable(byte[] bl, int llen) {
        int nltc = bl.length;
        int[] bl_count = new int[17];
        int i;
        for (i = 0; i < nltc; i++) {
            ++bl_count[bl[i]];
        }
        // Length 0 marks an unused symbol and must not shift the first codes.
        bl_count[0] = 0;
        int[] next_code = new int[17];
        int code = 0;
        for (i = 1; i <= 16; i++) {
            // Operator precedence makes this (code + count) << 1. For lengths {2,1,3,3}, next_code
            // is 0, 2 and 6 for lengths 1, 2 and 3. Symbol 1 gets 0, symbol 0 gets 10, and symbols
            // 2 and 3 get 110 and 111.
            code = code + bl_count[i - 1] << 1;
            next_code[i] = code;
        }
        // A full tree with llen + 1 leaves needs 2 * llen + 1 slots.
        int[] table = new int[(llen << 1) + 16];
        i = 1;
        for (int n = 0; n <= llen; n++) {
            int len;
            if ((len = bl[n]) != 0) {
                code = next_code[len]++;
                int r = 0;
                // Walks the code from its top bit down, creating inner slots on first use.
                for (int j = len - 1; j >= 0; j--) {
                    int tmp;
                    if ((tmp = code & 1 << j) == 0) {
                        if ((tmp = table[r] >> 16) == 0) {
                            table[r] |= i << 16;
                            r = i++;
                        } else {
                            r = tmp;
                        }
                    } else if ((tmp = table[r] & '\uffff') == 0) {
                        table[r] |= i;
                        r = i++;
                    } else {
                        r = tmp;
                    }
                }
                table[r] = (int) (Integer.MIN_VALUE | n);
            }
        }
        return table;
    }

    public ZipReader(byte[] dataArray) {
        setData(dataArray);
    }

    public ZipReader(InputStream stream) throws IOException {
        setData(readAll(stream));
    }

    private ZipReader setData(byte[] data) {
        this.data = data;
        entries = null;
        return this;
    }

    /**
     * Builds the index only on the first call. Unknown names give null, and a zero compressed size
     * gives an empty array whatever the method.
     */
    public final byte[] extract(String id) {
        if (entries == null) {
            Hashtable table;
            if ((table = entries) == null) {
                table = entries = new Hashtable();
                // Scan the local file headers and index each entry by name
                int i = 0;
                int signature;
                int csize;
                int next;
                int descriptor;
                // The scan stops at the first position without the local header signature, or when
                // fewer than 30 bytes remain.
                for (int p = 0; p <= data.length - 30 && (signature = readLittleEndian(data, p, 4)) == 0x04034b50; p = next + csize + descriptor) {
                    // Offsets follow the local header layout: flags at 6, method at 8, compressed
                    // size at 18, size at 22, name and extra lengths at 26 and 28.
                    final int flags = readLittleEndian(data, p + 6, 2);
                    p += 8;
                    final int method = readLittleEndian(data, p, 2);
                    p += 10;
                    csize = readLittleEndian(data, p, 4);
                    p += 4;
                    int size = readLittleEndian(data, p, 4);
                    p += 4;
                    final int nmlen = readLittleEndian(data, p, 2);
                    p += 2;
                    final int exlen = readLittleEndian(data, p, 2);
                    p += 2;
                    // Sizes that do not fit the data end the scan; entries indexed so far are
                    // kept.
                    if (csize < 0 || nmlen + exlen > data.length - p || csize > data.length - p - (nmlen + exlen)) {
                        break;
                    }
                    // Name bytes are decoded with the platform default charset.
                    final String fileName = new String(data, p, nmlen);
                    next = p + (nmlen + exlen);
                    descriptor = 0;
                    // Flag bit 3 (streaming mode): the sizes here are zero and follow the data in a
                    // data descriptor (signature, crc, compressed size, size), the first one whose
                    // compressed size is its distance from the data.
                    for (int q = next; (flags & 8) != 0 && descriptor == 0 && q <= data.length - 16; q++) {
                        if (readLittleEndian(data, q, 4) == 0x08074b50 && readLittleEndian(data, q + 8, 4) == q - next) {
                            csize = q - next;
                            size = readLittleEndian(data, q + 12, 4);
                            descriptor = 16;
                        }
                    }
                    // A repeated name keeps its last entry.
                    table.put(fileName, new int[]{next, csize, size, method, i++});
                }
            }
            Vector names = new Vector(table.size());
            final Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                names.addElement((String) keys.nextElement());
            }
        }
        int[] entry;
        if ((entry = (int[]) entries.get(id)) == null) {
            return null;
        }
        if (entry[1] == 0) {
            return new byte[0];
        }
        if (entry[2] < 0) {
            return null;
        }
        // Method 0 copies size bytes as they are, and refuses a size larger than the compressed
        // size.
        if (entry[3] == 0) {
            if (entry[2] > entry[1]) {
                return null;
            }
            final byte[] array;
            System.arraycopy(data, entry[0], array = new byte[entry[2]], 0, entry[2]);
            return array;
        }
        byte[] array;
        // Only method 8 is inflated; any other method gives null.
        if (entry[3] == 8) {
            // deflate cannot expand data by more than 1032:1
            if ((long) entry[2] > (long) entry[1] * 1032L) {
                return null;
            }
            try {
                array = inflate(data, entry[0], entry[2]);
            } catch (RuntimeException e) {
                array = null;
            }
        } else {
            array = null;
        }
        return array;
    }

    /**
     * Combines len bytes, least significant first. A 4-byte value with its top bit set comes out
     * negative, which the csize < 0 and entry[2] < 0 checks catch.
     */
    private static final int readLittleEndian(byte[] data, int off, int len) {
        int res = 0;
        int c;
        for (int i = off, sh = 0; i < off + len; i++, sh += 8) {
            c = (data[i] & 255) << sh;
            res |= c;
        }
        return res;
    }

    private static final byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] b = new byte[10000];
        int l = 0;
        // Reads in 10000-byte chunks until read returns 0 or -1.
        while ((l = stream.read(b)) > 0) {
            baos.write(b, 0, l);
        }
        return baos.toByteArray();
    }
}
