/*
 * End-to-end tests of the card screen with a calling app: a full read and thumbprint match, a
 * mismatch, no card, no caller, and an identity file opened from a picker. Each one advances
 * Host's clock and checks which panel shows and what the app sends back.
 */
package com.dallalix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallalix.AppTest;
import com.dallalix.host.ShadowSmartCardReader;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

public class ActivityCardTest extends AppTest {

    @Test
    public void readsVerifiesAndAnswersTheCaller() throws Exception {
        // The right-thumb template of the same card, so verification matches.
        finger("siti-right.tpl");
        read(ActivityCard.class, SITI);
        assertTrue(host.shown("view_card_reading"));
        assertTrue(host.runUntil(6000, () -> host.shown("view_card_insert_success")));
        assertShows(SITI);
        assertTrue(host.runUntil(20000, () -> host.shown("view_thumb")));
        assertTrue(host.runUntil(20000, () -> host.shown("view_mycard_success")));
        // Nothing is sent yet; the answer goes out only after the card is removed.
        assertNull(host.sentToCaller);
        ShadowSmartCardReader.remove();
        answers("Successful Thumbprint.", "1");
        assertEquals("SITI AMINAH BINTI AHMAD", data().getString("temp_GMPCName"));
        // An empty item arrives as an empty string, not as a missing key.
        assertEquals("", data().getString("temp_Address2"));
    }

    @Test
    public void mismatchShowsItsPanelWhoseCancelAnswersTheCaller() throws Exception {
        // The other thumb's template, so the sensor reports no match and the failure panel shows.
        finger("siti-left.tpl");
        read(ActivityCard.class, SITI);
        assertTrue(host.runUntil(30000, () -> host.shown("view_thumb_failed")));
        assertTrue(host.press("ButtonCancellVerifyFP"));
        answers("User Cancel Activity Verify FP.", "0");
    }

    @Test
    public void noCardShowsItsPanelWhoseCancelAnswersTheCaller() throws Exception {
        launch(ActivityCard.class, true);
        // Runs 40 s with no card inserted; the insert panel is still up, and the reading-failed
        // panel follows.
        host.run(40000);
        assertTrue(host.shown("view_card_insert"));
        assertTrue(host.runUntil(10000, () -> host.shown("view_card_reading_failed")));
        assertTrue(host.press("toCancelInitReader"));
        answers("User Cancel ReInit Reader Activity Thumbprint.", "0");
    }

    @Test
    public void withoutCallerTheAppClosesAfterFiveSeconds() {
        launch(ActivityCard.class, false);
        assertTrue(host.shown("view_debug"));
        assertTrue(host.text("txt_init_reader").startsWith("Application Disable ("));
        // The app is still running after 4 s and is gone within the next 2 s, which brackets the
        // five-second close.
        assertTrue(host.run(4000));
        assertFalse(host.run(2000));
        assertNull(host.sentToCaller);
    }

    @Test
    public void savedFileFillsTheFieldsAndItsAnswerIsEscapedJson() throws Exception {
        Properties image = image(SAVED);
        // An apostrophe, double quotes and a backslash test the JSON escaping.
        image.setProperty("GMPCName", "ANNE O'NEIL \"AN\" \\ LEE");
        // A missing item must show as empty text, both on screen and in the JSON.
        image.remove("POB");
        host.pickedFile = File.createTempFile("identity", ".properties");
        image.store(Files.newOutputStream(host.pickedFile.toPath()), null);
        launch(ActivityCard.class, true);
        assertTrue(host.press("action_open"));
        assertEquals("", host.text("textViewPOBResult"));
        assertEquals("720304085511", host.text("textViewICResult"));

        // Calls the answer builder directly with a message that also needs escaping.
        JSONObject data = new JSONObject(((ActivityCard) host.screen).getDataReader(false, "it's \"done\""));
        assertEquals("ANNE O'NEIL \"AN\" \\ LEE", data.getString("temp_GMPCName"));
        assertEquals("it's \"done\"", data.getString("reader_response"));
        assertEquals("", data.getString("temp_POB"));
        // After a saved file is loaded, the app still goes on to thumbprint verification.
        assertTrue(host.runUntil(20000, () -> host.shown("view_thumb")));
    }
}
