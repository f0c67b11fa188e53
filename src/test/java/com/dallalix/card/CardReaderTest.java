/*
 * Tests CardReader and CCID against the USB device that Robolectric reports, with card images
 * inserted through Host. The open helper inserts the given card first, if there is one, builds a
 * CardReader whose callback records inserted and removed into events, and opens it. The tests
 * cover decoding of coded fields, text cleanup, the photo and templates read in pieces, insertion
 * and removal events, and CCID error paths.
 */
package com.dallalix.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dallalix.AppTest;
import com.dallalix.model.Constants;
import com.dallalix.reader.CardCallback;
import com.dallalix.usb.CCID;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class CardReaderTest extends AppTest {
    private final UsbManager usbManager = (UsbManager) host.application.getSystemService(Context.USB_SERVICE);
    /**
     * Takes the first attached device, so the list must not be empty.
     */
    private final UsbDevice device = usbManager.getDeviceList().values().iterator().next();
    private final List<String> events = new ArrayList<>();

    private CardReader open(File card) throws Exception {
        if (card != null) {
            host.insert(card);
        }
        CardReader reader = new CardReader(usbManager, device);
        reader.setCallback(new CardCallback() {
            @Override
            public void inserted() {
                events.add("inserted");
            }

            @Override
            public void removed() {
                events.add("removed");
            }
        });
        reader.open();
        return reader;
    }

    @Test
    public void codedFieldsAreDecoded() throws Exception {
        CardReader reader = open(SITI);
        // A coded date comes back as yyyy-MM-dd text.
        assertEquals("1985-06-15", reader.readIdentity("DOB"));
        assertEquals("2019-11-20", reader.readIdentity("IssueDate"));
        assertEquals("88000", reader.readIdentity("PostCode"));
        assertEquals("PEREMPUAN", reader.readIdentity("Gender"));
        assertEquals("2", reader.readIdentity("CardVersion"));
        assertEquals("false", reader.readIdentity("CheckEBAStatus"));
    }

    @Test
    public void textIsTrimmedWithItsSpacesCollapsed() throws Exception {
        Properties image = image(SITI);
        image.setProperty("GMPCName", "SITI   AMINAH  BINTI AHMAD");
        // A 13-letter value comes back cut to 11 letters, "ABCDEFGHIJK", so this field is read at
        // a fixed width of 11.
        image.setProperty("Religion", "ABCDEFGHIJKLM");
        File card = File.createTempFile("card", ".properties");
        image.store(Files.newOutputStream(card.toPath()), null);
        CardReader reader = open(card);
        // Runs of spaces collapse to one, and the ends are trimmed.
        assertEquals("SITI AMINAH BINTI AHMAD", reader.readIdentity("GMPCName"));
        assertEquals("ABCDEFGHIJK", reader.readIdentity("Religion"));
        assertEquals("", reader.readIdentity("OldIC"));
        assertEquals("KOTA KINABALU", reader.readIdentity("City"));
    }

    @Test
    public void photoAndThumbprintsAreReadInPieces() throws Exception {
        CardReader reader = open(ALI);
        assertEquals(Constants.parentPath + "/ICPhoto.jpg;false", reader.readIdentity("ICPhoto"));
        reader.readIdentity("ThumbPrint");
        assertSaved(ALI);
        // The reader also keeps the combined template file of 1196 bytes; the left template is its
        // 512 bytes starting at 598, half of 1196.
        byte[] full = Files.readAllBytes(new File(Constants.parentPath, "Mykad_TP.pkmn").toPath());
        assertEquals(1196, full.length);
        assertArrayEquals(Files.readAllBytes(new File(Constants.filePathLeft).toPath()), Arrays.copyOfRange(full, 598, 598 + 512));
    }

    @Test
    public void cardInsertionAndRemovalReachTheCallback() throws Exception {
        CardReader reader = open(null);
        assertFalse(reader.isCardPresent());
        // With no card, reads throw IOException instead of returning empty text.
        assertThrows(IOException.class, () -> reader.readIdentity("IC"));
        host.insert(ALI);
        // One second of host time covers the 500 ms poll, so the insertion is seen.
        host.run(1000);
        assertTrue(reader.isCardPresent());
        assertEquals("800101145678", reader.readIdentity("IC"));
        com.dallalix.host.ShadowSmartCardReader.remove();
        host.run(1000);
        assertFalse(reader.isCardPresent());
        // Exactly one event each, because the poll reports only changes.
        assertEquals(Arrays.asList("inserted", "removed"), events);
        reader.close();
        assertFalse(reader.isOpen());
    }

    @Test
    public void ccidReportsReaderAndCardErrors() throws Exception {
        // A null device fails at open, before any USB call.
        assertThrows(IOException.class, () -> new CCID(usbManager, null).open());
        CCID ccid = new CCID(usbManager, device);
        // Not open yet, so exchange throws.
        assertThrows(IOException.class, ccid::powerOn);
        ccid.open();
        // Open but with no card: the power-on answer has the failed bit set, so command throws.
        assertThrows(IOException.class, ccid::powerOn);
        host.insert(ALI);
        // The answer to reset starts with 0x3B.
        assertEquals(0x3B, ccid.powerOn()[0]);
        // Only the status word comes back; the header is stripped.
        assertArrayEquals(new byte[] {0x69, (byte) 0x85}, ccid.transmitApdu(new byte[] {(byte) 0xCC, 0x06, 0x00, 0x00, 0x10}));
        // An empty APDU is answered with 67 00.
        assertArrayEquals(new byte[] {0x67, 0x00}, ccid.transmitApdu(new byte[0]));
        ccid.close();
        // After close, any exchange throws.
        assertThrows(IOException.class, () -> ccid.transmitApdu(new byte[0]));
    }
}
