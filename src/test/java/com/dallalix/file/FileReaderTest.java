/*
 * Tests FileReader on a saved identity file and on a one-line file. Items are answered by name and
 * missing ones as empty text, while the photo and templates are written to the same files the card
 * reader uses.
 */
package com.dallalix.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallalix.AppTest;
import com.dallalix.model.Constants;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

public class FileReaderTest extends AppTest {

    @Test
    public void answersAsTheCardReaderDoes() throws Exception {
        new File(Constants.parentPath).mkdirs();
        FileReader reader = new FileReader(new FileInputStream(SAVED));
        reader.open();
        assertTrue(reader.isOpen());
        assertEquals("false", reader.readIdentity("CheckEBAStatus"));
        assertEquals("TAN AH KOW", reader.readIdentity("GMPCName"));
        assertEquals("", reader.readIdentity("Address3"));
        assertEquals(Constants.parentPath + "/ICPhoto.jpg;false", reader.readIdentity("ICPhoto"));
        reader.readIdentity("ThumbPrint");
        assertSaved(SAVED);
    }

    @Test
    public void missingItemsAreEmpty() throws Exception {
        // Only IC is present, so every other item is missing.
        FileReader reader = new FileReader(new ByteArrayInputStream("IC=720304085511\n".getBytes()));
        reader.open();
        assertEquals("720304085511", reader.readIdentity("IC"));
        assertEquals("", reader.readIdentity("GMPCName"));
        assertEquals(Constants.parentPath + "/ICPhoto.jpg;false", reader.readIdentity("ICPhoto"));
        // A missing ICPhoto decodes to zero bytes: the path is still returned, and the photo file
        // is empty.
        assertEquals(0, new File(Constants.parentPath, "ICPhoto.jpg").length());
    }
}
