/*
 * Base for Robolectric tests that drive the app through a Host object. launch starts a screen with
 * or without a calling app's intent; read waits for the insert prompt, inserts a card image and
 * waits until the IC field fills; answers waits for the app to exit and checks the JSON it sent
 * back. Card images are properties files keyed by the same names readIdentity takes, and
 * assertShows and assertSaved compare the screen and the files under Constants.parentPath against
 * them. The finger the sensor sees is chosen through the morpho.finger system property, which
 * finger sets and takeFingerOff clears after each test.
 */
package com.dallalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dallalix.host.Host;
import com.dallalix.model.Constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/**
 * Runs the app with the stand-ins plugged in as the start does (stubs/host/Host).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final File ALI = new File("stubs/cards/ali.properties");
    protected static final File SITI = new File("stubs/cards/siti.properties");
    protected static final File SAVED = new File("stubs/cards/saved-identity.properties");
    /**
     * The field names checked on screen; each maps to the view id "textView" + field + "Result",
     * with GMPCName shortened to GMPCNm.
     */
    protected static final String[] FIELDS = {"GMPCName", "IC", "OldIC", "DOB", "POB", "Gender", "Citizen", "Race",
            "Religion", "Address1", "Address2", "Address3", "PostCode", "City", "State", "CardVersion", "IssueDate"};

    protected final Host host = new Host();

    @After
    public void takeFingerOff() {
        // Clearing it stops one test's finger from carrying into the next; with no finger set, a
        // capture times out.
        System.clearProperty("morpho.finger");
    }

    protected static void finger(String thumbFile) {
        System.setProperty("morpho.finger", "stubs/cards/" + thumbFile);
    }

    protected void launch(Class<? extends Activity> screen, boolean withCaller) {
        // Made here so the app's writes of the photo and templates succeed whichever test runs
        // first.
        new File(Constants.parentPath).mkdirs();
        host.launch(Host.callerIntent(screen, withCaller));
    }

    // Starts the screen from the caller, inserts the card once asked and waits for the read
    protected void read(Class<? extends Activity> screen, File card) throws Exception {
        launch(screen, true);
        // Either the insert panel or the insert prompt text counts as ready, within 10 s of host
        // time.
        assertTrue(host.runUntil(10000, () -> host.shown("view_card_insert")
                || "Please insert Identification Card.".equals(host.text("txt_init_reader"))));
        host.insert(card);
        // The IC field is filled only by a read, so non-empty text means the card was read.
        assertTrue(host.runUntil(10000, () -> host.text("textViewICResult").length() > 0));
    }

    protected JSONObject data() throws Exception {
        return new JSONObject(host.sentToCaller.getStringExtra("DATA"));
    }

    // The app exits, having answered the caller with this message and status
    protected void answers(String message, String verifyStatus) throws Exception {
        // Allows up to 70 s for the app to finish, then checks the package it answered, the
        // message, the verify status and the order id.
        assertTrue(host.runUntil(70000, host::exited));
        assertEquals(Host.CALLER, host.sentToCaller.getComponent().getPackageName());
        assertEquals(message, data().getString("reader_response"));
        assertEquals(verifyStatus, data().getString("verify_status"));
        assertEquals("ORD-1001", data().getString("order_id"));
    }

    protected static Properties image(File card) throws Exception {
        Properties image = new Properties();
        image.load(Files.newInputStream(card.toPath()));
        return image;
    }

    // Every field on the screen, the photo and the thumbprint templates are those of the card image
    protected void assertShows(File card) throws Exception {
        Properties image = image(card);
        for (String field : FIELDS) {
            // For example, a card gender starting with "P" shows PEREMPUAN, and any other value
            // shows LELAKI.
            String expected = field.equals("Gender") && image.getProperty(field).startsWith("P") ? "PEREMPUAN"
                    : field.equals("Gender") ? "LELAKI" : image.getProperty(field);
            assertEquals(field, expected, host.text("textView" + field.replace("GMPCName", "GMPCNm") + "Result"));
        }
        assertTrue(((android.widget.ImageView) host.view("imageViewPhoto")).getDrawable() != null);
        assertSaved(card);
    }

    // The photo and both thumbprint templates on file are those of the card image
    protected static void assertSaved(File card) throws Exception {
        Properties image = image(card);
        byte[] photo = java.util.Base64.getDecoder().decode(image.getProperty("ICPhoto"));
        byte[] saved = Files.readAllBytes(new File(Constants.parentPath, "ICPhoto.jpg").toPath());
        // Compares only the first photo.length bytes, so a saved file longer than the decoded
        // photo still passes.
        assertArrayEquals(photo, Arrays.copyOf(saved, photo.length));
        // Templates are compared with the files beside the card image, for example ali.properties
        // with ali-right.tpl and ali-left.tpl.
        String name = card.getName().replace(".properties", "");
        assertArrayEquals(Files.readAllBytes(new File("stubs/cards/" + name + "-right.tpl").toPath()),
                Files.readAllBytes(new File(Constants.filePathRight).toPath()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/cards/" + name + "-left.tpl").toPath()),
                Files.readAllBytes(new File(Constants.filePathLeft).toPath()));
    }
}
