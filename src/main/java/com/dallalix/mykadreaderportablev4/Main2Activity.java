/*
 * Lets the user verify a left or right thumbprint against a template file stored on the device,
 * using a Morpho tablet fingerprint sensor. A button tap records the side in flagLR and calls
 * initFP, which opens the sensor, reads the matching template file into a byte array and starts
 * verify. The sensor answers through updateImageView, which draws preview images and, on
 * completion, toasts Match, Not Match or an error. The isWorking flag is set by initFP and cleared
 * by the callback, and it stops a second verify from starting while one runs. The card button
 * instead opens MainActivity and closes this screen.
 */
package com.dallalix.mykadreaderportablev4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.morpho.morphosmart.sdk.ErrorCodes;
import com.dallalix.model.AuthBfdCap;
import com.dallalix.model.Constants;
import com.dallalix.model.MorphoTabletFPSensorDevice;

import java.io.DataInputStream;
import java.io.FileInputStream;

public class Main2Activity extends Activity implements AuthBfdCap, View.OnClickListener{

    private Button BtnVerifyThumbPrintLeft,BtnVerifyThumbPrintRight,BtnCardActivity;
    private ImageView ImgViewTP;

    /**
     * Static, so the sensor object outlives this activity and is shared by every instance of it;
     * initFP replaces it on each session.
     */
    private static MorphoTabletFPSensorDevice fpSensorCap;
    /**
     * Set just before verify starts and cleared by updateImageView when the sensor reports
     * completion; initFP checks it to refuse overlapping sessions.
     */
    private boolean isWorking = false;

    private int flagLR = 1;//1 == Left, 2 == Right

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        BtnVerifyThumbPrintLeft = (Button) findViewById(R.id.buttonVerifyThumbPrintLeft);
        BtnVerifyThumbPrintRight = (Button) findViewById(R.id.buttonVerifyThumbPrintRight);
        BtnCardActivity = (Button) findViewById(R.id.buttonCardActivity);
        ImgViewTP = (ImageView) findViewById(R.id.imgTBPhoto);

        //set listener
        BtnVerifyThumbPrintLeft.setOnClickListener(this);
        BtnVerifyThumbPrintRight.setOnClickListener(this);
        BtnCardActivity.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.buttonCardActivity:
                Intent TPIntent = new Intent(this, MainActivity.class);
                startActivity(TPIntent);
                // finish() removes this screen from the back stack, so pressing back from
                // MainActivity does not return here.
                finish();
                break;

            case R.id.buttonVerifyThumbPrintLeft:
                //run verify thumbprint & show toast to start place finger on verify sensor
                this.flagLR = 1;
                initFP();
                break;

            case R.id.buttonVerifyThumbPrintRight:
                this.flagLR = 2;
                initFP();
                break;

            default:
                break;
        }
    }

    public void initFP(){
        try {

            Toast.makeText(getApplicationContext(), "Thumbprint verification session start", Toast.LENGTH_SHORT).show();

            //create instance fingerprint device
            if (fpSensorCap != null && !isWorking) {
                fpSensorCap.release();
            }
            fpSensorCap = new MorphoTabletFPSensorDevice(this);//context = this from activity

            //try to open fp device
            fpSensorCap.open(this);

            // isWorking is set while a capture runs and cleared when its result arrives.
            if (isWorking) {
                Toast.makeText(getApplicationContext(), "Please let process to complete first", Toast.LENGTH_SHORT).show();
            }
            else{
                //start verification here
                Toast.makeText(getApplicationContext(), "Place your finger on the sensor", Toast.LENGTH_SHORT).show();

                fpSensorCap.setViewToUpdate(ImgViewTP);

                // Stays null if flagLR is neither 1 nor 2; the available() call then throws a
                // NullPointerException, which the catch below reports.
                DataInputStream dis = null;

                if (this.flagLR == 1) {//left
                    dis = new DataInputStream(new FileInputStream(Constants.filePathLeft));
                } else if (this.flagLR == 2) {//right
                    dis = new DataInputStream(new FileInputStream(Constants.filePathRight));
                }

                // On a freshly opened file stream, available() gives the remaining byte count,
                // which sizes the buffer; readFully then fills it exactly, so a 512-byte template
                // file becomes a 512-byte array.
                int iLength = dis.available();
                byte[] inputMinutiaeTab = new byte[iLength];
                dis.readFully(inputMinutiaeTab);
                dis.close();

                // Set only after the template has loaded, so a missing or unreadable file leaves
                // isWorking false and the next tap can try again.
                isWorking = true;
                //capture and verify fingerprint against the stored template
                fpSensorCap.verify(inputMinutiaeTab);
            }

        } catch (Exception ex) {
            // Any failure, including a missing template file, is shown to the user and passed to
            // Constants.writeToFile.
            Toast.makeText(getApplicationContext(), "initFP exception error: " + ex.toString(), Toast.LENGTH_SHORT).show();
            Constants.writeToFile(ex.toString());
        }
    }

    /**
     * Sensor callback that shows each preview bitmap and, once flagComplete is true, reports the
     * match outcome carried in captureError.
     */
    @Override
    public void updateImageView(final ImageView imgPreview, final Bitmap previewBitmap, String message,
                                final boolean flagComplete, final int captureError) {


        // Posted to the UI thread because views and toasts may only be touched there.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (imgPreview != null) {


                    imgPreview.setImageBitmap(previewBitmap);
                }
                // Cleared before the error checks, so a completed capture that timed out or was
                // aborted still lets a new session start.
                if (flagComplete) {
                    isWorking = false;
                }
                // A timeout or an aborted capture ends the callback early and never reaches the
                // match result below.
                if (captureError == ErrorCodes.MORPHOERR_TIMEOUT) {
                    Toast.makeText(getApplicationContext(), "Capture Timeout", Toast.LENGTH_SHORT).show();
                    Log.e(getClass().toString(), "Capture Timeout ErrorCodes = " + captureError);
                    return;
                } else if (captureError == ErrorCodes.MORPHOERR_CMDE_ABORTED) {
                    Log.e(getClass().toString(), "MORPHOERR_CMDE_ABORTED ErrorCodes = " + captureError);
                    return;
                }

                // The outcome is shown only on a completing call; calls with flagComplete false
                // only refresh the preview.
                if (flagComplete) {
                    if (captureError == ErrorCodes.MORPHO_OK) {//it mean successfull match
                        Toast.makeText(getApplicationContext(), "Match!", Toast.LENGTH_SHORT).show();
                    } else if (captureError == ErrorCodes.MORPHOERR_NO_HIT) {//it mean it not match
                        Toast.makeText(getApplicationContext(), "Not Match!", Toast.LENGTH_SHORT).show();
                    } else {
                        //other error
                        Toast.makeText(getApplicationContext(), "Matching error: " + ErrorCodes.getError(captureError, captureError), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

    }
}
