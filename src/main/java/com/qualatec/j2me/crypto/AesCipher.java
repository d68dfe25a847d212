/*
 * Encrypts and decrypts byte arrays with the AES block cipher, using 16-byte blocks and a key
 * taken from the characters of a string, through static encrypt and decrypt calls on one shared
 * instance. Each call first expands the key into roundKeys. It then cuts the data into blocks,
 * which encryptBlock or decryptBlock carry through a row-major state built by toState and
 * flattened by fromState. Every whole block is transformed on its own with the same schedule.
 * Input shorter than a block is zero-padded. Other lengths that aren't a multiple of 16 move part
 * of the first ciphertext block into the second, so the output is as long as the input.
 */
package com.qualatec.j2me.crypto;

public final class AesCipher {

    /**
     * Discrete logarithms in GF(2^8) used by gfMultiply; logTable[0] is a placeholder because zero
     * has no logarithm, and gfMultiply returns before reading it.
     */
    private static char[] logTable = new char[]{0, 0, 25, 1, 50, 2, 26, 198, 75, 199, 27, 104, 51, 238, 223, 3, 100, 4, 224, 14, 52, 141, 129, 239, 76, 113, 8, 200, 248, 105, 28, 193, 125, 194, 29, 181, 249, 185, 39, 106, 77, 228, 166, 114, 154, 201, 9, 120, 101, 47, 138, 5, 33, 15, 225, 36, 18, 240, 130, 69, 53, 147, 218, 142, 150, 143, 219, 189, 54, 208, 206, 148, 19, 92, 210, 241, 64, 70, 131, 56, 102, 221, 253, 48, 191, 6, 139, 98, 179, 37, 226, 152, 34, 136, 145, 16, 126, 110, 72, 195, 163, 182, 30, 66, 58, 107, 40, 84, 250, 133, 61, 186, 43, 121, 10, 21, 155, 159, 94, 202, 78, 212, 172, 229, 243, 115, 167, 87, 175, 88, 168, 80, 244, 234, 214, 116, 79, 174, 233, 213, 231, 230, 173, 232, 44, 215, 117, 122, 235, 22, 11, 245, 89, 203, 95, 176, 156, 169, 81, 160, 127, 12, 246, 111, 23, 196, 73, 236, 216, 67, 31, 45, 164, 118, 123, 183, 204, 187, 62, 90, 251, 96, 177, 134, 59, 82, 161, 108, 170, 85, 41, 157, 151, 178, 135, 144, 97, 190, 220, 252, 188, 149, 207, 205, 55, 63, 91, 209, 83, 57, 132, 60, 65, 162, 109, 71, 20, 42, 158, 93, 86, 242, 211, 171, 68, 17, 146, 217, 35, 32, 46, 137, 180, 124, 184, 38, 119, 153, 227, 165, 103, 74, 237, 222, 197, 49, 254, 24, 13, 99, 140, 128, 192, 247, 112, 7};
    /** Powers of the generator: the inverse of logTable (expTable[logTable[i]] == i), filled below. */
    private static char[] expTable = new char[256];
    /**
     * Forward substitution box indexed by a byte value 0..255, used by subBytes on the state and
     * by substituteWord during key expansion.
     */
    private static char[] sbox = new char[]{
            0x63, 0x7C, 0x77, 0x7B, 0xF2, 0x6B, 0x6F, 0xC5, 0x30, 0x01, 0x67, 0x2B, 0xFE, 0xD7, 0xAB, 0x76,
            0xCA, 0x82, 0xC9, 0x7D, 0xFA, 0x59, 0x47, 0xF0, 0xAD, 0xD4, 0xA2, 0xAF, 0x9C, 0xA4, 0x72, 0xC0,
            0xB7, 0xFD, 0x93, 0x26, 0x36, 0x3F, 0xF7, 0xCC, 0x34, 0xA5, 0xE5, 0xF1, 0x71, 0xD8, 0x31, 0x15,
            0x04, 0xC7, 0x23, 0xC3, 0x18, 0x96, 0x05, 0x9A, 0x07, 0x12, 0x80, 0xE2, 0xEB, 0x27, 0xB2, 0x75,
            0x09, 0x83, 0x2C, 0x1A, 0x1B, 0x6E, 0x5A, 0xA0, 0x52, 0x3B, 0xD6, 0xB3, 0x29, 0xE3, 0x2F, 0x84,
            0x53, 0xD1, 0x00, (char) 0xED, 0x20, (char) 0xFC, (char) 0xB1, 0x5B, 0x6A, (char) 0xCB, (char) 0xBE, 0x39, 0x4A, 0x4C, 0x58, (char) 0xCF,
            (char) 0xD0, (char) 0xEF, (char) 0xAA, (char) 0xFB, 0x43, 0x4D, 0x33, (char) 0x85, 0x45, (char) 0xF9, 0x02, 0x7F, 0x50, 0x3C, (char) 0x9F, (char) 0xA8,
            0x51, (char) 0xA3, 0x40, (char) 0x8F, (char) 0x92, (char) 0x9D, 0x38, (char) 0xF5, (char) 0xBC, (char) 0xB6, (char) 0xDA, 0x21, 0x10, (char) 0xFF, (char) 0xF3, (char) 0xD2,
            (char) 0xCD, 0x0C, 0x13, (char) 0xEC, 0x5F, (char) 0x97, 0x44, 0x17, (char) 0xC4, (char) 0xA7, 0x7E, 0x3D, 0x64, 0x5D, 0x19, 0x73,
            0x60, (char) 0x81, 0x4F, (char) 0xDC, 0x22, 0x2A, (char) 0x90, (char) 0x88, 0x46, (char) 0xEE, (char) 0xB8, 0x14, (char) 0xDE, 0x5E, 0x0B, (char) 0xDB,
            (char) 0xE0, 0x32, 0x3A, 0x0A, 0x49, 0x06, 0x24, 0x5C, (char) 0xC2, (char) 0xD3, (char) 0xAC, 0x62, (char) 0x91, (char) 0x95, (char) 0xE4, 0x79,
            (char) 0xE7, (char) 0xC8, 0x37, 0x6D, (char) 0x8D, (char) 0xD5, 0x4E, (char) 0xA9, 0x6C, 0x56, (char) 0xF4, (char) 0xEA, 0x65, 0x7A, (char) 0xAE, 0x08,
            (char) 0xBA, 0x78, 0x25, 0x2E, 0x1C, (char) 0xA6, (char) 0xB4, (char) 0xC6, (char) 0xE8, (char) 0xDD, 0x74, 0x1F, 0x4B, (char) 0xBD, (char) 0x8B, (char) 0x8A,
            0x70, 0x3E, (char) 0xB5, 0x66, 0x48, 0x03, (char) 0xF6, 0x0E, 0x61, 0x35, 0x57, (char) 0xB9, (char) 0x86, (char) 0xC1, 0x1D, (char) 0x9E,
            (char) 0xE1, (char) 0xF8, (char) 0x98, 0x11, 0x69, (char) 0xD9, (char) 0x8E, (char) 0x94, (char) 0x9B, 0x1E, (char) 0x87, (char) 0xE9, (char) 0xCE, 0x55, 0x28, (char) 0xDF,
            (char) 0x8C, (char) 0xA1, (char) 0x89, 0x0D, (char) 0xBF, (char) 0xE6, 0x42, 0x68, 0x41, (char) 0x99, 0x2D, 0x0F, (char) 0xB0, 0x54, (char) 0xBB, 0x16};
    /**
     * Round constants stored as four-byte words with only the first byte nonzero, so expandKey can
     * XOR a whole word at index ((i - 1) / keySize) * 4; ten words cover the ten schedule steps of
     * a four-word key.
     */
    private static char[] roundConstants = new char[]{0x01, 0, 0, 0, 0x02, 0, 0, 0, 0x04, 0, 0, 0, 0x08, 0, 0, 0, 0x10, 0, 0, 0, 0x20, 0, 0, 0, 0x40, 0, 0, 0, 0x80, 0, 0, 0, 0x1B, 0, 0, 0, 0x36, 0, 0, 0};
    /**
     * Inverse of sbox, used by invSubBytes so decryption undoes subBytes byte by byte.
     */
    private char[] invSbox = new char[]{
            0x52, 0x09, 0x6A, (char) 0xD5, 0x30, 0x36, (char) 0xA5, 0x38, (char) 0xBF, 0x40, (char) 0xA3, (char) 0x9E, (char) 0x81, (char) 0xF3, (char) 0xD7, (char) 0xFB,
            0x7C, (char) 0xE3, 0x39, (char) 0x82, (char) 0x9B, 0x2F, (char) 0xFF, (char) 0x87, 0x34, (char) 0x8E, 0x43, 0x44, (char) 0xC4, (char) 0xDE, (char) 0xE9, (char) 0xCB,
            0x54, 0x7B, (char) 0x94, 0x32, (char) 0xA6, (char) 0xC2, 0x23, 0x3D, (char) 0xEE, 0x4C, (char) 0x95, 0x0B, 0x42, (char) 0xFA, (char) 0xC3, 0x4E,
            0x08, 0x2E, (char) 0xA1, 0x66, 0x28, (char) 0xD9, 0x24, (char) 0xB2, 0x76, 0x5B, (char) 0xA2, 0x49, 0x6D, (char) 0x8B, (char) 0xD1, 0x25,
            0x72, (char) 0xF8, (char) 0xF6, 0x64, (char) 0x86, 0x68, (char) 0x98, 0x16, (char) 0xD4, (char) 0xA4, 0x5C, (char) 0xCC, 0x5D, 0x65, (char) 0xB6, (char) 0x92,
            0x6C, 0x70, 0x48, 0x50, (char) 0xFD, (char) 0xED, (char) 0xB9, (char) 0xDA, 0x5E, 0x15, 0x46, 0x57, (char) 0xA7, (char) 0x8D, (char) 0x9D, (char) 0x84,
            (char) 0x90, (char) 0xD8, (char) 0xAB, 0x00, (char) 0x8C, (char) 0xBC, (char) 0xD3, 0x0A, (char) 0xF7, (char) 0xE4, 0x58, 0x05, (char) 0xB8, (char) 0xB3, 0x45, 0x06,
            (char) 0xD0, 0x2C, 0x1E, (char) 0x8F, (char) 0xCA, 0x3F, 0x0F, 0x02, (char) 0xC1, (char) 0xAF, (char) 0xBD, 0x03, 0x01, 0x13, (char) 0x8A, 0x6B,
            0x3A, (char) 0x91, 0x11, 0x41, 0x4F, 0x67, (char) 0xDC, (char) 0xEA, (char) 0x97, (char) 0xF2, (char) 0xCF, (char) 0xCE, (char) 0xF0, (char) 0xB4, (char) 0xE6, 0x73,
            (char) 0x96, (char) 0xAC, 0x74, 0x22, (char) 0xE7, (char) 0xAD, 0x35, (char) 0x85, (char) 0xE2, (char) 0xF9, 0x37, (char) 0xE8, 0x1C, 0x75, (char) 0xDF, 0x6E,
            0x47, (char) 0xF1, 0x1A, 0x71, 0x1D, 0x29, (char) 0xC5, (char) 0x89, 0x6F, (char) 0xB7, 0x62, 0x0E, (char) 0xAA, 0x18, (char) 0xBE, 0x1B,
            (char) 0xFC, 0x56, 0x3E, 0x4B, (char) 0xC6, (char) 0xD2, 0x79, 0x20, (char) 0x9A, (char) 0xDB, (char) 0xC0, (char) 0xFE, 0x78, (char) 0xCD, 0x5A, (char) 0xF4,
            0x1F, (char) 0xDD, (char) 0xA8, 0x33, (char) 0x88, 0x07, (char) 0xC7, 0x31, (char) 0xB1, 0x12, 0x10, 0x59, 0x27, (char) 0x80, (char) 0xEC, 0x5F,
            0x60, 0x51, 0x7F, (char) 0xA9, 0x19, (char) 0xB5, 0x4A, 0x0D, 0x2D, (char) 0xE5, 0x7A, (char) 0x9F, (char) 0x93, (char) 0xC9, (char) 0x9C, (char) 0xEF,
            (char) 0xA0, (char) 0xE0, 0x3B, 0x4D, (char) 0xAE, 0x2A, (char) 0xF5, (char) 0xB0, (char) 0xC8, (char) 0xEB, (char) 0xBB, 0x3C, (char) 0x83, 0x53, 0x99, 0x61,
            0x17, 0x2B, 0x04, 0x7E, (char) 0xBA, 0x77, (char) 0xD6, 0x26, (char) 0xE1, 0x69, 0x14, 0x63, 0x55, 0x21, 0x0C, 0x7D};
    /**
     * Key characters laid out as words, sized for the largest keySize of eight four-byte words.
     */
    private char[] keyBlock = null;
    /**
     * Expanded key schedule as consecutive four-byte words; 480 chars hold 120 words, enough for
     * blockSize 8 with 14 rounds (8 * 15). It is overwritten on every encrypt or decrypt.
     */
    private char[] roundKeys = null;
    /**
     * Single instance behind the static methods; its keyBlock and roundKeys are reused by every
     * call.
     */
    private static final AesCipher INSTANCE = new AesCipher();

    static {
        // Starts at 1 because zero has no logarithm; logTable[1] is 0, so expTable[0] becomes 1.
        // With logTable values in 0..254, expTable[255] stays 0, but gfMultiply reduces its index
        // mod 255 and never reaches it.
        for (int i = 1; i < 256; i++) {
            expTable[logTable[i]] = (char) i;
        }
    }


    /**
     * Allocates the key buffers once; each expandKey call refills them in place.
     */
    public AesCipher() {
        this.keyBlock = new char[32];
        this.roundKeys = new char[480];
    }

    /**
     * Returns a new array of max(data.length, blockLen) bytes, or null for null or empty input.
     * blockSize counts four-byte words, so blockLen is 16 for blockSize 4. Three cases follow in
     * order: a single block (padded if short), an uneven length over one block (first two blocks
     * joined by carried bytes), then every remaining whole block.
     */
    private byte[] encryptData(byte[] data, String key, int blockSize, int keySize) {
        if ((data == null) || (data.length == 0)) return null;
        int dataLen = data.length;
        int blockLen = blockSize << 2;
        // Data shorter than one block is padded with zeros to a whole block.
        byte[] result = new byte[Math.max(data.length, blockLen)];
        int num = 0;
        int offset = 0;
        int padCount = 0;
        int written = 0;
        int i = 0;
        try {
            // Example: 20 bytes gives num 4 and blocks 2; 36 bytes gives num 4 and blocks 3; 32
            // bytes gives num 0 and blocks 2, which skips both branches and goes straight to the
            // loop below.
            num = dataLen % blockLen;
            offset = 0;
            int blocks = dataLen / blockLen;
            if (num != 0) blocks++;
            long blocksLeft = blocks;
            // Buffers are twice a block long; toState reads only the first blockLen chars, so the
            // extra tail is ignored.
            byte[] block = new byte[blockLen * 2];
            byte[] padBlock = new byte[blockLen * 2];
            int roundCount = getRounds(keySize, blockSize);
            // Must run before any encryptBlock call, because the block routines read roundKeys.
            expandKey(key, blockSize, keySize, roundCount);
            if (blocksLeft == 1 && blocks == 1) {
                if (num != 0) {
                    System.arraycopy(data, 0, block, 0, num);
                    offset = offset + num;
                    padCount = padCount + num;
                    // Example: 5 bytes of data fill block[0..4], the rest stays zero, and the
                    // output is a full 16-byte block, longer than the input.
                    while (padCount < blockLen) {
                        block[padCount] = 0;
                        padCount++;
                    }
                } else {
                    System.arraycopy(data, 0, block, 0, blockLen);
                    offset = offset + blockLen;
                }
                block = encryptBlock(toChars(block), blockSize, roundCount);
                System.arraycopy(block, 0, result, 0, blockLen);
                written = written + blockLen;
                blocksLeft -= 1;
            } else if (blocksLeft > 1 && num != 0) {
                // uneven length: the tail of the first encrypted block is carried into the second one
                System.arraycopy(data, 0, block, 0, blockLen);
                block = encryptBlock(toChars(block), blockSize, roundCount);
                // Trace for 20 bytes: the first 16 bytes are encrypted, and only ciphertext bytes
                // 0..3 go to the output. Bytes 4..15 move to padBlock[0..11] and data bytes 16..19
                // fill padBlock[12..15]. That block's ciphertext fills output 4..19, so nothing is
                // padded.
                System.arraycopy(block, 0, result, 0, num);
                written = written + num;
                int carried = 0;
                for (i = num; i < blockLen; i++) {
                    padBlock[carried] = block[i];
                    carried++;
                }
                System.arraycopy(data, blockLen, padBlock, carried, num);
                // offset now points past the num extra bytes, so any further whole blocks start at
                // blockLen + num.
                offset = offset + blockLen + num;
                padBlock = encryptBlock(toChars(padBlock), blockSize, roundCount);
                System.arraycopy(padBlock, 0, result, written, blockLen);
                written = written + blockLen;
                blocksLeft -= 2;
            }
            // Handles the remaining whole blocks; when the length is an exact multiple of blockLen
            // above one block, this loop handles every block.
            while (blocksLeft > 0) {
                System.arraycopy(data, offset, block, 0, blockLen);
                offset = offset + blockLen;
                padBlock = encryptBlock(toChars(block), blockSize, roundCount);
                System.arraycopy(padBlock, 0, result, written, blockLen);
                written = written + blockLen;
                blocksLeft -= 1;
            }
            return result;
        } catch (Exception e) {
            // Any exception is printed and then rethrown unchecked, carrying only its message.
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * Inverts encryptData for the same key and sizes, returning exactly data.length bytes; a
     * single-block ciphertext made from short plaintext decrypts to that plaintext followed by its
     * zero padding.
     */
    private byte[] decryptData(byte[] data, String key, int blockSize, int keySize) {
        if ((data == null) || (data.length == 0)) return null;
        int dataLen = data.length;
        int offset = 0;
        int written = 0;
        int i = 0;
        byte[] result = new byte[data.length];
        try {
            int num = dataLen % (blockSize << 2);
            int blockLen = (blockSize << 2);
            long blocks = dataLen / blockLen;
            if (num != 0) {
                blocks++;
            }
            byte[] block = new byte[blockLen << 1];
            int roundCount = getRounds(keySize, blockSize);
            expandKey(key, blockSize, keySize, roundCount);
            byte[] temp = new byte[blockLen << 1];
            // Undoes the uneven-length layout. Trace for 20 bytes: ciphertext bytes 0..3 go to
            // temp[0..3]. Bytes 4..19 are the second encrypted block, whose decryption yields the
            // 12 carried bytes and then plaintext 16..19. The carried bytes refill temp[4..15],
            // rebuilding the first ciphertext block, which decrypts to plaintext 0..15.
            if (num != 0) {
                System.arraycopy(data, 0, temp, 0, num);
                offset = offset + num;
                System.arraycopy(data, offset, block, 0, blockLen);
                offset = offset + blockLen;
                block = decryptBlock(toChars(block), blockSize, roundCount);
                int j = 0;
                i = num;
                while (i < blockLen) {
                    temp[i] = block[j];
                    j++;
                    i++;
                }
                System.arraycopy(decryptBlock(toChars(temp), blockSize, roundCount), 0, result, 0, blockLen);
                // j ends at blockLen - num, so block[j..] holds the last num plaintext bytes,
                // which are placed after the first block.
                System.arraycopy(block, j, result, blockLen, num);
                written = written + blockLen + num;
                blocks -= 2;
            }
            // Remaining whole blocks, starting at offset blockLen + num after an uneven start, or
            // at 0 otherwise.
            while (blocks > 0) {
                System.arraycopy(data, offset, block, 0, blockLen);
                offset = offset + blockLen;
                System.arraycopy(decryptBlock(toChars(block), blockSize, roundCount), 0, result, written, blockLen);
                written = written + blockLen;
                blocks -= 1;
            }
            return result;
        } catch (Exception e) {
            // Any exception is rethrown unchecked with only its message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Applies sbox to each of the four bytes of a key-schedule word in place.
     */
    private static void substituteWord(char[] word) {
        for (int i = 0; i < 4; i++) {
            word[i] = sbox[word[i]];
        }
    }

    /**
     * Maps key and block size in words to a round count: 10 for 4 and 4, 12 when the larger of the
     * two is 6, and 14 when either is 8. Other combinations, such as blockSize 5 or 7, fall
     * through to 0. The public methods pass 4 and 4, giving 10.
     */
    private static int getRounds(int keySize, int blockSize) {
        switch (keySize) {
            case 8:
                switch (blockSize) {
                    case 4:
                    case 6:
                        return 14;
                    case 8:
                        return 14;
                }
            case 6:
                switch (blockSize) {
                    case 4:
                    case 6:
                        return 12;
                    case 5:
                    case 7:
                    default:
                        break;
                    case 8:
                        return 14;
                }
            case 4:
                switch (blockSize) {
                    case 4:
                        return 10;
                    case 6:
                        return 12;
                    case 5:
                    case 7:
                    default:
                        break;
                    case 8:
                        return 14;
                }
        }
        return 0;
    }

    /**
     * Fills blockSize * (roundCount + 1) schedule words in roundKeys. The first keySize words come
     * from the key characters. Each later word is the word keySize places back XORed with the
     * previous word, which is transformed at every keySize-th position. For 4 and 4 with 10
     * rounds, that is 44 words, or 176 chars.
     */
    private void expandKey(String key, int blockSize, int keySize, int roundCount) {
        char[] num = null;
        // The key is read as characters, not bytes. Shorter keys are zero-extended to keySize + 12
        // characters, and longer keys contribute only their leading characters to the copy below.
        if ((key == null) || (key.length() >= keySize + 12)) {
            if (key != null)
                num = key.toCharArray();
            else {
                num = new char[keySize + 12];
            }
        } else {
            num = new char[keySize + 12];
            for (int j = 0; j < key.length(); j++) {
                num[j] = key.charAt(j);
            }
        }
        int w = 0;
        for (int j = 0; j < 4; j++) {
            for (w = 0; w < keySize; w++) {
                // For keySize 4, keyBlock receives characters 0..15 in order.
                keyBlock[j * keySize + w] = num[(j << 2) + w];
            }
        }
        // The first keySize schedule words are the key itself.
        for (int i = 0; i < keySize; i++) {
            roundKeys[(i << 2)] = keyBlock[(i << 2)];
            roundKeys[(i << 2) + 1] = keyBlock[(i << 2) + 1];
            roundKeys[(i << 2) + 2] = keyBlock[(i << 2) + 2];
            roundKeys[(i << 2) + 3] = keyBlock[(i << 2) + 3];
        }
        for (int i = keySize; i < blockSize * (roundCount + 1); i++) {
            char[] temp = new char[4];
            temp[0] = roundKeys[((i - 1) << 2)];
            temp[1] = roundKeys[((i - 1) << 2) + 1];
            temp[2] = roundKeys[((i - 1) << 2) + 2];
            temp[3] = roundKeys[((i - 1) << 2) + 3];
            // Every keySize-th word is rotated, substituted and XORed with a round constant.
            // Example for keySize 4: i = 4 uses roundConstants word 3 / 4 = 0, that is 0x01, and i
            // = 8 uses word 1, which is 0x02.
            if (i % keySize == 0) {
                // rotate the word left by one byte using xor swaps
                temp[0] ^= temp[1];
                temp[1] ^= temp[0];
                temp[0] ^= temp[1];
                // The first swap exchanged bytes 0 and 1, this one exchanges 1 and 2, and the next
                // 2 and 3, leaving [t1, t2, t3, t0].
                temp[1] ^= temp[2];
                temp[2] ^= temp[1];
                temp[1] ^= temp[2];
                temp[2] ^= temp[3];
                temp[3] ^= temp[2];
                temp[2] ^= temp[3];
                substituteWord(temp);
                for (w = 0; w < 4; w++) {
                    temp[w] ^= roundConstants[(((i - 1) / keySize) << 2) + w];
                }
            } else if ((keySize == 8) && (i % keySize == 4)) {
                // With an eight-word key, the word halfway between those steps is also
                // substituted, without rotation or a constant.
                substituteWord(temp);
            }
            // The new word is the word keySize places back XORed with the possibly transformed
            // previous word.
            roundKeys[(i << 2)] = (char) (roundKeys[((i - keySize) << 2)] ^ temp[0]);
            roundKeys[((i << 2) + 1)] = (char) (roundKeys[((i - keySize) << 2) + 1] ^ temp[1]);
            roundKeys[((i << 2) + 2)] = (char) (roundKeys[((i - keySize) << 2) + 2] ^ temp[2]);
            roundKeys[((i << 2) + 3)] = (char) (roundKeys[((i - keySize) << 2) + 3] ^ temp[3]);
        }
    }

    /**
     * The % 256 folds chars into the sbox's range; a state built by toState already lies in
     * 0..255.
     */
    private static void subBytes(char[] state, int blockSize) {
        for (int i = 0; i < blockSize * 4; i++) {
            state[i] = sbox[state[i] % 256];
        }
    }

    /**
     * Rotates row r left by r positions in the row-major state, so row 1 [a, b, c, d] becomes [b,
     * c, d, a]. temp has 8 slots, the largest blockSize.
     */
    private static void shiftRows(char[] state, int blockSize) {
        char[] temp = new char[8];
        for (int r = 0; r < 4; r++) {
            for (int i = 0; i < blockSize; i++) {
                temp[i] = state[blockSize * r + (r + i) % blockSize];
            }
            for (int i = 0; i < blockSize; i++) {
                state[r * blockSize + i] = temp[i];
            }
        }
    }

    /**
     * Multiplies in GF(2^8) by adding logarithms mod 255, the size of the multiplicative group,
     * and looking up the power. A zero factor has no logarithm and is handled first. gfMultiply(1,
     * c) returns c because logTable[1] is 0.
     */
    private static int gfMultiply(int b, int c) {
        if (b == 0 || c == 0)
            return 0;
        int log = (logTable[b] + logTable[c]) % 255;
        return expTable[log];
    }

    /**
     * roundcount is a word index into roundKeys, not a round number. Column c is XORed with word
     * roundcount + c, so callers pass round * blockSize. Example: round 1 with blockSize 4 uses
     * words 4..7.
     */
    private void addRoundKey(char[] state, int blockSize, int roundcount) {
        for (int c = 0; c < blockSize; c++) {
            for (int r = 0; r < 4; r++) {
                state[r * blockSize + c] ^= roundKeys[(roundcount << 2) + r];
            }
            roundcount++;
        }
    }

    /**
     * The block's bytes fill the state column by column (byte r + 4c is row r, column c), as the
     * standard lays it out; the state here is kept row by row (index r * blockSize + c).
     */
    private static char[] toState(char[] data, int blockSize) {
        char[] state = new char[blockSize << 2];
        for (int c = 0; c < blockSize; c++) {
            for (int r = 0; r < 4; r++) {
                // The & 0xFF undoes the sign extension from toChars, where byte -1 became char
                // 0xFFFF, and brings it back to 0xFF.
                state[r * blockSize + c] = (char) (data[(c << 2) + r] & 0xFF);
            }
        }
        return state;
    }

    /**
     * Inverse of toState, returning the bytes in the block's column-major order.
     */
    private static char[] fromState(char[] state, int blockSize) {
        char[] data = new char[blockSize << 2];
        for (int c = 0; c < blockSize; c++) {
            for (int r = 0; r < 4; r++) {
                data[(c << 2) + r] = state[r * blockSize + c];
            }
        }
        return data;
    }

    /**
     * Runs the cipher on one block: an initial key addition with words 0..blockSize-1, then
     * roundCount - 1 full rounds, then a final round without column mixing. data must hold at
     * least blockSize * 4 chars; any extra chars are ignored.
     */
    private byte[] encryptBlock(char[] data, int blockSize, int roundCount) {
        data = toState(data, blockSize);
        int round = 1;
        addRoundKey(data, blockSize, 0);
        while (round < roundCount) {
            subBytes(data, blockSize);
            shiftRows(data, blockSize);
            int temp[] = new int[4];
            // Mixes each column so that new byte r = 2*a[r] ^ 3*a[r+1] ^ a[r+2] ^ a[r+3] in
            // GF(2^8), with indices mod 4. The column is copied to temp first because each output
            // byte reads all four inputs.
            for (int c = 0; c < blockSize; c++) {
                for (int r = 0; r < 4; r++) {
                    temp[r] = data[r * blockSize + c];
                }
                for (int r = 0; r < 4; r++) {
                    data[r * blockSize + c] = (char) (gfMultiply(2,
                            temp[r])
                            ^ gfMultiply(3, temp[(r + 1) % 4])
                            ^ temp[(r + 2) % 4] ^ temp[(r + 3) % 4]);
                }
            }
            addRoundKey(data, blockSize, round * blockSize);
            round++;
        }
        subBytes(data, blockSize);
        shiftRows(data, blockSize);
        // round equals roundCount here, so the last key words, from blockSize * roundCount on, are
        // used.
        addRoundKey(data, blockSize, round * blockSize);
        return toBytes(fromState(data, blockSize));
    }

    /**
     * Applies the rounds in reverse, using key words from the last round back to 0. Each middle
     * round runs invShiftRows, invSubBytes, key addition and then inverse column mixing, so the
     * output equals the block given to encryptBlock with the same schedule.
     */
    private byte[] decryptBlock(char[] data, int blockSize, int roundCount) {
        data = toState(data, blockSize);
        addRoundKey(data, blockSize, roundCount * blockSize);
        for (int round = roundCount - 1; round > 0; round--) {
            invShiftRows(data, blockSize);
            invSubBytes(data, blockSize);
            addRoundKey(data, blockSize, round * blockSize);
            char temp[] = new char[4];
            for (int c = 0; c < blockSize; c++) {
                for (int r = 0; r < 4; r++) {
                    temp[r] = data[r * blockSize + c];
                }
                // Inverse mixing with coefficients 14, 11, 13 and 9 undoes the 2, 3, 1, 1 mix in
                // encryptBlock.
                for (int r = 0; r < 4; r++) {
                    final char d2 =
                            (char)
                                    (gfMultiply(14, temp[r])
                                            ^ gfMultiply(11, temp[(r + 1) % 4])
                                            ^ gfMultiply(13, temp[(r + 2) % 4]) ^ gfMultiply(9, temp[(r + 3) % 4]));
                    data[r * blockSize + c] = d2;
                }
            }
        }
        invShiftRows(data, blockSize);
        invSubBytes(data, blockSize);
        addRoundKey(data, blockSize, 0);
        return toBytes(fromState(data, blockSize));
    }

    /**
     * Reverses subBytes with invSbox.
     */
    private void invSubBytes(char[] data, int blockSize) {
        for (int r = 0; r < blockSize * 4; r++) {
            data[r] = invSbox[data[r] % 256];
        }
    }

    /**
     * Rotates row r right by r, undoing shiftRows: writing byte c to position (c + r) % blockSize
     * turns row 1 [b, c, d, a] back into [a, b, c, d].
     */
    private static void invShiftRows(char[] data, int blockSize) {
        char[] temp = new char[8];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < blockSize; c++) {
                temp[(c + r) % blockSize] = data[r * blockSize + c];
            }
            for (int c = 0; c < blockSize; c++) {
                data[r * blockSize + c] = temp[c];
            }
        }
    }

    /**
     * Casting a negative byte to char sign-extends, so values at or above 0x80 become
     * 0xFF80..0xFFFF; toState masks them back to one byte.
     */
    private static char[] toChars(byte[] data) {
        char[] temp = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            temp[i] = (char) data[i];
        }
        return temp;
    }

    /**
     * Keeps the low eight bits of each char.
     */
    private static byte[] toBytes(char[] data) {
        byte[] temp = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            temp[i] = (byte) data[i];
        }
        return temp;
    }

    /**
     * Uses a four-word block and a four-word key, meaning 16-byte blocks and 10 rounds. It is
     * synchronized because each call rewrites the shared instance's key schedule, and concurrent
     * calls would otherwise mix schedules.
     */
    public static synchronized byte[] encrypt(byte[] data, String key)  {
        return INSTANCE.encryptData(data, key, 0x04, 0x04);
    }

    /**
     * Needs the same key string that encrypt was given, and returns data.length bytes.
     */
    public static synchronized byte[] decrypt(byte[] data , String key)  {
        return INSTANCE.decryptData(data, key, 0x04, 0x04);
    }

}
