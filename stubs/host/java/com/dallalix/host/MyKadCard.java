package com.dallalix.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * STAND-IN for a MyKad (a device): the card in the stand-in reader. It is built from a card image,
 * the identity file format of the README, laid out as the JPN application's files, and answers
 * that application's commands: SELECT, GET RESPONSE, set length, select info and read info.
 * Anything else gets an error status word.
 */
public class MyKadCard {
    static final byte[] ATR = {0x3B, 0x67, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] JPN_AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x74, 0x4A, 0x50, 0x4E, 0x00, 0x10};
    private static final int OK = 0x9000;

    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Properties image = new Properties();
    private boolean selected = false;
    private byte[] pending;
    private byte[] file;
    private int pointer;

    public MyKadCard(File cardImage) throws IOException {
        try (InputStream in = new FileInputStream(cardImage)) {
            image.load(in);
        }

        // JPN-1-1 identity
        byte[] identity = file(1, 1, 459);
        text(identity, 153, 80, "GMPCName");
        text(identity, 273, 13, "IC");
        text(identity, 286, 1, "Gender");
        text(identity, 287, 8, "OldIC");
        bcd(identity, 295, value("DOB").replace("-", ""));
        text(identity, 299, 25, "POB");
        bcd(identity, 324, value("IssueDate").replace("-", ""));
        text(identity, 328, 18, "Citizen");
        text(identity, 346, 25, "Race");
        text(identity, 371, 11, "Religion");
        identity[399] = (byte) Integer.parseInt(value("CardVersion"));

        // JPN-1-2 photo: a 3-byte header, then the JPEG
        byte[] photo = Base64.getDecoder().decode(value("ICPhoto"));
        System.arraycopy(photo, 0, file(1, 2, 4011), 3, photo.length);

        // JPN-1-3 thumbprints from offset 7: right, then left, 598 bytes each
        byte[] thumbs = file(1, 3, 7 + 2 * 598);
        byte[] right = Base64.getDecoder().decode(value("RightThumb"));
        byte[] left = Base64.getDecoder().decode(value("LeftThumb"));
        System.arraycopy(right, 0, thumbs, 7, right.length);
        System.arraycopy(left, 0, thumbs, 7 + 598, left.length);

        // JPN-1-4 address; the postcode's five digits take three bytes
        byte[] address = file(1, 4, 151);
        text(address, 3, 30, "Address1");
        text(address, 33, 30, "Address2");
        text(address, 63, 30, "Address3");
        bcd(address, 93, value("PostCode") + "0");
        text(address, 96, 25, "City");
        text(address, 121, 30, "State");
    }

    // One command APDU in, the response (data, then the status word) out
    byte[] transmit(byte[] apdu) {
        if (apdu.length < 5) {
            return answer(0x6700, new byte[0]);
        }

        int command = (apdu[0] & 0xFF) << 8 | (apdu[1] & 0xFF);

        if (command == 0x00A4) {
            selected = Arrays.equals(Arrays.copyOfRange(apdu, 5, apdu.length), JPN_AID);
            pending = selected ? Arrays.copyOfRange(JPN_AID, 5, 10) : null;
            return selected ? answer(0x6105, new byte[0]) : answer(0x6A82, new byte[0]);
        } else if (command == 0x00C0) {
            byte[] response = pending;
            pending = null;
            return response == null ? answer(0x6985, new byte[0]) : answer(OK, response);
        } else if (!selected) {
            return answer(0x6985, new byte[0]);
        } else if (command == 0xC832) {
            return answer(OK, new byte[0]);
        } else if (command == 0xCC00 && apdu.length == 13) {
            file = files.get(word(apdu, 7) << 8 | word(apdu, 5));
            pointer = word(apdu, 9);
            return file == null ? answer(0x6A82, new byte[0]) : answer(OK, new byte[0]);
        } else if (command == 0xCC06 && file != null) {
            int length = apdu[4] & 0xFF;
            byte[] data = Arrays.copyOfRange(file, Math.min(pointer, file.length), Math.min(pointer + length, file.length));
            pointer += length;
            return answer(OK, Arrays.copyOf(data, length));
        }

        return answer(0x6D00, new byte[0]);
    }

    private byte[] file(int major, int minor, int length) {
        byte[] content = new byte[length];
        files.put(major << 8 | minor, content);
        return content;
    }

    private String value(String name) {
        return image.getProperty(name, "").trim();
    }

    // Text fields are upper-case ASCII, padded with spaces
    private void text(byte[] target, int offset, int length, String name) {
        byte[] text = value(name).getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(target, offset, offset + length, (byte) ' ');
        System.arraycopy(text, 0, target, offset, Math.min(length, text.length));
    }

    // Digits two to a byte: "19800101" -> 19 80 01 01
    private static void bcd(byte[] target, int offset, String digits) {
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            target[offset + i / 2] = (byte) Integer.parseInt(digits.substring(i, i + 2), 16);
        }
    }

    private static int word(byte[] apdu, int offset) {
        return (apdu[offset] & 0xFF) | (apdu[offset + 1] & 0xFF) << 8;
    }

    private static byte[] answer(int statusWord, byte[] data) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) (statusWord >> 8);
        response[data.length + 1] = (byte) statusWord;
        return response;
    }
}
