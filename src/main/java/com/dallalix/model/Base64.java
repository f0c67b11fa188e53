package com.dallalix.model;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base64 text to and from bytes and files, on Android's codec.
 */
public class Base64 {
    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static void decodeToFile(String dataToDecode, String filename) throws IOException {
        try (FileOutputStream out = new FileOutputStream(filename)) {
            out.write(android.util.Base64.decode(dataToDecode, android.util.Base64.DEFAULT));
        }
    }
}
