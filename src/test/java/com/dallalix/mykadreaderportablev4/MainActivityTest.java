/*
 * Drives MainActivity through the Host glue in Robolectric and checks the panels, texts, toasts
 * and caller answers it shows for card reading, thumbprint match and mismatch, sensor timeout,
 * cancels, restarts, debug mode, file opening and card or reader removal. Each test moves app time
 * on with host.run or host.runUntil, presses views by id or onClick handler name through
 * host.press, and takes the card out through ShadowSmartCardReader. The runUntil limits are upper
 * bounds in app milliseconds, and runUntil returns the condition itself, so a failed assert there
 * means the panel never showed within that span.
 */
package com.dallalix.mykadreaderportablev4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dallalix.AppTest;
import com.dallalix.host.Host;
import com.dallalix.host.ShadowSmartCardReader;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    /**
     * With ali-left.tpl given to finger, reading ALI's card must end on the verification error
     * panel within 20 s of app time; the retry, cancel and restart tests all start from that
     * panel.
     */
    private void mismatch() throws Exception {
        finger("ali-left.tpl");
        read(MainActivity.class, ALI);
        assertTrue(host.runUntil(20000, () -> host.shown("view_error_verification_fp")));
    }

    @Test
    public void callerStartAsksForTheCard() {
        launch(MainActivity.class, true);
        assertTrue(host.shown("view_activityinit"));
        assertFalse(host.shown("view_debug"));
        // The prompt is only checked after 5 s of app time have run, which leaves the app time to
        // set it after the init panel is already shown.
        host.run(5000);
        assertEquals("Please insert Identification Card.", host.text("txt_init_reader"));
    }

    @Test
    public void readsTheInsertedCard() throws Exception {
        read(MainActivity.class, ALI);
        assertTrue(host.shown("view_activityid"));
        assertShows(ALI);
    }

    @Test
    public void matchAnswersTheCallerOnceTheCardIsOut() throws Exception {
        finger("ali-right.tpl");
        read(MainActivity.class, ALI);
        assertTrue(host.runUntil(30000, () -> host.shown("view_activity_complete")));
        // The complete panel is up while the card is still in, yet nothing has been sent to the
        // caller; the answer is only expected once the card is removed below.
        assertNull(host.sentToCaller);
        ShadowSmartCardReader.remove();
        answers("Successful Thumbprint.", "1");
        assertEquals("800101145678", data().getString("mykad"));
        assertEquals("ALI BIN ABU BAKAR", data().getString("temp_GMPCName"));
        assertEquals("KAMPUNG BARU", data().getString("temp_Address3"));
    }

    @Test
    public void retryAfterMismatchVerifiesAgain() throws Exception {
        mismatch();
        finger("ali-right.tpl");
        assertTrue(host.press("onRetryRightFP"));
        assertTrue(host.runUntil(20000, () -> host.shown("view_activity_complete")));
    }

    @Test
    public void cancelAfterMismatchAnswersTheCaller() throws Exception {
        mismatch();
        assertTrue(host.press("ButtonCancellVerifyFP"));
        answers("User Cancel Activity Verify FP.", "0");
    }

    @Test
    public void restartAfterMismatchStartsTheScreenAgain() throws Exception {
        mismatch();
        // The current activity is kept so the assert below can tell that onRestart built a new
        // instance rather than just switching panels.
        Activity before = host.screen;
        assertTrue(host.press("onRestart"));
        assertNotSame(before, host.screen);
        // The new screen must still carry the caller's RETURN_PACKAGE, so the restarted screen can
        // answer the same caller.
        assertEquals(com.dallalix.host.Host.CALLER, host.screen.getIntent().getStringExtra("RETURN_PACKAGE"));
        assertTrue(host.shown("view_activityinit"));
    }

    @Test
    public void noFingerTimesOutAndCancelAbortsTheCapture() throws Exception {
        read(MainActivity.class, ALI);
        assertTrue(host.runUntil(20000, () -> host.shown("view_activityfp")));
        // No timeout error may show in the first 10 s after the sensor panel appears, but it must
        // show in the next 10 s, so with no finger the timeout falls between 10 and 20 s of app
        // time.
        host.run(10000);
        assertFalse(host.shown("view_error_verification_fp"));
        assertTrue(host.runUntil(10000, () -> host.shown("view_error_verification_fp")));

        // Retry starts the capture again, and fromFPCancel then aborts that running capture, after
        // which the caller must get the cancel message with "0".
        assertTrue(host.press("onRetryRightFP"));
        assertTrue(host.press("fromFPCancel"));
        answers("User Cancel Activity Verify FP.", "0");
    }

    @Test
    public void noCardShowsTheRetryPanelWhoseButtonsWork() throws Exception {
        launch(MainActivity.class, true);
        // No retry panel in the first 40 s without a card, then it must appear within the next 10
        // s, so the give-up point lies between 40 and 50 s.
        host.run(40000);
        assertFalse(host.shown("view_init_reader_retry"));
        assertTrue(host.runUntil(10000, () -> host.shown("view_init_reader_retry")));
        Activity before = host.screen;
        // Retry brings up a new activity instance, and that instance in turn reaches the retry
        // panel again within 50 s before its cancel is pressed.
        assertTrue(host.press("toRetryInitReader"));
        assertNotSame(before, host.screen);

        assertTrue(host.runUntil(50000, () -> host.shown("view_init_reader_retry")));
        assertTrue(host.press("toCancelInitReader"));
        answers("User Cancel ReInit Reader Activity Thumbprint.", "0");
    }

    @Test
    public void cancelOnTheIdPanelAnswersTheCaller() throws Exception {
        read(MainActivity.class, ALI);
        assertTrue(host.press("onCancelVerifyID"));
        answers("User Cancel Activity Verify ID.", "0");
    }

    @Test
    public void withoutCallerTheAppDisablesItselfAndCloses() {
        // Without the seven caller extras the debug panel shows a 19 s countdown in the status
        // line.
        launch(MainActivity.class, false);
        assertTrue(host.shown("view_debug"));
        assertEquals("Application Disable (19)", host.text("txt_init_reader"));
        // Host.run returns false once the app has exited, so true after 19 s and false within the
        // next 2 s means the app closes between 19 and 21 s, answering nobody.
        assertTrue(host.run(19000));
        assertFalse(host.run(2000));
        assertNull(host.sentToCaller);
    }

    @Test
    public void aCallerThatIsNotInstalledIsNotAnsweredAndTheAppCloses() {
        // Host registers only com.example.caller with the package manager, so this RETURN_PACKAGE
        // names no installed app; cancelling must then close the app without sending any answer.
        host.launch(Host.callerIntent(MainActivity.class, true).putExtra("RETURN_PACKAGE", "com.example.gone"));
        assertTrue(host.runUntil(50000, () -> host.shown("view_init_reader_retry")));
        assertTrue(host.press("toCancelInitReader"));
        assertTrue(host.runUntil(10000, host::exited));
        assertNull(host.sentToCaller);
    }

    @Test
    public void debugPanelReadsTheCardAndOpensTheThumbprintScreen() throws Exception {
        launch(MainActivity.class, false);
        host.insert(ALI);
        // The reader is opened first and given 1 s of app time before the read button is pressed.
        assertTrue(host.press("buttonOpenReader"));
        host.run(1000);
        assertTrue(host.press("buttonReadMyKad"));
        assertShows(ALI);
        assertTrue(host.press("OpenTPActivity"));
        assertTrue(host.screen instanceof Main2Activity);
    }

    @Test
    public void debugExitClosesTheApp() {
        launch(MainActivity.class, false);
        assertTrue(host.press("buttonExit"));
        assertTrue(host.exited());
    }

    @Test
    public void openingASavedFileReadsItAndGoesOnToTheThumbprint() throws Exception {
        // host.pickedFile answers the file picker that the action_open menu item starts.
        host.pickedFile = SAVED;
        launch(MainActivity.class, true);
        assertTrue(host.press("action_open"));
        assertShows(SAVED);
        // A reader_response holding both an apostrophe and double quotes must come back unchanged
        // after parsing the JSON, which checks that getDataReader escapes them.
        JSONObject data = new JSONObject(((MainActivity) host.screen).getDataReader(false, "it's \"done\""));
        assertEquals("it's \"done\"", data.getString("reader_response"));
        assertTrue(host.runUntil(20000, () -> host.shown("view_activityfp")));
    }

    @Test
    public void takingTheCardOutClearsTheScreen() throws Exception {
        read(MainActivity.class, ALI);
        // After removal the card fields are emptied, reading is disabled and opening the reader
        // enabled again, with a "MyKad removed" toast.
        ShadowSmartCardReader.remove();
        host.run(1000);
        assertEquals("", host.text("textViewICResult"));
        assertFalse(host.view("buttonReadMyKad").isEnabled());
        assertTrue(host.view("buttonOpenReader").isEnabled());
        assertTrue(host.toasts().contains("MyKad removed"));
    }

    @Test
    public void unpluggingTheReaderClearsTheScreenAndClosesTheReader() throws Exception {
        read(MainActivity.class, ALI);
        // Unplugging must empty the identity fields, disable reading and show a "MyKadReader
        // closed" toast within 1 s of app time after the detach broadcast.
        host.unplug();
        host.run(1000);
        assertEquals("", host.text("textViewGMPCNmResult"));
        assertFalse(host.view("buttonReadMyKad").isEnabled());
        assertTrue(host.toasts().contains("MyKadReader closed"));
    }
}
