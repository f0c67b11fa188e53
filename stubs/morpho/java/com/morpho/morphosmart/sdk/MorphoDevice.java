package com.morpho.morphosmart.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Observer;

/**
 * STAND-IN for the Morpho fingerprint sensor and its SDK (a device; no registry serves the SDK).
 * The finger on the sensor is the template file named by the system property "morpho.finger";
 * verify compares it with the template it is given. While no finger is there it waits until the
 * capture timeout or a cancel. Its previews are plain grey squares: light while waiting, dark once
 * the finger is read.
 */
public class MorphoDevice {
    private static final int PREVIEW_SIZE = 64;
    private static final int POLL_MILLIS = 20;
    private volatile boolean cancelled = false;

    public int openUsbDevice(Context context) {
        return ErrorCodes.MORPHO_OK;
    }

    // Blocks until a finger is read, the timeout (seconds) passes or the capture is cancelled
    public int verify(int timeout, byte[] template, Observer callback) {
        long end = SystemClock.uptimeMillis() + timeout * 1000L;
        byte[] finger;
        callback.update(null, preview(Color.LTGRAY));

        while ((finger = fingerOnSensor()) == null) {
            if (cancelled) {
                return ErrorCodes.MORPHOERR_CMDE_ABORTED;
            }
            if (SystemClock.uptimeMillis() >= end) {
                return ErrorCodes.MORPHOERR_TIMEOUT;
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return ErrorCodes.MORPHOERR_CMDE_ABORTED;
            }
        }

        callback.update(null, preview(Color.DKGRAY));
        return Arrays.equals(finger, template) ? ErrorCodes.MORPHO_OK : ErrorCodes.MORPHOERR_NO_HIT;
    }

    public int cancelLiveAcquisition() {
        cancelled = true;
        return ErrorCodes.MORPHO_OK;
    }

    public int closeDevice() {
        return ErrorCodes.MORPHO_OK;
    }

    private static byte[] fingerOnSensor() {
        String path = System.getProperty("morpho.finger", "");
        try {
            return path.isEmpty() || !new File(path).isFile() ? null : Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap preview(int color) {
        Bitmap image = Bitmap.createBitmap(PREVIEW_SIZE, PREVIEW_SIZE, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        return image;
    }
}
