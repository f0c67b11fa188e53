package com.dallalix.model;

import android.os.Environment;
import android.util.Log;

import com.dallalix.card.CardReader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Where the card's photo, thumbprint templates and the error log are kept, and the conversions
 * the card reader shares.
 */
public class Constants {
    public static final String parentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MyKadReader";
    public static final String filePathLeft = parentPath + "/Mykad_TP_Left.pkmn";
    public static final String filePathRight = parentPath + "/Mykad_TP_Right.pkmn";

    static {
        new File(parentPath).mkdirs();
    }

    public static String getApplicationName() {
        return "MyKadReaderPortableV4";
    }

    // Appends a line to the error log beside the card files
    public static void writeToFile(String text) {
        try (FileWriter writer = new FileWriter(parentPath + "/log.txt", true)) {
            writer.write(new Date() + " " + text + "\n");
        } catch (IOException ex) {
            Log.e(getApplicationName(), "Failed to write the log", ex);
        }
    }

    public static int hex2decimal(String hex) {
        return Integer.parseInt(hex, 16);
    }

    // Hex digits, with or without spaces between the bytes
    public static byte[] toByteArray(String hex) {
        return CardReader.hexStringToByteArray(hex.replace(" ", ""));
    }

    // Little endian, as the card's offsets are sent
    public static byte[] getBytes(short value) {
        return new byte[] {(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
    }
}
