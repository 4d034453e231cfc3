package com.ralnevio.documentreader.api.utils;

public class ByteUtil {

    /**
     * @return upper-case hex without separators, or "null" for a null array
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
