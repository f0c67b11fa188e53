/*
 * Tests the thumbprint screen's verify buttons using templates copied into the card folder. The
 * toast after each press gives the sensor's verdict, and the card button then leads to
 * MainActivity.
 */
package com.dallalix.mykadreaderportablev4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallalix.AppTest;
import com.dallalix.model.Constants;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class Main2ActivityTest extends AppTest {

    /**
     * Snapshots the toasts, waits up to 40 s for a new one other than the place-finger prompt, and
     * returns the last toast.
     */
    private String verify(String button) {
        assertTrue(host.press(button));
        List<String> toasts = host.toasts();
        host.runUntil(40000, () -> host.toasts().size() > toasts.size() && !host.toasts().get(host.toasts().size() - 1)
                .equals("Place your finger on the sensor"));
        return host.toasts().get(host.toasts().size() - 1);
    }

    @Test
    public void verifiesTheStoredTemplatesAndGoesToTheCardScreen() throws Exception {
        new File(Constants.parentPath).mkdirs();
        Files.copy(new File("stubs/cards/ali-right.tpl").toPath(), new File(Constants.filePathRight).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("stubs/cards/ali-left.tpl").toPath(), new File(Constants.filePathLeft).toPath(), StandardCopyOption.REPLACE_EXISTING);
        launch(Main2Activity.class, false);

        finger("ali-right.tpl");
        // The right finger matches the right template, but not the left one.
        assertEquals("Match!", verify("buttonVerifyThumbPrintRight"));
        assertEquals("Not Match!", verify("buttonVerifyThumbPrintLeft"));
        // With no finger set, the sensor times out.
        System.clearProperty("morpho.finger");
        assertEquals("Capture Timeout", verify("buttonVerifyThumbPrintRight"));

        assertTrue(host.press("buttonCardActivity"));
        assertTrue(host.screen instanceof MainActivity);
    }
}
