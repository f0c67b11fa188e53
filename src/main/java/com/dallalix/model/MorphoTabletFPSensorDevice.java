/*
 * Wraps a Morpho USB fingerprint sensor so a screen can open it, point it at an ImageView and
 * check a live finger against a stored template. verify runs the blocking SDK call on a new thread
 * and passes this object as the observer, so each preview the SDK publishes arrives in update, is
 * kept in lastPreview and is forwarded as an incomplete result. When the SDK call returns, its
 * code and the last preview go to the same callback with isComplete true. setViewToUpdate should
 * come before verify, because both callbacks pass viewToUpdate as it stands at that moment.
 */
package com.dallalix.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.morpho.morphosmart.sdk.ErrorCodes;
import com.morpho.morphosmart.sdk.MorphoDevice;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * The tablet's Morpho fingerprint sensor: verifies a live finger against a stored template on a
 * worker thread and reports each preview, then the result, to the screen through updateImageView.
 */
public class MorphoTabletFPSensorDevice implements Observer {
    private static final int CAPTURE_TIMEOUT = 10; // seconds

    private final AuthBfdCap authBfdCap;
    private final MorphoDevice morphoDevice = new MorphoDevice();
    private ImageView viewToUpdate;
    private Bitmap lastPreview;

    public MorphoTabletFPSensorDevice(AuthBfdCap authBfdCap) {
        this.authBfdCap = authBfdCap;
    }

    public void open(Context context) throws IOException {
        int ret = morphoDevice.openUsbDevice(context);

        if (ret != ErrorCodes.MORPHO_OK) {
            throw new IOException("Failed to open the fingerprint sensor: " + ErrorCodes.getError(ret, ret));
        }
    }

    public void setViewToUpdate(ImageView imageView) {
        viewToUpdate = imageView;
    }

    public void verify(final byte[] template) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread until the SDK returns; previews reach update in the
                // meantime.
                int ret = morphoDevice.verify(CAPTURE_TIMEOUT, template, MorphoTabletFPSensorDevice.this);
                Log.d(Constants.getApplicationName(), "verify: " + ErrorCodes.getError(ret, ret));
                // The callback runs on this worker thread, not the main thread, so any view change
                // it makes must be posted to the UI thread.
                authBfdCap.updateImageView(viewToUpdate, lastPreview, ErrorCodes.getError(ret, ret), true, ret);
            }
        }).start();
    }

    // A live preview from the sensor
    @Override
    public void update(Observable observable, Object preview) {
        // Written here as previews arrive and read by the worker when verify ends, so the final
        // report carries the last preview seen.
        lastPreview = (Bitmap) preview;
        authBfdCap.updateImageView(viewToUpdate, lastPreview, "", false, ErrorCodes.MORPHO_OK);
    }

    public void cancelLiveAcquisition() {
        // Lets a pending verify call return early; its thread still reports completion with
        // whatever code the SDK gives.
        morphoDevice.cancelLiveAcquisition();
    }

    public void release() {
        morphoDevice.closeDevice();
    }
}
