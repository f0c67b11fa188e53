/*
 * Reads identity text, photo and thumbprint data from a smart card through a CCID USB reader, and
 * returns each item by field name through readIdentity. Each field read goes through selectFile.
 * selectFile sends a fixed selection sequence, then length and segment commands, then reads the
 * data in chunks into a space-separated upper-case hex dump, which the ByteTo helpers turn into
 * text, dates or files. CheckEBAStatus recovers the RSA key kept in MyKadPublicKeyNew, which
 * VerifyDigestEF2 and ReadEF3 then rely on, and each check overwrites the shared IsEBAMyKad flag.
 * cardPresent is set by processAtr on power-on and cleared on close or on removal events.
 */
package com.dallalix.card;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.dallalix.model.Base64;
import com.dallalix.model.Constants;
import com.dallalix.reader.CardCallback;
import com.dallalix.reader.CertificateCollection;
import com.dallalix.reader.Reader;
import com.dallalix.usb.CCID;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements Reader over one CCID connection. open, close and readIdentity are synchronized on the
 * instance, so two field reads on the same object cannot interleave their command sequences on the
 * reader.
 */
public class CardReader implements Reader, Closeable {
    /**
     * Removing this from a dump strips the sign-extension prefix that Integer.toHexString gives
     * bytes 0x80 and above in selectFile, so FFFFFF9A becomes 9A again.
     */
    private static final String FILL_PATTERN = "FFFFFF";
    private static final String EMPTY_PATTERN = " "; // between the bytes of a hex dump
    private static final String STATUS_PATTERN = "90 00 "; // the status word ending each read reply

    /**
     * Outer listener for insert and removal events; it may be null, and every notification checks
     * for that first.
     */
    private CardCallback callback;
    /**
     * Created in the constructor; every APDU and every power change goes through this connection.
     */
    private CCID cardReader;
    /**
     * Cached card state; isCardPresent and readIdentity read this flag instead of asking the
     * reader.
     */
    private boolean cardPresent = false;
    /**
     * Result of the most recent digest check. CheckEBAStatus, VerifyDigestEF2 and ReadEF3 each
     * reset it to false before comparing.
     */
    private boolean IsEBAMyKad;
    /**
     * Null until CheckEBAStatus reaches its key-recovery step. VerifyDigestEF2 and ReadEF3 use it
     * to decrypt signed blocks and to encrypt the challenge.
     */
    private RSAPublicKey MyKadPublicKeyNew;

    public CardCallback getCallback() {
        return callback;
    }

    public void setCallback(CardCallback value) {
        callback = value;
    }

    @Override
    public boolean isOpen() {
        return cardReader.isOpen();
    }

    @Override
    public boolean isCardPresent() {
        // Reports the cached flag only; no command is sent to the card.
        return cardPresent;
    }

    /**
     * Installs the inner callback so that USB insert and removal events update cardPresent before
     * they are forwarded to the outer listener.
     */
    public CardReader(UsbManager usbManager, UsbDevice usbDevice) {
        cardReader = new CCID(usbManager, usbDevice);
        cardReader.setCallback(new CardReaderCallback());
    }

    /**
     * Fires removed() only on a true-to-false change, so repeated calls notify the listener once.
     */
    public void setCardReaderFalse(){
        if (cardPresent) {
            cardPresent = false;

            if (callback != null) {
                callback.removed();
            }
        }
    }

    @Override
    public synchronized void open() throws IOException {
        // The early return makes a second open a no-op, so an open reader is not power-cycled
        // again.
        if (cardReader.isOpen()) {
            Log.d(Constants.getApplicationName(), "CardReader is already open");
            return;
        }

        // Cleared so that a failed power-on below leaves the card marked absent.
        cardPresent = false;


        if (cardReader.isOpen()) {
            cardReader.powerOff();
        }

        cardReader.open();

        // Powering off before powering on starts the card from a fresh state; a failed power-off
        // is only logged so the power-on is still tried.
        try {
            cardReader.powerOff();
        } catch (IOException e) {
            Log.d(Constants.getApplicationName(), "Failed power off after open");
        }

        // A successful power-on marks the card present. On failure open still returns normally
        // with cardPresent false, so readIdentity later throws "No card present".
        try {
            processAtr(cardReader.powerOn());
        } catch (IOException e) {
            Log.d(Constants.getApplicationName(), "Failed power on after open");
        }
    }

    /**
     * The ATR content is not examined; any answer from powerOn counts as a card being present.
     */
    private void processAtr(byte[] atr) {

        cardPresent = true;
    }

    @Override
    public synchronized void close() throws IOException {
        // The finally block closes the CCID connection on every path, including the early return
        // and a rethrown exception. The outer listener gets no removed() call from close.
        try {
            if (!cardReader.isOpen()) {
                Log.d(Constants.getApplicationName(), "Reader is already closed");
                return;
            }

            if (cardPresent) {
                cardPresent = false;
            }
        } catch (Exception ex) {
            throw new IOException("CardReader close ex: " + ex.toString());
        } finally {
            cardReader.close();
        }
    }

    @Override
    public X509Certificate readCertificate(File file) throws IOException, CertificateException {
        X509Certificate cert;

        byte[] result = new byte[]{};

        CertificateFactory certFactory = CertificateFactory.getInstance("");
        cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(result));


        return cert;
    }

    @Override
    public CertificateCollection readCertificates() {
        // Returns a collection bound to this reader; any certificate reads happen through that
        // object later.
        return new CertificateCollection(this);
    }

    @Override
    public synchronized String readIdentity (String IDType) throws IOException {
        if (!cardPresent) {
            throw new IOException("No card present");
        }

        String TextResult = "";
        if (IDType.equals("CheckEBAStatus")) {
            // Returns the text "true" or "false" from the signature check.
            TextResult =  CheckEBAStatus();
        } else if (IDType.equals("ThumbPrintWithEBA")) {
            // The thumbprint is written to files by ByteToMinutiateString; TextResult stays empty,
            // so the caller receives "".
            ByteToMinutiateString(ReadEF3());
        } else {
            switch (IDType) {
                case "OriginalName":
                    TextResult = selectFile(  1 , 1 , 3 , 100 , "");
                    break;
                case "GMPCName":
                    TextResult = selectFile( 1, 1, 153, 80,"");
                    break;
                case "ShortName":
                    TextResult = selectFile( 1, 1, 233, 40,"");
                    break;
                case "IC":
                    TextResult = selectFile( 1, 1, 273, 13,"");
                    break;
                case "OldIC":
                    TextResult = selectFile( 1, 1, 287, 8,"");
                    break;
                case "DOB":
                    TextResult = selectFile( 1, 1, 295, 4,"date");
                    break;
                case "POB":
                    TextResult = selectFile( 1, 1, 299, 25,"");
                    break;
                case "Gender":
                    TextResult = selectFile( 1, 1, 286, 1,"");

                    // The one-byte field is mapped to a full word; any value other than L or P is
                    // returned unchanged.
                    if (TextResult.contains("L")) {
                        TextResult = "LELAKI";
                    } else {
                        if (TextResult.contains("P")) {
                            TextResult = "PEREMPUAN";
                        }
                    }
                    break;
                case "Citizen":
                    TextResult = selectFile( 1, 1, 328, 18,"");
                    break;
                case "Race":
                    TextResult = selectFile( 1, 1, 346, 25,"");
                    break;
                case "Religion":
                    TextResult = selectFile( 1, 1, 371, 11,"");
                    break;
                case "Address1":
                    TextResult = selectFile(  1 , 4, 3 , 30 ,"");
                    break;
                case "Address2":
                    TextResult = selectFile( 1, 4, 33, 30,"");
                    break;
                case "Address3":
                    TextResult = selectFile( 1, 4, 63, 30,"");
                    break;
                case "PostCode":
                    // Three bytes give six hex digits, and ByteToPostCodeString keeps the first
                    // five of them.
                    TextResult = selectFile( 1, 4, 93, 3,"PostCode");
                    break;
                case "City":
                    TextResult = selectFile( 1, 4, 96, 25,"");
                    break;
                case "State":
                    TextResult = selectFile( 1, 4, 121, 30,"");
                    break;
                case "CardVersion":
                    // Only the low nibble of this one byte is used; see ByteToCardVersionString.
                    TextResult = selectFile( 1, 1, 399, 1,"CardVersion");
                    break;
                case "IssueDate":
                    TextResult = selectFile( 1, 1, 324, 4,"date");
                    break;
                case "ICPhoto":
                    // Reads 4011 bytes from the start of file 1/2, which takes 16 read commands;
                    // see the chunk loop in selectFile.
                    TextResult = selectFile( 1, 2, 0, 4011,"ICPhoto");
                    break;
                case "ICPhotoWithEBA":
                    TextResult = selectFile( 1, 2, 0, 4011,"ICPhotoWithEBA");
                    break;
                case "ThumbPrint":
                    // Reads 1196 bytes from offset 7 of file 1/3. ByteToMinutiateString splits
                    // them into two 598-byte halves.
                    TextResult = selectFile( 1, 3, 7, 1196,"ThumbPrint");
                    break;
            }
        }

        return TextResult.trim();
    }

    /**
     * Sends the selection commands, then reads Len bytes in chunks into hexDump and formats the
     * result according to specialFormat. Any exception, including one from a formatting helper,
     * becomes an IOException that names the format.
     */
    private String selectFile(int FileMajor ,int FileMinor , int Offset , int Len, String specialFormat) throws IOException{
        String finalResult = "";
        String hexDump = "";
        int oriLen = Len;
        byte[] response = new byte[] {};

        try {
            // Fixed selection command; its reply is not examined.
            cardReader.transmitApdu(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x0A,
                    (byte) 0xA0, 0x00, 0x00, 0x00, 0x74, 0x4A, 0x50, 0x4E, 0x00, 0x10});

            // Fixed follow-up command whose reply is discarded.
            cardReader.transmitApdu(new byte[] {0x00, (byte) 0xC0, 0x00, 0x00, 0x05});

            // Length of the requested segment, little endian
            byte[] selectOfLength = new byte[] {(byte) 0xC8, 0x32, 0x00, 0x00, 0x05, 0x08, 0x00, 0x00, 0x00, 0x00};
            // Two-byte little-endian length. For example, Len 459 = 0x01CB puts 0xCB at index 8
            // and 0x01 at index 9.
            selectOfLength[8] = (byte)(Len & 0xFF);
            selectOfLength[9] = (byte)((Len>>8) & 0xFF);

            cardReader.transmitApdu(selectOfLength);

            // File and segment position, little endian
            byte[] selectOfSegment = new byte[] {(byte) 0xCC, 0x00, 0x00, 0x00, 0x08, 0, 0, 0, 0, 0, 0, 0, 0};
            // The order is minor, major, offset, length, each two bytes low byte first. For "IC"
            // this gives 01 00, 01 00, 11 01, 0D 00, since 273 = 0x0111.
            selectOfSegment[5] = (byte)(FileMinor & 0xFF);
            selectOfSegment[6] = (byte)((FileMinor>>8) & 0xFF);
            selectOfSegment[7] = (byte)(FileMajor & 0xFF);
            selectOfSegment[8] = (byte)((FileMajor>>8) & 0xFF);
            selectOfSegment[9] = (byte)(Offset & 0xFF);
            selectOfSegment[10] = (byte)((Offset>>8) & 0xFF);
            selectOfSegment[11] = (byte)(Len & 0xFF);
            selectOfSegment[12] = (byte)((Len>>8) & 0xFF);

            cardReader.transmitApdu(selectOfSegment);

            // Index 4 holds the chunk length and is patched on each pass of the loop below.
            byte[] readBinary = new byte[] {(byte) 0xCC, 0x06, 0x00, 0x00, 0x00};

            while (Len > 0) {
                response = new byte[] {};

                // Lengths over 254 request 0xFC = 252 bytes per command. For Len 4011, fifteen
                // 252-byte reads cover 3780 bytes, and a final read of 231 follows. A Len of
                // exactly 254 is fetched in one read.
                if (Len>254) {

                    readBinary[4] = (byte)0xFC;
                    Len = Len - 252;
                } else {

                    readBinary[4] = (byte)(Len & 0xFF);
                    Len = 0;
                }

                // Each reply, including its trailing status word, is appended to hexDump.
                response = cardReader.transmitApdu(readBinary);

                for (int i = 0; i < response.length; i++) {
                    // A negative byte is widened to int first, so 0x9A comes out as ffffff9a. Only
                    // single-digit values get the leading zero.
                    String tempStr = Integer.toHexString(response[i]);

                    if (tempStr.length() == 1) {
                        tempStr = "0" + tempStr;
                    }

                    hexDump += tempStr.toUpperCase() + " ";
                }
            }

            // For plain text, spaces and sign-extension prefixes are removed and at most oriLen
            // characters are decoded. The status bytes after a single-chunk field lie past oriLen
            // and are dropped.
            if (specialFormat == "") {
                finalResult = BytesToString(hexDump.replace(EMPTY_PATTERN, "").replace(EMPTY_PATTERN, "").replace(FILL_PATTERN, ""), 0, oriLen);
            } else {
                switch (specialFormat) {
                    case "CheckEBAStatus":
                        // Returns the raw spaced dump; CheckEBAStatus does its own stripping.
                        finalResult = hexDump;
                        break;
                    case "date":
                        finalResult = ByteToDateString(hexDump);
                        break;
                    case "PostCode":
                        finalResult = ByteToPostCodeString(hexDump);
                        break;
                    case "CardVersion":
                        finalResult = ByteToCardVersionString(hexDump);
                        break;
                    case "ICPhoto":
                        // The spaced dump keeps its separators here because ByteToPhotoString
                        // splits on spaces.
                        finalResult = ByteToPhotoString(hexDump.replace(FILL_PATTERN, "").replace(STATUS_PATTERN, ""), false);
                        break;
                    case "ICPhotoWithEBA":
                        // The unspaced dump is what VerifyDigestEF2 hashes.
                        finalResult = ByteToPhotoString(hexDump.replace(FILL_PATTERN, "").replace(EMPTY_PATTERN, ""), true);
                        break;
                    case "ThumbPrint":
                        // The result goes to files only; finalResult stays empty for this format.
                        ByteToMinutiateString(hexDump.replace(FILL_PATTERN, "").replace(STATUS_PATTERN, ""));
                        break;
                }
            }

            finalResult = finalResult.trim();
        } catch (Exception e) {

            // response.length is the length of the last reply received, or 0 if the failure came
            // before any read.
            Log.e(Constants.getApplicationName(), "APDU select identify file command did not return 2 bytes but: " + response.length);
            throw new IOException("The card returned an error: " + specialFormat + " bytes: " + BytesToString(hexDump, 0, oriLen));
        }


        return finalResult;
    }

    /**
     * Decodes a hex dump into bytes and casts each byte straight to char. The array is sized to
     * the requested Len, so when fewer bytes arrive the unused slots stay NUL and trim() removes
     * them. Runs of spaces collapse, so "ALI  BIN" becomes "ALI BIN".
     */
    private String BytesToString(String ByteResult, int offset, int Len) throws IOException
    {
        try {
            byte[] strByte = hexStringToByteArray(ByteResult.replaceAll(EMPTY_PATTERN, ""));

            char[] output = new char[Len];
            int j = 0;

            // Clamping keeps the loop inside strByte when the card returned fewer bytes than
            // requested.
            if (Len > strByte.length) {
                Len = strByte.length;
            }

            for (int i=0; i < Len; i++)
            {
                output[i] = (char) strByte[offset + i];

                if (output[i] == 32) {
                    j ++;

                    if (j>=2 && output[i] == 'Z') {
                        break;
                    }
                } else{
                    j = 0;
                }
            }

            return new String(output).trim().replaceAll(" +", " ");
        } catch (Exception ex) {
            throw new IOException("BytesToString Exception error: " + ex.toString());
        }
    }

    /**
     * Reads the first eight hex digits as year, month and day. For example, bytes 19 85 03 27 give
     * "19850327" and then "1985-03-27". Fewer than eight digits make substring throw, which is
     * rethrown as IOException.
     */
    private String ByteToDateString(String ByteResult) throws IOException
    {
        try {
            String strTemp;
            strTemp = ByteResult.replaceAll(EMPTY_PATTERN, "");
            strTemp = strTemp.replaceAll(FILL_PATTERN, "");
            String strYear = strTemp.substring(0, 4);
            String strMonth = strTemp.substring(4, 6);
            String strDay = strTemp.substring(6, 8);
            return strYear + "-" + strMonth + "-" + strDay;
        } catch (Exception ex) {
            throw new IOException("BytesToDateString Exception error: " + ex.toString());
        }
    }

    /**
     * For example, bytes 50 45 0F become "50450F" and then "50450"; fewer than five digits make
     * substring throw.
     */
    private String ByteToPostCodeString(String ByteResult) throws IOException
    {
        try {
            String strTemp;
            strTemp = ByteResult.replaceAll(EMPTY_PATTERN, "");
            strTemp = strTemp.replaceAll(FILL_PATTERN, "");
            return  strTemp.substring(0, 5);
        } catch (Exception ex) {
            throw new IOException("ByteToPostCodeString Exception error: " + ex.toString());
        }
    }

    /**
     * Keeps only the low nibble of the first byte as a digit: 0x13 gives "3", while a nibble above
     * 9 gives the character after '9', so 0x0A gives ':'.
     */
    private String ByteToCardVersionString(String ByteResult) throws IOException
    {
        try {
            byte[] strByte = hexStringToByteArray(ByteResult.replaceAll(EMPTY_PATTERN, ""));

            char[] output = new char[1];

            output[0] = (char) ((strByte[0] & 15) + '0');

            return new String(output).trim();
        } catch (Exception ex) {
            throw new IOException("ByteToCardVersionString Exception error: " + ex.toString());
        }
    }

    /**
     * Two characters make one byte, high nibble first, so "4A" becomes 0x4A. An odd length throws
     * in charAt(i+1). A non-hex character makes Character.digit return -1, which corrupts that
     * byte instead of throwing.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Skips the first three tokens and converts the next 4000 into bytes with
     * Constants.hex2decimal, so at least 4003 tokens are needed or an exception is rethrown. The
     * bytes are written to ICPhoto.jpg. The return value is the path plus ";" and the verification
     * flag, for example ".../ICPhoto.jpg;false" when EBA is false.
     */
    private String ByteToPhotoString(String ByteResult, boolean EBA) throws IOException
    {
        String photoFilePath = "";
        boolean EF2Bool = false;
        try {
            if (EBA)
            {
                // Runs only for the EBA variant and needs the key set by an earlier
                // CheckEBAStatus.
                EF2Bool = VerifyDigestEF2(ByteResult);
            }

           String[] data = ByteResult.split(" ");
            byte[] strByte = new byte[4000];
            for (int i = 0; i < strByte.length; i++) {
                strByte[i] = (byte) Constants.hex2decimal(data[i + 3]);
            }

            // The bytes are Base64-encoded and handed with the target path to the project's
            // Base64.decodeToFile.
            String encoded = Base64.encodeBytes(strByte);
            Base64.decodeToFile(encoded, Constants.parentPath + "/ICPhoto.jpg");

            photoFilePath = Constants.parentPath + "/ICPhoto.jpg;" + EF2Bool;
        } catch (Exception ex) {
            Constants.writeToFile(ex.toString());
            throw new IOException("ByteToPhotoString Exception error: " + ex.toString());
        }

        return photoFilePath;
    }

    /**
     * Converts every token to a byte and writes the full set to Mykad_TP.pkmn. It then writes
     * bytes 0 to 597 to the right-thumb file and bytes 598 to 1195 to the left-thumb file. Fewer
     * than 1196 bytes make arraycopy throw, which is rethrown as IOException.
     */
    private void ByteToMinutiateString(String ByteResult) throws IOException
    {
        try {
            String[] data = ByteResult.split(" ");
            byte[] strByte = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                strByte[i] = (byte) Constants.hex2decimal(data[i]);
            }

            String encoded = Base64.encodeBytes(strByte);
            Base64.decodeToFile(encoded, Constants.parentPath + "/Mykad_TP.pkmn");

            byte[] ThumbPrintLeft = new byte[598];
            byte[] ThumbPrintRight = new byte[598];

            // The first half goes to the right-thumb file and the second half to the left-thumb
            // file.
            System.arraycopy(strByte, 0, ThumbPrintRight, 0, ThumbPrintRight.length);
            System.arraycopy(strByte, 598, ThumbPrintLeft, 0, ThumbPrintLeft.length);

            BufferedOutputStream bosFullLeft = new BufferedOutputStream(new FileOutputStream(new java.io.File(Constants.filePathLeft)));
            bosFullLeft.write(ThumbPrintLeft);
            bosFullLeft.flush();
            bosFullLeft.close();

            BufferedOutputStream bosFullRight = new BufferedOutputStream(new FileOutputStream(new java.io.File(Constants.filePathRight)));
            bosFullRight.write(ThumbPrintRight);
            bosFullRight.flush();
            bosFullRight.close();

            // Rereads the first 512 bytes of each half-file and rewrites the file with only those
            // bytes, so each thumb file ends up 512 bytes long.
            byte [] L_Thumb_Temp = new byte[512];
            BufferedInputStream bufLeft = new BufferedInputStream(new FileInputStream(new java.io.File(Constants.filePathLeft)));
            bufLeft.read(L_Thumb_Temp, 0, L_Thumb_Temp.length);
            bufLeft.close();

            BufferedOutputStream bosLeft = new BufferedOutputStream(new FileOutputStream(new java.io.File(Constants.filePathLeft)));
            bosLeft.write(L_Thumb_Temp);
            bosLeft.flush();
            bosLeft.close();

            byte [] R_Thumb_Temp = new byte[512];
            BufferedInputStream bufRight = new BufferedInputStream(new FileInputStream(new java.io.File(Constants.filePathRight)));
            bufRight.read(R_Thumb_Temp, 0, R_Thumb_Temp.length);
            bufRight.close();

            BufferedOutputStream bosRight = new BufferedOutputStream(new FileOutputStream(new java.io.File(Constants.filePathRight)));
            bosRight.write(R_Thumb_Temp);
            bosRight.flush();
            bosRight.close();

        } catch (Exception ex) {
            Constants.writeToFile(ex.toString());
            throw new IOException("ByteToMinutiateString Exception error: " + ex.toString());
        }
    }

    /**
     * Reads 459 bytes of file 1/1 and rebuilds an RSA key from a 256-byte block the card returns,
     * decrypting that block with a server key. It then checks that bytes 1 to 20 of a second
     * signed block match the SHA-1 of those 459 bytes. Returns "true" or "false" as text, and
     * stores the key for the later EBA reads.
     */
    private String CheckEBAStatus() {
        String JpnSvrPublicKeyString = "";
        IsEBAMyKad = false;

        try {
            //step 1 - read EF1
            String EF1ArrayStr = selectFile( 1, 1, 0, 459, "CheckEBAStatus").replaceAll(EMPTY_PATTERN, "")
                    .replaceAll(EMPTY_PATTERN, "");
            // Strips sign-extension prefixes, and then any remaining FFFF runs, before converting
            // the dump back to bytes.
            EF1ArrayStr = EF1ArrayStr.replaceAll( FILL_PATTERN, "");
            EF1ArrayStr = EF1ArrayStr.replaceAll( "FFFF", "");

            byte [] EF1Array = Constants.toByteArray(EF1ArrayStr);

            cardReader.transmitApdu(new byte[] {});
            byte[] response = cardReader.transmitApdu(new byte[] {});

            // Key recovery runs only when this reply matches the expected bytes; otherwise the
            // result is false.
            if (Arrays.equals(response,
                    new byte[] {})) {

                cardReader.transmitApdu(new byte[] {});
                response = cardReader.transmitApdu(new byte[] {});

                // The first 128 bytes of this reply and the first 128 of the next are joined into
                // a 256-byte block.
                byte[] MyKadRespPubKeyPart1 = new byte[128];
                for (int i = 0; i < MyKadRespPubKeyPart1.length; i++) {
                    MyKadRespPubKeyPart1[i] = response[i];
                }

                response = cardReader.transmitApdu(new byte[] {});

                byte[] MyKadPubKey = new byte[256];

                for(int i = 0; i < MyKadPubKey.length; i++) {
                    if (i <= 127) {
                        MyKadPubKey[i] = MyKadRespPubKeyPart1[i];
                    } else {
                        MyKadPubKey[i] = response[i - 128];
                    }
                }

                byte[] bytes = android.util.Base64.decode(JpnSvrPublicKeyString, android.util.Base64.DEFAULT);

                X509EncodedKeySpec JpnsvrPubKeySpec = new X509EncodedKeySpec(bytes);

                KeyFactory keyFact = KeyFactory.getInstance("RSA");
                RSAPublicKey JpnPublKey = (RSAPublicKey) keyFact.generatePublic(JpnsvrPubKeySpec);

                // Decrypting with a public key reverses a private-key operation and recovers the
                // content of the signed block.
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.DECRYPT_MODE, JpnPublKey);
                byte[] message = cipher.doFinal(MyKadPubKey);

                String MyKadDecryptedPubKey = new String(android.util.Base64.encode(message, android.util.Base64.DEFAULT));
                // A fixed character window of the Base64 text of the decrypted block is decoded
                // back into bytes, which become the modulus.
                MyKadDecryptedPubKey = MyKadDecryptedPubKey.substring(4, 263);

                bytes = android.util.Base64.decode(MyKadDecryptedPubKey, android.util.Base64.DEFAULT);

                // The bytes are read as an unsigned modulus (signum 1) with public exponent 65537,
                // and the key is kept for VerifyDigestEF2 and ReadEF3.
                RSAPublicKey MyKadPublicKeyTemp =
                        (RSAPublicKey) KeyFactory.getInstance("RSA"). generatePublic(new RSAPublicKeySpec(new BigInteger(1, bytes), BigInteger.valueOf(65537)));

                MyKadPublicKeyNew = MyKadPublicKeyTemp;

                response = cardReader.transmitApdu(new byte[] {});
                // A reply starting with 0x90 is required before the signed block is fetched;
                // anything else leaves the flag false.
                if (response[0] == (byte) 0x90){
                    response = cardReader.transmitApdu(new byte[] {});

                    byte[] message_EF_2 = new byte[192];
                    for (int i = 0; i < message_EF_2.length; i++) {
                        message_EF_2[i] = response[i];
                    }

                    Cipher cipher_EF_2 = Cipher.getInstance("RSA");
                    cipher_EF_2.init(Cipher.DECRYPT_MODE, MyKadPublicKeyTemp);
                    byte[] EFDecrypted_EF_2 = cipher_EF_2.doFinal(message_EF_2);

                    // The hash covers exactly the first 459 bytes of EF1; a shorter EF1Array
                    // throws here and the method returns false.
                    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                    byte[] forSHA1byte = new byte[459];
                    for (int i = 0; i < forSHA1byte.length; i++) {
                        forSHA1byte[i] = EF1Array[i];
                    }
                    sha1.update(forSHA1byte);
                    byte[] encodedhash = sha1.digest();

                    // Byte 0 of the decrypted block is skipped, and the next 20 bytes are compared
                    // with the 20-byte SHA-1 digest.
                    byte[] EFDecryptedSHA1 = new byte[20];
                    for (int i = 0; i < EFDecryptedSHA1.length; i++) {
                        EFDecryptedSHA1[i] = EFDecrypted_EF_2[i + 1];
                    }

                    if (Arrays.equals(EFDecryptedSHA1, encodedhash)) {
                        IsEBAMyKad = true;
                    } else {
                        IsEBAMyKad = false;
                    }
                } else {
                    IsEBAMyKad = false;
                }
            } else {
                IsEBAMyKad = false;
            }

            Constants.writeToFile(Boolean.toString(IsEBAMyKad));
            return Boolean.toString(IsEBAMyKad);
        } catch (Exception ex) {
            // Errors are logged and not rethrown. The returned flag is false for any failure
            // before the comparison.
            ex.printStackTrace();
            Constants.writeToFile("CheckEBAStatus ex.tostring: " + ex.toString() + ", ex.getMessage: " + ex.getMessage());
            return Boolean.toString(IsEBAMyKad);
        }
    }

    /**
     * Uses the key from CheckEBAStatus to decrypt a 192-byte signed block from the card. It
     * compares bytes 1 to 20 of that block with the SHA-1 of the photo bytes. Exceptions are
     * logged, and the flag, which is still false, is returned.
     */
    private boolean VerifyDigestEF2(String photoByteStr) {
        IsEBAMyKad = false;

        try {
            photoByteStr = photoByteStr.replace(EMPTY_PATTERN, "").replace(EMPTY_PATTERN, "");

            byte[] response = cardReader.transmitApdu(new byte[] {});
            if (response[0] == (byte) 0x90){
                response = cardReader.transmitApdu(new byte[] {});

                byte[] message_EF_2 = new byte[192];
                for (int i = 0; i < message_EF_2.length; i++) {
                    message_EF_2[i] = response[i];
                }

                Cipher cipher_EF_2 = Cipher.getInstance("RSA");
                cipher_EF_2.init(Cipher.DECRYPT_MODE, MyKadPublicKeyNew);

                byte[] EFDecrypted_EF_2 = cipher_EF_2.doFinal(message_EF_2);

                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                byte[] forSHA1byte = Constants.toByteArray(photoByteStr);
                // The last two bytes are excluded from the hash; these are the status word that
                // closes the final read reply.
                byte[] forSHA1byteFinal = new byte[forSHA1byte.length - 2];
                for (int i=0; i < forSHA1byte.length - 2; i++)
                {
                    forSHA1byteFinal[i] = forSHA1byte[i];
                }
                sha1.update(forSHA1byteFinal);
                byte[] encodedhash = sha1.digest();

                byte[] EFDecryptedSHA1 = new byte[20];
                for (int i=0; i < EFDecryptedSHA1.length; i++)
                {
                    EFDecryptedSHA1[i] = EFDecrypted_EF_2[i + 1];
                }
                if (Arrays.equals(EFDecryptedSHA1, encodedhash)) {
                    IsEBAMyKad = true;
                } else {
                    IsEBAMyKad = false;
                }
            } else {
                IsEBAMyKad = false;
            }

            Constants.writeToFile("VerifyDigestEF2 IsEBAMyKad status: " + Boolean.toString(IsEBAMyKad));
        } catch (Exception ex) {
            ex.printStackTrace();
            Constants.writeToFile("VerifyDigestEF2 ex: " + ex.getMessage());
        }

        return IsEBAMyKad;
    }

    /**
     * Runs a challenge-response with the card using the stored RSA key, then derives a 16-byte
     * DESede key. It reads nine encrypted segments and decrypts them into 1152 thumbprint bytes,
     * then verifies them against a signed SHA-1 block. Returns a spaced hex dump of the rearranged
     * data, or "" on any exception; unverified data dumps as all zeros.
     */
    private String ReadEF3() {
        byte[] k_s_ic_rnd = new byte[15];
        byte[] k_jpn_rnd = new byte[16];
        byte[] algo_params = new byte[32];
        byte[] ic_rnd = new byte[8];
        byte[] S1 = new byte[192];
        byte[] BothThumb = new byte[1227];

        try
        {
            SecureRandom RandomGenerator = new SecureRandom();
            RandomGenerator.nextBytes(k_s_ic_rnd);
            RandomGenerator.nextBytes(k_jpn_rnd);
            // Layout of algo_params: index 0 holds 0x01, indexes 1 to 15 hold k_s_ic_rnd and
            // indexes 16 to 31 hold k_jpn_rnd.
            algo_params[0] = 0x01;

            for (int i = 0; i < k_s_ic_rnd.length; i++)
            {
                algo_params[i + 1] = k_s_ic_rnd[i];
            }

            for (int i = 0; i < k_jpn_rnd.length; i++)
            {
                algo_params[i + 16] = k_jpn_rnd[i];
            }

            // The first eight bytes of this reply are the card's random value, which goes into the
            // challenge.
            byte[] Buffer = cardReader.transmitApdu(new byte[] {});
            for (int i=0; i < ic_rnd.length; i++)
            {
                ic_rnd[i] = Buffer[i];
            }

            for (int i=0; i < algo_params.length; i++)
            {
                S1[i] = algo_params[i];
            }

            for (int i=0; i < ic_rnd.length; i++)
            {
                S1[algo_params.length + i] = ic_rnd[i];
            }

            // S1 holds 32 parameter bytes and 8 card bytes, then 0x80 at index 40, then zeros up
            // to index 191.
            S1[algo_params.length + ic_rnd.length] = (byte) 0x80;
            for(int i=algo_params.length + ic_rnd.length + 1; i < S1.length; i++)
            {
                S1[i] = 0;
            }

            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, MyKadPublicKeyNew);
            byte[] EFEncrypted = cipher.doFinal(S1);
            byte[] S1Encrypted = new byte[192];

            // A cipher output longer than 192 bytes has its first byte skipped; a shorter one
            // leaves S1Encrypted all zeros.
            if (EFEncrypted.length != S1Encrypted.length)
            {
                if (EFEncrypted.length > S1Encrypted.length)
                {
                    for(int i=0; i < S1Encrypted.length; i++)
                    {
                        S1Encrypted[i] = EFEncrypted[i+1] ;
                    }
                }
            } else {
                for(int i=0; i < S1Encrypted.length; i++)
                {
                    S1Encrypted[i] = EFEncrypted[i] ;
                }
            }

            // The last header byte carries the payload length; 192 becomes 0xC0, so the full
            // command is 197 bytes.
            byte[] GetJPN_SEG6_BYTE = new byte[] { (byte) 0x84, (byte) 0x82, 0x00, 0x00,
                    (byte)S1Encrypted.length };

            byte[] externalAuthenticate = new byte[GetJPN_SEG6_BYTE.length + S1Encrypted.length];
            for (int i = 0, j = 0; i < externalAuthenticate.length; i++) {
                if (i < GetJPN_SEG6_BYTE.length) {
                    externalAuthenticate[i] = GetJPN_SEG6_BYTE[i];
                } else {
                    externalAuthenticate[i] = S1Encrypted[j];
                    j++;
                }
            }

            cardReader.transmitApdu(externalAuthenticate);
            byte[] CHSRespPacket = cardReader.transmitApdu(new byte[] {});
            byte[] BufferCHSRespPacket = new byte[192];

            for (int i = 0; i < BufferCHSRespPacket.length; i++) {
                BufferCHSRespPacket[i] = CHSRespPacket[i];
            }

            Cipher cipher_CHS_Resp = Cipher.getInstance("RSA");
            cipher_CHS_Resp.init(Cipher.DECRYPT_MODE, MyKadPublicKeyNew);
            byte[] BufferDecryptedCHS_Resp_Packet = cipher_CHS_Resp.doFinal(BufferCHSRespPacket);
            // The card's key material is taken from bytes 17 to 47 of the decrypted reply.
            byte[] K_S_IC_RND = new byte[31];

            for (int i = 0; i < K_S_IC_RND.length; i++)
            {
                K_S_IC_RND[i] = BufferDecryptedCHS_Resp_Packet[i + 17];
            }

            byte[] KeyModule = new byte[16];

            // Even key indexes take k_jpn_rnd at the same index and odd indexes take K_S_IC_RND
            // one position back. For example, KeyModule[3] is K_S_IC_RND[2].
            KeyModule[0] = k_jpn_rnd[0]; //k_jpn_rnd
            KeyModule[1] = K_S_IC_RND[0]; //K_S_IC_RND
            KeyModule[2] = k_jpn_rnd[2]; //k_jpn_rnd
            KeyModule[3] = K_S_IC_RND[2]; //K_S_IC_RND
            KeyModule[4] = k_jpn_rnd[4]; //k_jpn_rnd
            KeyModule[5] = K_S_IC_RND[4]; //K_S_IC_RND
            KeyModule[6] = k_jpn_rnd[6]; //k_jpn_rnd
            KeyModule[7] = K_S_IC_RND[6]; //K_S_IC_RND
            KeyModule[8] = k_jpn_rnd[8]; //k_jpn_rnd
            KeyModule[9] = K_S_IC_RND[8]; //K_S_IC_RND
            KeyModule[10] = k_jpn_rnd[10]; //k_jpn_rnd
            KeyModule[11] = K_S_IC_RND[10]; //K_S_IC_RND
            KeyModule[12] = k_jpn_rnd[12]; //k_jpn_rnd
            KeyModule[13] = K_S_IC_RND[12]; //K_S_IC_RND
            KeyModule[14] = k_jpn_rnd[14]; //k_jpn_rnd
            KeyModule[15] = K_S_IC_RND[14]; //K_S_IC_RND

            cardReader.transmitApdu(new byte[] {});
            cardReader.transmitApdu(new byte[] {});
            byte[] bEF = cardReader.transmitApdu(new byte[] {});

            // Only the first 144 bytes of the reply are kept, which is 18 DES blocks, as NoPadding
            // requires.
            byte[] mSubEF = new byte[144];
            for (int i = 0; i < mSubEF.length; i++)
            {
                mSubEF[i] = bEF[i];
            }

            // A zero IV is used. Because doFinal resets the Cipher to its initialized state, the
            // same object decrypts every later segment independently with that IV.
            Cipher decipher = Cipher.getInstance("DESede/CBC/NoPadding");
            SecretKey key = new SecretKeySpec(KeyModule, 0, KeyModule.length, "DESede");
            decipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            byte[] output_ef = decipher.doFinal(mSubEF);

            byte[] Total_FP = new byte[1227];

            // The first 8 decrypted bytes of each segment are skipped and the next 128 are kept.
            for (int i=0; i<128; i++)
            {
                Total_FP[i] = output_ef[i+8];
            }

            // Segments 2 to 9 are read at offsets 128, 256 and so on up to 1024, so Total_FP
            // receives 9 × 128 = 1152 bytes and the rest stays zero.
            int efsegidx = 2;
            short offsetshort = 128;

            while (efsegidx < 10)
            {
                byte[] offsetbyte = Constants.getBytes(offsetshort);
                // The two offset bytes from Constants.getBytes go in index 1 first, then index 0,
                // and the command asks for 0x88 bytes.
                cardReader.transmitApdu(new byte[]{(byte)0x04,(byte)0xB0,offsetbyte[1],offsetbyte[0],(byte)0x88});
                byte[] bef = cardReader.transmitApdu(new byte[] {});

                byte[] mSubEF_25 = new byte[144];
                for (int i = 0; i < mSubEF_25.length; i++) {
                    mSubEF_25[i] = bef[i];
                }

                byte[] output_ef_25 = decipher.doFinal(mSubEF_25);

                for (int i=0; i<128; i++)
                {
                    Total_FP[offsetshort + i] = output_ef_25[i + 8];
                }
                offsetshort += 128;
                efsegidx++;
            }

            byte[] TotalFPOnly = new byte[1227];

            // BothThumb[0] keeps 0x01 from the loop; indexes 1 to 7 are overwritten by the fixed
            // header values below.
            for (int i=0; i < 8; i++)
            {
                BothThumb[i] = 0x01;
            }

            BothThumb[1] = 0x12;
            BothThumb[2] = 0x03;
            BothThumb[3] = 0x52;
            BothThumb[4] = 0x31;
            BothThumb[5] = 0x4c;
            BothThumb[6] = 0x31;
            BothThumb[7] = 0;

            // Copies Total_FP[0..1218] into BothThumb from index 8. The next loop then sets
            // indexes 1159 to 1226 (68 bytes) to 0x20, which replaces Total_FP bytes from index
            // 1151 onward.
            for (int i=8; i < BothThumb.length; i++)
            {
                BothThumb[i] = Total_FP[i - 8];
            }

            for (int i=1159; i < BothThumb.length; i++)
            {
                BothThumb[i] = 0x20;
            }

            String strTemp = "";
            for (int i=0; i < BothThumb.length; i++)
            {
                strTemp += (int)BothThumb[i];
            }

            IsEBAMyKad = false;

            // Only the reply to the fourth command is used; its first 192 bytes are the signed
            // digest block.
            cardReader.transmitApdu(new byte[] {});
            cardReader.transmitApdu(new byte[] {});
            cardReader.transmitApdu(new byte[] {});
            byte[] Buffer2 = cardReader.transmitApdu(new byte[] {});
            byte[] message = new byte[192];
            for (int i = 0; i < message.length; i++) {
                message[i] = Buffer2[i];
            }

            Cipher cipher_3 = Cipher.getInstance("RSA");
            cipher_3.init(Cipher.DECRYPT_MODE, MyKadPublicKeyNew);

            byte[] EFDecrypted = cipher_3.doFinal(message);

            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

            // The hash covers all 1227 bytes of BothThumb, header and space fill included.
            sha1.update(BothThumb);
            byte[] encodedhash = sha1.digest();

            byte[] sha1hash = new byte[20];
            for (int i = 0; i < sha1hash.length; i++) {
                sha1hash[i] = EFDecrypted[i + 1];
            }

            if (Arrays.equals(sha1hash, encodedhash)) {
                IsEBAMyKad = true;
            } else {
                IsEBAMyKad = false;
            }

            Constants.writeToFile(Boolean.toString(IsEBAMyKad));

            // When verified, the layout is: index 0 is zero; 1 to 511 come from Total_FP[0..510];
            // 512 to 597 are spaces; 598 to 1109 come from Total_FP[597..1108]; 1110 to 1152 are
            // spaces; the rest are zero. For example, index 598 takes Total_FP[597].
            if (IsEBAMyKad) {
                TotalFPOnly[0] = 0;

                for (int i=1; i < TotalFPOnly.length; i++)
                {
                    if (i <= 511)
                    {
                        TotalFPOnly[i] = Total_FP[i - 1];

                    } else if (i > 511 && i <= 597) {
                        TotalFPOnly[i] = 0x20;

                    } else if (i > 597 && i <= 1109) {
                        TotalFPOnly[i] = Total_FP[i - 1];

                    } else if (i > 1109 && i <= 1152) {
                        TotalFPOnly[i] = 0x20;

                    } else if (i > 1152) {
                        TotalFPOnly[i] = 0;
                    }
                }
            }

            String tempPoint = "";

            for (int i=0; i < TotalFPOnly.length; i++)
            {
                // Masking with 0xFF keeps each token at two digits, unlike the sign-extended dump
                // in selectFile.
                int decimal = TotalFPOnly[i] & 0xFF;
                String str = Integer.toHexString(decimal);

                if (str.length() == 1) {
                    str = "0" + str;
                }

                if (i % 16 == 0 && tempPoint != "" && i > TotalFPOnly.length)
                {
                    tempPoint = "";
                }

                tempPoint += str.toUpperCase() + " ";
            }

            return tempPoint;

        } catch (Exception ex) {
            ex.printStackTrace();
            Constants.writeToFile("" + ex.getMessage());
        }

        return "";
    }

    /**
     * Bridges CCID insert and removal events into cardPresent and the outer listener.
     */
    private class CardReaderCallback implements CardCallback {
        @Override
        public void inserted() {
            try {
                // The newly inserted card is powered on, and the listener is told only when that
                // succeeds; a failed power-on is logged and not forwarded.
                processAtr(cardReader.powerOn());

                if (cardPresent && callback != null) {
                    callback.inserted();
                }
            } catch (IOException e) {
                Log.d(Constants.getApplicationName(), "Failed to handle card insert", e);
            }
        }

        @Override
        public void removed() {
            // Notifies only on a true-to-false change, so a removal while no card is marked
            // present stays silent.
            if (cardPresent) {
                cardPresent = false;

                if (callback != null) {
                    callback.removed();
                }
            }
        }
    }
}
