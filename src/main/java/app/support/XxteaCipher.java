/*
 * Decrypts byte data with a 16-byte key using the block rounds in btea, working on little-endian
 * 32-bit words. decryptBytes packs data and key into int arrays, runs the rounds in place, then
 * unpacks the result, taking the plain length from the last word. decryptWithKey and
 * decryptToString wrap it for a UTF-8 key and UTF-8 text.
 */
package app.support;

import java.io.UnsupportedEncodingException;

public abstract class XxteaCipher {

    private static int mixRound(int sum, int y, int z, int p, int e, int[] k) {
        return (sum ^ y) + (k[(p & 3) ^ e] ^ z) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4);
    }

    public static final byte[] decryptWithKey(byte[] data, String key) {
        try {
            return decryptBytes(data, key.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static final byte[] decryptBytes(byte[] data, byte[] key) {
        // Empty input is returned as is; four bytes or fewer pack to a single word, which btea
        // returns untouched.
        if (data.length == 0) {
            return data;
        }
        return toBytes(btea(toInts(data, false), toInts(padKey(key), false)), true);
    }

    private static int[] btea(int[] v, int[] k) {
        int n = v.length;
        int n2 = n - 1;
        if (n2 < 1) {
            return v;
        }

        // The round count grows as the block shrinks: 8 words give 52/8+6 = 12 cycles, and 2 words
        // give 32.
        int cycles = 52 / n + 6;
        int y = v[0];
        // sum starts at cycles times the constant and is stepped back by it once per cycle, so the
        // loop ends after exactly that many passes, when sum reaches 0.
        int sum = cycles * -1640531527;

        while (sum != 0) {
            int e = sum >>> 2 & 3;
            int z;
            for (int p = n2; p > 0; --p) {
                z = v[p - 1];
                y = v[p] - mixRound(sum, y, z, p, e, k);
                v[p] = y;
            }
            z = v[n2];
            y = v[0] - mixRound(sum, y, z, 0, e, k);
            v[0] = y;
            sum -= -1640531527;
        }

        return v;
    }

    public static final String decryptToString(byte[] data, String key) {
        try {
            byte[] decrypted = decryptWithKey(data, key);
            return decrypted != null ? new String(decrypted, "UTF-8") : null;
        } catch (UnsupportedEncodingException ignored) {
            return null;
        }
    }

    /**
     * Keys shorter than 16 bytes are zero-padded and longer ones cut to 16: a 5-byte key keeps its
     * 5 bytes plus 11 zeros.
     */
    private static byte[] padKey(byte[] key) {
        if (key.length == 16) {
            return key;
        }
        byte[] padded = new byte[16];
        System.arraycopy(key, 0, padded, 0, key.length < 16 ? key.length : 16);
        return padded;
    }

    /**
     * With includeLength the last word is the plain byte count and must lie between n-7 and n-4
     * for n = 4 × words, else null. E.g. 3 words (n = 12) accept 5 to 8.
     */
    private static byte[] toBytes(int[] v, boolean includeLength) {
        int n = v.length << 2;
        if (includeLength) {
            int m = v[v.length - 1];
            if (m < n - 7 || m > n - 4) {
                return null;
            }
            n = m;
        }

        byte[] result = new byte[n];
        for (int i = 0; i < n; ++i) {
            result[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
        }
        return result;
    }

    /**
     * Packs bytes little-endian, four per int, zero-filling the last partial word; with readLength
     * the byte count is appended as one extra word. Decryption here always passes false.
     */
    private static int[] toInts(byte[] data, boolean readLength) {
        int n = (data.length & 3) == 0 ? data.length >>> 2 : (data.length >>> 2) + 1;
        int[] result;
        if (readLength) {
            result = new int[n + 1];
            result[n] = data.length;
        } else {
            result = new int[n];
        }

        for (int i = 0; i < data.length; ++i) {
            result[i >>> 2] |= (data[i] & 255) << ((i & 3) << 3);
        }
        return result;
    }
}
