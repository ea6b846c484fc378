/*
 * XORs every byte of data in place with the first key byte, then decodes the bytes as UTF-8. The
 * caller's array is modified.
 */
package app.crypto;

import java.nio.charset.StandardCharsets;

public final class XorDecoder {
    public static String xorDecode(byte[] data, byte[] keyBytes) {
        int len = data.length;
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ keyBytes[0]);
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
