package app.crypto;

import java.nio.charset.StandardCharsets;

public final class XorDecoder {
    public static String xorDecode(byte[] data, byte[] keyBytes) {
        byte key = keyBytes[0];
        int len = data.length;
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key);
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
