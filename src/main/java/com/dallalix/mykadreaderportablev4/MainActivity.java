/*
 * Runs an identity-check flow started by another app. It reads the caller's extras and, when a
 * return package is given, opens a USB smart-card reader on timers and waits for a card. It then
 * reads the card's identity fields and photo in the background and, after a delay, checks a
 * thumbprint against a stored template file. Every outcome goes back to the caller by launching
 * the return package with a JSON result in the "DATA" extra, and then the process exits. The steps
 * are chained by CountDownTimers and callbacks that share state through fields: the reader and USB
 * device, the temp_* values written by ReadTask and read by getDataReader, and boolean flags set
 * by the card callbacks and polled by the timers.
 */
package com.dallalix.mykadreaderportablev4;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallalix.file.FileReader;
import com.dallalix.model.AuthBfdCap;
import com.dallalix.model.Constants;
import com.dallalix.model.MorphoTabletFPSensorDevice;
import com.dallalix.model.TimeBomb;
import com.dallalix.reader.CardCallback;
import com.dallalix.reader.Reader;
import com.morpho.morphosmart.sdk.ErrorCodes;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import static com.dallalix.activity.ActivityCard.escapeJson;

public class MainActivity extends Activity implements AuthBfdCap,View.OnClickListener {
    private Button OpenReaderButton;
    private Button ReadMyKadInfoButton;
    private Button BtnVerifyThumbPrintLeft;
    private Button BtnVerifyThumbPrintRight;
    private ImageView ImgViewPhoto;
    private Button BtnCardActivity;
    private ImageView ImgViewTP;
    private Button TPActivityButton;
    private TextView GMPCName;
    private TextView IC;
    private TextView OldIC;
    private TextView DOB;
    private TextView POB;
    private TextView Gender;
    private TextView Citizen;
    private TextView Race;
    private TextView Religion;
    private TextView Address1;
    private TextView Address2;
    private TextView Address3;
    private TextView PostCode;
    private TextView City;
    private TextView State;
    private TextView CardVersion;
    private TextView IssueDate;
    private Reader reader;
    private UsbDevice usbDevice;
    private SharedPreferences sharedPref;
    /**
     * Static, so it outlives this activity instance; initFP releases the previous sensor (when no
     * capture is running) before replacing it.
     */
    private static MorphoTabletFPSensorDevice fpSensorCap;
    /**
     * Stays null unless getIntentData accepts RETURN_PACKAGE. The same object is registered as a
     * broadcast receiver in reinitializeReader and given to the CardReader as its card callback in
     * OpenReaderTask.
     */
    private Observer observer;
    private Button buttonExit;
    /**
     * Only ever cleared, in clean().
     */
    private String identity;
    /**
     * The temp_* fields are written on the ReadTask background thread and read on the UI thread in
     * onPostExecute and getDataReader. They stay null until a read has run.
     */
    private String temp_GMPCName;
    private String temp_IC;
    private String temp_OldIC;
    private String temp_DOB;
    private String temp_POB;
    private String temp_Gender;
    private String temp_Citizen;
    private String temp_Race;
    private String temp_Religion;
    private String temp_Address1;
    private String temp_Address2;
    private String temp_Address3;
    private String temp_PostCode;
    private String temp_City;
    private String temp_State;
    private String temp_CardVersion;
    private String temp_IssueDate;
    String TAG = "i3MyCard";
    Context context = this;
    private String temp_ICPhotoPath;
    /**
     * True from just before fpSensorCap.verify until updateImageView sees isComplete. While it is
     * set, initFP neither releases the old sensor nor starts a second verify.
     */
    private boolean isWorking=false;
    /**
     * Selects the template file initFP reads: 1 reads Constants.filePathLeft and 2 reads
     * Constants.filePathRight.
     */
    private int flagLR =1;
    /**
     * Set by Observer.inserted, reset by initFingerPrint; toCompleteVerifyFP calls
     * autoRemoveMyCard only when it is true.
     */
    boolean isCardDetected = false;
    boolean initReader = false;
    /**
     * Tells autoCheckMyCardInserted.onFinish whether a card arrived during the 40 s wait. It also
     * keeps inserted() from overwriting the prompt text a second time.
     */
    boolean initReaderCardInserted = false;
    boolean modeInitReader = false;
    boolean modeVerifyID = false;
    boolean modeVerifyFP = false;
    /**
     * Polled every second by autoCheckMyCardInserted and never reset in this class, so once set it
     * triggers that poll immediately.
     */
    boolean firstTimeCardInserted = false;
    /**
     * Set by Observer.removed; toCompleteVerifyFP clears it first and then finishes with success
     * as soon as it turns true.
     */
    boolean success_user_remove_api = false;
    /**
     * These caller extras are copied in getIntentData and passed back unchanged on relaunch and
     * return. The exception is DATA, which toIntent replaces with the result JSON.
     */
    String RETURN_PACKAGE;
    String RETURN_CALLBACK;
    String PROCESS;
    String DATA;
    String DISPENSE_STATUS;
    LinearLayout view_activity_complete;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TimeBomb.enableLogging(BuildConfig.DEBUG);
        // Passes a fixed string and 1925 to TimeBomb.bombAfterDays; a result of zero or less
        // closes the activity and ends the process before any UI is built.
        long remaining = TimeBomb.bombAfterDays(this,"1607917075184",1925);
        if(remaining > 0);
        else if (remaining <= 0)
        {
            finish();
            System.exit(0);
        }

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_index);
        // Fixes the current orientation so that a rotation does not recreate the activity while
        // the timers and background tasks of the flow are running.
        lockScreenOrientation();

        OpenReaderButton = (Button) this.findViewById(R.id.buttonOpenReader);
        ReadMyKadInfoButton = (Button) this.findViewById(R.id.buttonReadMyKad);
        TPActivityButton = (Button) this.findViewById(R.id.OpenTPActivity);

        GMPCName = (TextView)this.findViewById(R.id.textViewGMPCNmResult);
        IC = (TextView) this.findViewById(R.id.textViewICResult);
        OldIC = (TextView)this.findViewById(R.id.textViewOldICResult);
        DOB = (TextView) this.findViewById(R.id.textViewDOBResult);
        POB = (TextView)this.findViewById(R.id.textViewPOBResult);
        Gender = (TextView)this.findViewById(R.id.textViewGenderResult);
        Citizen = (TextView) this.findViewById(R.id.textViewCitizenResult);
        Race = (TextView)this.findViewById(R.id.textViewRaceResult);
        Religion = (TextView)this.findViewById(R.id.textViewReligionResult);
        Address1 = (TextView) this.findViewById(R.id.textViewAddress1Result);
        Address2 = (TextView)this.findViewById(R.id.textViewAddress2Result);
        Address3 = (TextView)this.findViewById(R.id.textViewAddress3Result);
        PostCode = (TextView) this.findViewById(R.id.textViewPostCodeResult);
        City = (TextView)this.findViewById(R.id.textViewCityResult);
        State = (TextView)this.findViewById(R.id.textViewStateResult);
        CardVersion = (TextView) this.findViewById(R.id.textViewCardVersionResult);
        IssueDate = (TextView)this.findViewById(R.id.textViewIssueDateResult);
        ImgViewPhoto = (ImageView)this.findViewById(R.id.imageViewPhoto);


        OpenReaderButton.setOnClickListener(this);
        ReadMyKadInfoButton.setOnClickListener(this);
        TPActivityButton.setOnClickListener(this);

         BtnVerifyThumbPrintLeft =(Button)this.findViewById(R.id.buttonVerifyThumbPrintLeft);
        BtnVerifyThumbPrintRight =(Button)this.findViewById(R.id.buttonVerifyThumbPrintRight);
        BtnCardActivity =(Button)this.findViewById(R.id.buttonCardActivity);
        buttonExit=(Button)this.findViewById(R.id.buttonExit);
        ImgViewTP =(ImageView)this.findViewById(R.id.imgTBPhoto);


       BtnVerifyThumbPrintLeft.setOnClickListener(this);
        BtnVerifyThumbPrintRight.setOnClickListener(this);
        BtnCardActivity.setOnClickListener(this);
        buttonExit.setOnClickListener(this);
        // The default preferences are read only in onActivityResult, to choose whether to show the
        // photo warning.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        view_debug = (LinearLayout) findViewById(R.id.view_debug);
        view_activityinit = (LinearLayout) findViewById(R.id.view_activityinit);
        view_activityid = (LinearLayout) findViewById(R.id.view_activityid);
        view_activityfp = (LinearLayout) findViewById(R.id.view_activityfp);
        view_activity_complete = (LinearLayout) findViewById(R.id.view_activity_complete);
        view_loading = (RelativeLayout) findViewById(R.id.view_loading);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txt_init_reader = (TextView) findViewById(R.id.txt_init_reader);
        view_init_reader_retry = (LinearLayout) findViewById(R.id.view_init_reader_retry);

        // Must stay last, because getIntentData may start initTemplate, which needs the views and
        // listeners set up above.
        getIntentData();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonOpenReader:
                // Clears the old fields and cached files before reopening, so the new session
                // starts empty.
                clean();
                reinitializeReader();
                // reinitializeReader has just taken usbDevice from the launch intent. Without one
                // the USB bus is scanned; with one the reader is opened directly.
                if(usbDevice==null) {
                    openUsb();
                }
                else
                {
                    connect();
                }
                // Re-enabled by Observer.removed or by a successful ReadTask.
                OpenReaderButton.setEnabled(false);
                break;
            case R.id.buttonReadMyKad:
                read();//read my card
                break;
            case R.id.OpenTPActivity:
                // Closes the reader first so the other activity does not start while this one
                // still holds it.
                disconnect();
                OpenReaderButton.setEnabled(true);

                Intent TPIntent = new Intent(this,Main2Activity.class);
                startActivity(TPIntent);
                finish();
                break;


            case R.id.buttonVerifyThumbPrintLeft:
            flagLR =1;
            initFP();
            break;
            case R.id.buttonVerifyThumbPrintRight:
            flagLR =2;
                 initFP();

                break;
            // finishAffinity alone would leave the process alive; System.exit ends it at once.
            case  R.id.buttonExit:
                finishAffinity();
                System.exit(0);
             break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        if (id == R.id.action_open) {
            // Request code 1 is the one onActivityResult checks.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 1);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked file goes through the same ReadTask as a card, wrapped in a FileReader in place
        // of the USB reader.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if(data != null) {
                Uri uri = data.getData();
                InputStream inputStream;
                try {
                    inputStream = getContentResolver().openInputStream(uri);
                    new ReadTask().execute(new FileReader(inputStream));
                    // Both preferences default to true; the toast shows only when ID-file reading
                    // is off and photo reading is on.
                    if (!sharedPref.getBoolean("pref_readidfile", true)
                            && sharedPref.getBoolean("pref_readfotofile", true)) {
                        Toast.makeText(getApplicationContext(), "Photo load failed. See Settings", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Log.w(Constants.getApplicationName(), "failed to open the file", ex);
                }
            }
        }
    }

    /**
     * Synchronized with disconnect. It builds a reader only when none exists, so repeated calls
     * are no-ops until disconnect clears the field. Opening runs off the UI thread in
     * OpenReaderTask.
     */
    private synchronized void connect() {
        if (reader == null) {
            UsbManager usbManager  = (UsbManager)getSystemService(Context.USB_SERVICE);
            reader = new com.dallalix.card.CardReader(usbManager, usbDevice);
            new OpenReaderTask().execute();
        }
    }

    /**
     * Clears the field at once while CloseTask closes the old instance in the background, so a
     * later connect can build a new reader without waiting for the close.
     */
    private synchronized void disconnect() {
        if (reader != null) {

            if(ReadMyKadInfoButton!=null)
            {
                ReadMyKadInfoButton.setEnabled(false);
            }
            new CloseTask().execute(reader);
            reader = null;
        }
    }

    /**
     * Walks every attached device and its interfaces and stops at the first interface of the
     * smart-card (CCID) class. Without permission it only requests it; Observer.onReceive gets the
     * answer and connects. With permission it stores the device and connects straight away.
     */
    void openUsb() {
        if (ReadMyKadInfoButton != null) {
            ReadMyKadInfoButton.setEnabled(false);
        }

        UsbManager usbManager  = (UsbManager)getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // access interface
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next(); // get each usb device
            int interfaceCnt = usbDevice.getInterfaceCount();
            for (int i = 0; i < interfaceCnt; i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i); // get the interfaces of the device
                final int iClass = usbInterface.getInterfaceClass();
                if (iClass == UsbConstants.USB_CLASS_CSCID) // class is smart card
                {
                    //log VID (Vendor ID) and PID (Product ID)
                    int vid = usbDevice.getVendorId();
                    int pid = usbDevice.getProductId();
                    Log.d(TAG, "VID = " + vid + " , PID = " + pid);
                    //is smart card reader : request USB permission or connect
                    if (!usbManager.hasPermission(usbDevice)) {
                        // The action string must match the one registered in reinitializeReader
                        // and checked in Observer.onReceive, otherwise the grant is never seen.
                        PendingIntent mPermissionIntent =
                                PendingIntent.getBroadcast(this,
                                        0,new Intent("com.dallalix.MyKadReaderPortableV4.USB_PERMISSION"),
                                        0);
                        usbManager.requestPermission(usbDevice,mPermissionIntent);
                    }
                    else{
                        this.usbDevice = usbDevice;
                        connect();
                    }
                    // Returns after the first smart-card interface whether or not permission was
                    // already held, so later devices are not examined.
                    return;

                }
            }
        }
        // Reached only when no smart-card interface was found; the read button stays off.
        if (ReadMyKadInfoButton != null) {
            ReadMyKadInfoButton.setEnabled(false);
        }

    }

    private void closeUsb() {
        // Clearing usbDevice makes the next open go through openUsb again rather than reusing the
        // detached device.
        usbDevice = null;
        disconnect();
    }

    private void read() {
        try{
        // Without an open reader this does nothing. The button stays disabled until
        // ReadTask.onPostExecute re-enables it from isCardPresent.
        if (reader != null) {
            if (ReadMyKadInfoButton != null) {
                ReadMyKadInfoButton.setEnabled(false);
            }
            new ReadTask().execute(reader);

        }
        }catch (Exception ex){Log.e(Constants.getApplicationName(),"Read function: Reading MyKad failed",ex);}
    }

    /**
     * Resets the displayed fields and deletes the cached photo, template and left/right thumbprint
     * files, so no file from an earlier card is left for the next read or verify.
     */
    private void clean() {
        identity = null;
        GMPCName.setText(R.string.empty);
        IC.setText(R.string.empty);
        OldIC.setText(R.string.empty);
        DOB.setText(R.string.empty);
        POB.setText(R.string.empty);
        Gender.setText(R.string.empty);
        Citizen.setText(R.string.empty);
        Race.setText(R.string.empty);
        Religion.setText(R.string.empty);
        Address1.setText(R.string.empty);
        Address2.setText(R.string.empty);
        Address3.setText(R.string.empty);
        PostCode.setText(R.string.empty);
        City.setText(R.string.empty);
        State.setText(R.string.empty);
        CardVersion.setText(R.string.empty);
        IssueDate.setText(R.string.empty);
        ImgViewPhoto.setImageDrawable(null);
        deleteExistingFile(Constants.parentPath+"/ICPhoto.jpg");
        deleteExistingFile(Constants.parentPath+"/Mykad_TP.pkmn");
        deleteExistingFile(Constants.filePathLeft);
        deleteExistingFile(Constants.filePathRight);
    }

    /**
     * Opens the reader off the UI thread. On failure it disconnects; on success the read button
     * follows whether a card is already present.
     */
    private class OpenReaderTask extends AsyncTask<Void, Void, Exception> {
       @Override
       protected Exception doInBackground(Void... params) {
           try {
               // The callback is attached before open(), so the reader has it from the start.
               if (reader instanceof com.dallalix.card.CardReader)
                   ((com.dallalix.card.CardReader)reader).setCallback(observer);
               reader.open();
           } catch (Exception ex) {
               Log.e(Constants.getApplicationName(), "Failed to open the reader", ex);
               return ex;
           }

           return null;
       }    @Override
        protected void onPostExecute(Exception exception) {
           // The failed reader is still in the field here, so disconnect schedules its close and
           // clears it.
           if (exception != null) { disconnect(); }
           else {
               if (ReadMyKadInfoButton != null) {
                   ReadMyKadInfoButton.setEnabled(reader.isCardPresent());
               }
           }
       }
   }

    private class CloseTask extends AsyncTask<Reader, Void, Void> {
        @Override
        protected Void doInBackground(Reader... params) {
            // Closes every reader passed. An IOException is only logged, so the toast in
            // onPostExecute appears even when closing failed.
            for (Reader reader : params) {
                try { reader.close(); } catch (IOException ex) {
                    Log.d(Constants.getApplicationName(), "failed to close Reader", ex);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Toast.makeText(getApplicationContext(), "MyKadReader closed",
                    Toast.LENGTH_SHORT).show();
            Log.d("onPostExecute","MyKadReader closed");
        }
    }

    /**
     * Serves two roles: as a BroadcastReceiver it handles USB permission results and detach
     * events, and as a CardCallback it gets card insert and remove events from the reader.
     */
    private class Observer extends BroadcastReceiver implements CardCallback{

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dallalix.MyKadReaderPortableV4.USB_PERMISSION".equals(intent.getAction())) //ACTION with Host App
            {
                boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false);
                // A denied permission does nothing, leaving the flow waiting until
                // autoCheckMyCardInserted times out.
                if(permissionGranted)
                {
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    connect();
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the device in use is closed; detaching any other USB device is ignored by
                // comparing device ids.
                if (MainActivity.this.usbDevice != null && usbDevice != null) {
                    if (MainActivity.this.usbDevice.getDeviceId() == usbDevice.getDeviceId())
                        closeUsb();
                }
            }
        }
       @Override
       public void inserted() {
           // Posted to the UI thread because it changes views and the flags the UI-thread timers
           // poll.
           runOnUiThread(new Runnable() {
               @Override
               public void run() {
                       // Only the first insertion of a session replaces the init prompt.
                       if (!initReaderCardInserted){
                           txt_init_reader.setText("Please wait...");
                       }

                       isCardDetected = true;
                       initReaderCardInserted = true;
                      firstTimeCardInserted = true;

                  Toast.makeText(getApplicationContext(), "MyKad inserted",
                          Toast.LENGTH_SHORT).show();
                 ReadMyKadInfoButton.setEnabled(true);
               }
           });
       }

       @Override
       public void removed() {
           // Posted to the UI thread for the same reason as inserted().
           runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   Toast.makeText(getApplicationContext(), "MyKad removed",
                           Toast.LENGTH_SHORT).show();
                   if (ReadMyKadInfoButton != null) {
                       ReadMyKadInfoButton.setEnabled(false);
                   }
                   // Removing the card wipes the screen and cached files. Setting
                   // success_user_remove_api is what lets toCompleteVerifyFP return success early.
                   clean();//when MyKad is remove , set UI to empty
                   OpenReaderButton.setEnabled(true);
                   success_user_remove_api = true;
               }
           });

       }
   }



    private class ReadTask extends AsyncTask<Reader, Object, Exception> {
        /**
         * First holds the card's CheckEBAStatus answer, which picks the photo key. After the photo
         * read it holds the flag after the last ';' of the photo result, which picks the
         * thumbprint key.
         */
        private String EBAStatus ="false";

        private int certCount;

        @Override
        protected void onPreExecute() {
            certCount = 0;
            MainActivity.this.setProgressBarIndeterminateVisibility(true);
            // Resets the window progress bar; onProgressUpdate and onPostExecute move it on the 0
            // to 10000 scale.
            MainActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, 0);
        }



        @Override
        protected Exception doInBackground(Reader... params) {
            try {
                // A reader that is not yet open, such as a FileReader from a picked file, is
                // opened here on the background thread.
                if (!params[0].isOpen())
                    params[0].open();
                    // Read first because its answer chooses which photo key is asked for below.
                    EBAStatus = params[0].readIdentity("CheckEBAStatus");
                    temp_GMPCName = params[0].readIdentity("GMPCName");
                    temp_IC = params[0].readIdentity("IC");
                    temp_OldIC = params[0].readIdentity("OldIC");
                    temp_DOB = params[0].readIdentity("DOB");
                    temp_POB = params[0].readIdentity("POB");
                    temp_Gender = params[0].readIdentity("Gender");
                    temp_Citizen = params[0].readIdentity("Citizen");
                    temp_Race = params[0].readIdentity("Race");
                    temp_Religion = params[0].readIdentity("Religion");
                    temp_Address1 = params[0].readIdentity("Address1");
                    temp_Address2 = params[0].readIdentity("Address2");
                    temp_Address3 = params[0].readIdentity("Address3");
                    temp_PostCode = params[0].readIdentity("PostCode");
                    temp_City = params[0].readIdentity("City");
                    temp_State = params[0].readIdentity("State");
                    temp_CardVersion = params[0].readIdentity("CardVersion");
                    temp_IssueDate = params[0].readIdentity("IssueDate");
                    if (EBAStatus.equals("true")) {
                        temp_ICPhotoPath = params[0].readIdentity("ICPhotoWithEBA");
                    }
                    else{
                        temp_ICPhotoPath = params[0].readIdentity("ICPhoto");
                    }
                    // The photo result is expected as a path and a flag joined by ';' and must
                    // contain at least one ';'. For "/dir/ICPhoto.jpg;true" the path becomes
                    // "/dir/ICPhoto.jpg" and EBAStatus becomes "true".
                    EBAStatus = temp_ICPhotoPath.substring(temp_ICPhotoPath.lastIndexOf(";") + 1);
                    temp_ICPhotoPath = temp_ICPhotoPath.substring(0,temp_ICPhotoPath.indexOf(";"));

                    if (EBAStatus.equals("true")) {
                       // The thumbprint read's return value is not kept here.
                       params[0].readIdentity("ThumbPrintWithEBA");
                    }
                    else{
                        params[0].readIdentity("ThumbPrint");
                    }
                    // Marks the identity as read so onProgressUpdate can move the bar.
                    publishProgress("identity");
                return null;
            } catch (final IOException ex) {

                Log.d("ReadTask","Reading MyKad failed");
                // toIntent launches the caller and ends the process, so after this failure
                // onPostExecute may never run.
                toIntent(false,"Reading MyKad failed"+ex.getMessage());
                Log.e(Constants.getApplicationName(),"Reading MyKad failed",ex);
               return ex;

            }
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            if ("identity".equals(objects[0])) {
                // 1000 of the window progress scale's 10000, one tenth of the bar.
                MainActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, 1000);

            }

        }

        @Override
        protected void onPostExecute(Exception exception) {
            MainActivity.this.setProgressBarIndeterminateVisibility(false);
            // 10000 is the top of the window progress scale, so the bar shows full whether or not
            // the read failed.
            MainActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, 10000);


            if (exception!=null) {
                Log.d(TAG,"Exception e - "+exception.getMessage());
            }
            else {
                GMPCName.setText(temp_GMPCName);
            }
            if (ReadMyKadInfoButton != null) {
                ReadMyKadInfoButton.setEnabled(reader != null && reader.isCardPresent());
            }
            // The fields are shown whether or not an exception occurred, so after a failure they
            // show whatever the temp_* values already held.
            GMPCName.setText(temp_GMPCName);
            IC.setText(temp_IC);
            // An empty old IC number shows the R.string.empty placeholder instead of a blank.
            if(!"".equals(temp_OldIC))
            {
                OldIC.setText(temp_OldIC);
            }
            else
            {
                OldIC.setText(getResources().getString(R.string.empty));
            }
            DOB.setText(temp_DOB);
            POB.setText(temp_POB);
            Gender.setText(temp_Gender);
            Citizen.setText(temp_Citizen);
            Race.setText(temp_Race);
            Religion.setText(temp_Religion);
            Address1.setText(temp_Address1);
            if(!"".equals(temp_Address2))
            {
                Address2.setText(temp_Address2);
            }
            else{
                Address2.setText(getResources().getString(R.string.empty));
            }
            if(!"".equals(temp_Address3))
            {
                Address3.setText(temp_Address3);
            }
            else{
                Address3.setText(getResources().getString(R.string.empty));
            }
            PostCode.setText(temp_PostCode);
            City.setText(temp_City);
            State.setText(temp_State);
            CardVersion.setText(temp_CardVersion);
                IssueDate.setText(temp_IssueDate);
            // Shows the photo from the file path split out in doInBackground.
            ImgViewPhoto.setImageURI(Uri.parse(temp_ICPhotoPath));//ICPhoto


            isHideProgressBar(true);

            // Only a successful read moves on: 8 s later initFingerPrint closes the card reader
            // and starts the thumbprint step.
            if(exception == null)
            {
                OpenReaderButton.setEnabled(true);

                new CountDownTimer(8000,1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        initFingerPrint();
                    }
                }.start();
            }


        }
    }




    /**
     * The boolean result of delete() is ignored, so a file that cannot be removed fails silently.
     */
    private void deleteExistingFile(String path) {

        File myFile = new File(path);
        if (myFile.exists()){ myFile.delete(); }

    }

    /**
     * Registers the observer each time it is called and takes usbDevice from the launching
     * intent's EXTRA_DEVICE. That leaves usbDevice null when the activity was not started with a
     * device, and the callers then scan with openUsb.
     */
    private void reinitializeReader() {
        // create the observer which will watch for USB devices
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.dallalix.MyKadReaderPortableV4.USB_PERMISSION"); //ACTION with Host App
        registerReceiver(observer, filter);

        // check if there is a connected usb device
        Intent intnt = getIntent();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intnt.getAction())) {
            usbDevice = intnt.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        }
        usbDevice = intnt.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    /**
     * Maps the display rotation and the current orientation to a fixed orientation. For example,
     * rotation ROTATION_270 while in landscape requests SCREEN_ORIENTATION_REVERSE_LANDSCAPE, and
     * ROTATION_0 in portrait requests SCREEN_ORIENTATION_PORTRAIT.
     */
    private void lockScreenOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        int rotation = getWindowManager().getDefaultDisplay().getOrientation();
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
    }


    /**
     * Builds and opens a new sensor each call. Only when no capture is running does it load the
     * whole left or right template file chosen by flagLR and start verify. Results arrive through
     * updateImageView. Any exception is shown in a toast and written via Constants.writeToFile.
     */
    public void initFP(){
        try {
              // A sensor that is still capturing is not released; it is simply replaced by the new
              // instance.
              if (fpSensorCap != null && !isWorking) {
                  fpSensorCap.release();
              }
              fpSensorCap = new MorphoTabletFPSensorDevice(this);
              fpSensorCap.open(this);
                if (!isWorking){
                    fpSensorCap.setViewToUpdate(ImgViewTP);
                    DataInputStream dis = null;
                    if (flagLR ==1){
                        dis = new DataInputStream(new FileInputStream(Constants.filePathLeft));
                    }
                    else if (flagLR ==2){
                        dis = new DataInputStream(new FileInputStream(Constants.filePathRight));
                    }
                    // The byte array is sized from available(), which for this freshly opened
                    // local file is the remaining length, so readFully fills it with the whole
                    // template.
                    int fileSize = dis.available();

                    byte[] bFPTemplate = new byte[fileSize];
                    dis.readFully(bFPTemplate);
                    dis.close();

                    // Set before verify so a second click during capture cannot start another
                    // verification.
                    isWorking = true;
                    fpSensorCap.verify(bFPTemplate );
                }
        }catch(Exception e){
            Toast.makeText(getApplicationContext(), "initFP exception error: " +e.toString(), Toast.LENGTH_SHORT).show();
            Constants.writeToFile(e.toString());}

        }

    /**
     * Sensor callback, posted to the UI thread. It shows the preview and clears isWorking on
     * completion. A timeout shows the error panel and an aborted command runs the cancel flow. A
     * completed match goes to toCompleteVerifyFP, while no match or any other error shows the
     * error panel for a retry.
     */
    @Override
    public void updateImageView(final ImageView imgPreview, final Bitmap previewBitmap, final String info, final boolean isComplete, final int errorCode) {
        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (imgPreview != null)
                {
                    imgPreview.setImageBitmap(previewBitmap);
                }
                if (isComplete)
                {
                    isWorking = false;
                }

                // MORPHOERR_TIMEOUT
                if (errorCode == ErrorCodes.MORPHOERR_TIMEOUT) {
                  // Timeout returns before the isComplete checks, so it never reaches the match
                  // handling below.
                  isVerificationFPValid(false);
                    Log.e(getClass().toString(), "Capture Timeout ErrorCodes = " + errorCode);
                    Log.d(TAG,"MORPHOERR_TIMEOUT");
                    return;
                }

                // MORPHOERR_CMDE_ABORTED
                if (errorCode == ErrorCodes.MORPHOERR_CMDE_ABORTED) {

                    Log.e(getClass().toString(), "MORPHOERR_CMDE_ABORTED ErrorCodes = " + errorCode);
                    Log.d(TAG,"MORPHOERR_CMDE_ABORTED");
                    // This abort is what follows cancelLiveAcquisition in autoFPCancel and
                    // onRestart; it leads to a failure result for the caller.
                    onCancelVerifyFP();

                    return;
                }

                if (isComplete)
                {
                    if(errorCode==ErrorCodes.MORPHO_OK)
                    {
                        // Reconnects the card reader and starts the removal wait before the error
                        // panel is hidden.
                        toCompleteVerifyFP();
                        isVerificationFPValid(true);
                    }
                    else if (errorCode == ErrorCodes.MORPHOERR_NO_HIT)
                    {
                        isVerificationFPValid(false);
                        Log.d(TAG,"MORPHOERR_NO_HIT");
                    }
                    else
                    {
                        isVerificationFPValid(false);
                        Log.d(TAG,"Matching error : ");
                    }
                }

            }
        });
    }

    /**
     * Assumes initFP has already created the sensor.
     */
    public void releaseFP(){
        fpSensorCap.release();
    }


    /**
     * These views are assigned in onCreate; setView and the loading and retry helpers depend on
     * them being non-null.
     */
    TextView txt_init_reader;
    ProgressBar progressBar;
    LinearLayout view_activityinit;
    LinearLayout view_activityid;
    LinearLayout view_activityfp;
    LinearLayout view_debug;
    LinearLayout view_init_reader_retry;
    RelativeLayout view_loading;

    /**
     * Entry point of the automatic flow, called from getIntentData once a valid return package is
     * known.
     */
    public  void initTemplate()
    {
        setView(1);
        initReader();
    }

    /**
     * Shows exactly one panel: 1 is reader init, 2 is identity, 3 is fingerprint and 4 is
     * complete. Any other value shows the debug panel.
     */
    public void setView(int val)
    {

        if (val == 1)
        {
            view_debug.setVisibility(View.GONE);
            view_activityinit.setVisibility(View.VISIBLE);
            view_activityid.setVisibility(View.GONE);
            view_activityfp.setVisibility(View.GONE);
            view_activity_complete.setVisibility(View.GONE);
        }
        else if (val == 2)
        {
            view_debug.setVisibility(View.GONE);
            view_activityinit.setVisibility(View.GONE);
            view_activityid.setVisibility(View.VISIBLE);
            view_activityfp.setVisibility(View.GONE);
            view_activity_complete.setVisibility(View.GONE);
        }
        else if (val == 3)
        {
            view_debug.setVisibility(View.GONE);
            view_activityinit.setVisibility(View.GONE);
            view_activityid.setVisibility(View.GONE);
            view_activityfp.setVisibility(View.VISIBLE);
            view_activity_complete.setVisibility(View.GONE);
        }
        else if (val == 4)
        {
            view_debug.setVisibility(View.GONE);
            view_activityinit.setVisibility(View.GONE);
            view_activityid.setVisibility(View.GONE);
            view_activityfp.setVisibility(View.GONE);
            view_activity_complete.setVisibility(View.VISIBLE);
        }
        else
        {
            view_debug.setVisibility(View.VISIBLE);
            view_activityinit.setVisibility(View.GONE);
            view_activityid.setVisibility(View.GONE);
            view_activityfp.setVisibility(View.GONE);
            view_activity_complete.setVisibility(View.GONE);
        }
    }

    /**
     * Runs a 5 s timer with 1 s ticks. The open sequence runs on a tick whose remaining time
     * truncates to 4 s (4000 to 4999 ms); when the timer ends, the prompt changes and the 40 s
     * card poll starts.
     */
    public void initReader()
    {
        new CountDownTimer(5000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, e.g. 4650 ms left gives sec 4.
                long sec = millisUntilFinished/1000;
                Log.d(TAG,"initReader() - "+sec);
                switch ((int)sec)
                {
                   case 4:
                     try
                     {
                        Log.d(TAG,"initReader : reinitializeReader");
                        // Same open sequence as the buttonOpenReader click, run without user
                        // input.
                        clean();
                        reinitializeReader();
                        if(usbDevice==null) {
                            openUsb();
                        }
                        else
                        {
                            connect();
                        }
                        OpenReaderButton.setEnabled(false);
                        initReader = true;

                     }catch(Exception e){Log.e(TAG,"initReader : "+e.getMessage());}
                       break;
                }
            }

            @Override
            public void onFinish() {
                txt_init_reader.setText("Please insert Identification Card.");
                autoCheckMyCardInserted();
            }
        }.start();
    }

    /**
     * Closes the card reader so it is free during capture and resets isCardDetected, so only a new
     * insertion sets it again. The fingerprint panel appears on the tick at 5 s left, and when the
     * timer ends the right-thumb template (flagLR 2) is verified.
     */
    public void initFingerPrint()
    {
        disconnect();
        isCardDetected = false;
        new CountDownTimer(7000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG,"initFingerPrint() - "+sec);
                switch ((int)sec)
                {
                    case 5:
                        setView(3);
                        break;
                }

            }

            @Override
            public void onFinish() {
                flagLR = 2;
                initFP();
            }
        }.start();
    }

    /**
     * Polls every second for up to 40 s. The first tick that sees firstTimeCardInserted cancels
     * the timer, starts the read and shows the identity panel. If the time runs out, onFinish
     * shows the retry panel when no card was seen, or otherwise reads after clearing
     * initReaderCardInserted.
     */
    public void autoCheckMyCardInserted()
    {
        new CountDownTimer(40000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG,"autoCheckMyCardInserted() - "+sec);
                Log.d(TAG,"autoCheckMyCardInserted() - [firstTimeCardInserted] - "+firstTimeCardInserted);
                if(firstTimeCardInserted)
                {
                    cancel();
                    try{
                     read();
                     setView(2);
                    }catch(Exception e){Log.e(TAG,"autoCheckMyCardInserted : "+e.getMessage());}
                }

            }

            @Override
            public void onFinish() {

                if(!initReaderCardInserted)
                {
                    view_init_reader_retry.setVisibility(View.VISIBLE);
                }
                else
                {
                    view_init_reader_retry.setVisibility(View.INVISIBLE);
                    initReaderCardInserted = false;
                    try{
                        read();
                        setView(2);
                    }catch(Exception e){Log.e(TAG,"autoCheckMyCardInserted : "+e.getMessage());}
                    }

            }
        }.start();
    }

    /**
     * Restarts this activity with the same caller extras and then ends the current process, so the
     * new instance starts from a fresh process.
     */
    public void toRetryInitReader(View view)
    {
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("order_id",order_id);
        i.putExtra("order_temp",order_temp);
        i.putExtra("RETURN_PACKAGE", RETURN_PACKAGE);
        i.putExtra("RETURN_CALLBACK", RETURN_CALLBACK);
        i.putExtra("PROCESS", PROCESS);
        i.putExtra("DATA", DATA);
        i.putExtra("DISPENSE_STATUS", DISPENSE_STATUS);
        startActivity(i);
        System.exit(0);
    }

    /**
     * Closes the reader and, after the 3 s delay in autoDelayThreeSec, sends a failure result to
     * the caller.
     */
    public void toCancelInitReader(View view)
    {
        try{
            disconnect();
            autoDelayThreeSec();

        } catch (Exception e){Log.e(TAG,"toCancelInitReader : "+e.getMessage());}
    }

    public void isHideProgressBar(boolean val){
        //true = hide , false = show
        if(val)
        {
            progressBar.setVisibility(View.GONE);
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the panel up on every call; true hides the ID error panel and false shows it.
     */
    public void isVerificationIDValid(boolean val){
        RelativeLayout view_error_verification_id = (RelativeLayout) findViewById(R.id.view_error_verification_id);
        if(val)
        {
            view_error_verification_id.setVisibility(View.GONE);
        }
        else
        {
            view_error_verification_id.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as isVerificationIDValid for the fingerprint error panel.
     */
    public void isVerificationFPValid (boolean val)
    {
        RelativeLayout view_error_verification_fp = (RelativeLayout) findViewById(R.id.view_error_verification_fp);
        if(val)
        {
            view_error_verification_fp.setVisibility(View.GONE);
        }
        else
        {
            view_error_verification_fp.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Hides the error and stops capture. When no sensor exists, autoFPCancel runs the cancel flow
     * directly.
     */
    public void fromFPCancel (View view)
    {
        isVerificationFPValid(true);
        autoFPCancel();
    }

    /**
     * Its View parameter makes this an overload, not the Activity lifecycle onRestart(). It stops
     * any capture, relaunches with the caller extras and finishes the task. Exceptions are caught
     * and dropped.
     */
    public void onRestart (View view){
        try{
            if (fpSensorCap != null)
                fpSensorCap.cancelLiveAcquisition();
            Intent i = new Intent(context, MainActivity.class);
            i.putExtra("order_id",order_id);
            i.putExtra("order_temp",order_temp);
            i.putExtra("RETURN_PACKAGE", RETURN_PACKAGE);
            i.putExtra("RETURN_CALLBACK", RETURN_CALLBACK);
            i.putExtra("PROCESS", PROCESS);
            i.putExtra("DATA", DATA);
            i.putExtra("DISPENSE_STATUS", DISPENSE_STATUS);
            startActivity(i);
            finishAffinity();
        }
        catch (Exception e){

        }

    }

    /**
     * Assumes reader is non-null and acts only on an open reader.
     */
    public void autoRemoveMyCard()
    {
        Log.d(TAG,"autoRemoveMyCard...");
        if (reader.isOpen()) {
            ((com.dallalix.card.CardReader)reader).setCardReaderFalse();
           }
    }


    /**
     * Called after a failed match; it hides the error panel and verifies the right thumb again.
     */
    public void onRetryRightFP (View view){
        isVerificationFPValid(true);
        flagLR = 2;
        initFP();
    }


    /**
     * Reconnects the card reader so card removal is reported, then waits up to 60 s. Removing the
     * card ends the wait early with success, and a timeout also reports success after closing the
     * reader.
     */
    public void toCompleteVerifyFP(){

        connect();
        success_user_remove_api = false;

        new CountDownTimer(60000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG,"toCompleteVerifyFP() - "+sec);
                // Overlays loading during roughly the first 10 s, then shows the complete panel;
                // e.g. 55300 ms left gives sec 55 (loading) and 49900 ms gives sec 49 (complete).
                if(sec < 50){ setView(4); onLoading(false); }
                else { onLoading(true); }
                switch ((int)sec)
                {
                    // At 20 s left, if a card was detected since initFingerPrint, autoRemoveMyCard
                    // is called on the reader.
                    case 20:
                        if (isCardDetected)
                        {
                            autoRemoveMyCard();
                        }
                        break;
                }
                Log.d(TAG,"toCompleteVerifyFP() - [success_user_remove_api] - "+success_user_remove_api);
                if(success_user_remove_api)
                {  cancel();
                    toIntent(true,"Successful Thumbprint.");
                }
            }

            @Override
            public void onFinish() {

                // Assumes the reader is still set, since it is read before the disconnect below.
                if (reader.isOpen()) {
                    ((com.dallalix.card.CardReader)reader).setCardReaderFalse();
                }

                disconnect();
                toIntent(true,"Successful Thumbprint.");

            }
        }.start();



    }

    /**
     * With a sensor, cancelling the capture leads on to the abort path in updateImageView. Without
     * one, the cancel flow runs directly.
     */
    public void autoFPCancel()
    {
       if(fpSensorCap != null)
       {
            fpSensorCap.cancelLiveAcquisition();
       }
       else
       {
         onCancelVerifyFP();
       }
    }

    /**
     * Hides the error, shows loading and reconnects the reader. After 7 s it reports that the user
     * cancelled the fingerprint step.
     */
    public void ButtonCancellVerifyFP(View view)
    {
        isVerificationFPValid(true);
        onLoading(true);
        connect();
        new CountDownTimer(7000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG,"ButtonCancellVerifyFP() - "+sec);

            }

            @Override
            public void onFinish() {
                onLoading(false);
                toIntent(false,"User Cancel Activity Verify FP.");
            }
        }.start();



    }

    /**
     * Closes the reader and shows loading; after 10 s it sends the fingerprint-cancel failure to
     * the caller.
     */
    public void onCancelVerifyFP()
    {
        onLoading(true);
        disconnect();
        new CountDownTimer(10000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG,"onCancelVerifyFP() - "+sec);

            }

            @Override
            public void onFinish() {
                onLoading(false);
                toIntent(false,"User Cancel Activity Verify FP.");
            }
        }.start();



    }



    /**
     * Closes the reader and, after 7 s of loading, sends the ID-cancel failure result.
     */
    public void onCancelVerifyID (View view)
    {
        onLoading(true);
        disconnect();
        new CountDownTimer(7000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG,"onCancelVerifyID() - "+sec);

            }

            @Override
            public void onFinish() {
                onLoading(false);
                toIntent(false,"User Cancel Activity Verify ID.");
            }
        }.start();
    }





    /**
     * Shows loading for 3 s and then returns a failure to the caller, ending the process.
     */
    public void autoDelayThreeSec()
    {

        onLoading(true);
        new CountDownTimer(3000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG,"autoDelayThreeSec() - "+sec);

            }

            @Override
            public void onFinish() {
                onLoading(false);
                toIntent(false,"User Cancel ReInit Reader Activity Thumbprint.");
            }
        }.start();
    }




    public void onLoading(boolean val)
    {
        if(val == true)
        {
            view_loading.setVisibility(View.VISIBLE);
        }
        else
        {
            view_loading.setVisibility(View.GONE);
        }
    }

    /**
     * Used when no return package was given. It counts down 20 s in the prompt and then calls
     * toIntent, which with a null RETURN_PACKAGE starts nothing and only exits.
     */
    public void autoSystemExit()
    {

        final TextView txt_init_reader = (TextView) findViewById(R.id.txt_init_reader);

        new CountDownTimer(20000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG,"autoSystemExit() - "+sec);
                txt_init_reader.setText("Application Disable ("+sec+")");
            }

            @Override
            public void onFinish() {
                toIntent(false,"Application Disable!");
            }
        }.start();
    }

    /**
     * Caller extras forwarded on relaunch and in the result; order_id is also written into the
     * JSON.
     */
    String order_id;
    String order_temp;

    /**
     * Copies the caller's extras. The flow starts only when RETURN_PACKAGE is non-null, not empty
     * and not the literal text "null". Otherwise the screen is disabled and the app exits after 20
     * s.
     */
    public void getIntentData()
    {
        Intent i = getIntent();
        order_id    = i.getStringExtra("order_id");
        order_temp  = i.getStringExtra("order_temp");
        RETURN_PACKAGE  = i.getStringExtra("RETURN_PACKAGE");
        RETURN_CALLBACK  = i.getStringExtra("RETURN_CALLBACK");
        PROCESS  = i.getStringExtra("PROCESS");
        DATA  = i.getStringExtra("DATA");
        DISPENSE_STATUS  = i.getStringExtra("DISPENSE_STATUS");

        Toast.makeText(context,"RETURN_PACKAGE - "+RETURN_PACKAGE, Toast.LENGTH_LONG).show();
        Log.d(TAG,"RETURN_PACKAGE - "+RETURN_PACKAGE);

       if (RETURN_PACKAGE != null && !RETURN_PACKAGE.equals("") && !RETURN_PACKAGE.equals("null")){
            // The observer is created only on this branch, before initTemplate, because
            // reinitializeReader and OpenReaderTask use it.
            observer = new Observer();
            initTemplate();
        }
        else
        {
            final TextView txt_init_reader = (TextView) findViewById(R.id.txt_init_reader);
            txt_init_reader.setText("Application Disable!");
            Log.d(TAG,"Application Disable!");
            autoSystemExit();
        }
    }

    /**
     * Sends the result to the caller and ends the process. The caller's extras are forwarded with
     * DATA replaced by the JSON from getDataReader. When the package has no launch intent, nothing
     * is started and the process still exits.
     */
    public void toIntent(boolean val, String msg)
    {
        String data = getDataReader(val,msg);
        Log.d(TAG,"data - "+data);
        Log.d(TAG,"RETURN_PACKAGE - "+RETURN_PACKAGE);

        // The null check avoids asking the package manager for a null package name.
        Intent LaunchIntent = RETURN_PACKAGE == null ? null : getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
        if (LaunchIntent != null){
            LaunchIntent.putExtra("order_id",order_id);
            LaunchIntent.putExtra("order_temp",order_temp);
            LaunchIntent.putExtra("RETURN_PACKAGE", RETURN_PACKAGE);
            LaunchIntent.putExtra("RETURN_CALLBACK", RETURN_CALLBACK);
            LaunchIntent.putExtra("PROCESS", PROCESS);
            LaunchIntent.putExtra("DATA", data);
            LaunchIntent.putExtra("DISPENSE_STATUS", DISPENSE_STATUS);
            startActivity(LaunchIntent);
        }
        System.exit(0);
    }


    /**
     * Builds the result JSON with single quotes and then turns every ' into ", e.g.
     * {'verify_status':'1'} becomes {"verify_status":"1"}. verify_status is "1" when val is true
     * and "0" otherwise. OldIC, CardVersion, IssueDate and the photo path are not included.
     */
    public String getDataReader (boolean val,String msg)
    {
        String idverify = "0";
        String resultjson = "";

        if(val)
        {
            idverify = "1";
        }


        resultjson = "{" +
                "'order_id':'"+escapeJson(order_id)+"'," +
                "'mykad':'"+escapeJson(temp_IC)+"'," +
                "'verify_status':'"+idverify+"'," +
                "'reader_response':'"+escapeJson(msg)+"'," +
                "'temp_GMPCName':'"+escapeJson(temp_GMPCName)+"'," +
                "'temp_DOB':'"+escapeJson(temp_DOB)+"'," +
                "'temp_POB':'"+escapeJson(temp_POB)+"'," +
                "'temp_Gender':'"+escapeJson(temp_Gender)+"'," +
                "'temp_Citizen':'"+escapeJson(temp_Citizen)+"'," +
                "'temp_Race':'"+escapeJson(temp_Race)+"'," +
                "'temp_Religion':'"+escapeJson(temp_Religion)+"'," +
                "'temp_Address1':'"+escapeJson(temp_Address1)+"'," +
                "'temp_Address2':'"+escapeJson(temp_Address2)+"'," +
                "'temp_Address3':'"+escapeJson(temp_Address3)+"'," +
                "'temp_PostCode':'"+escapeJson(temp_PostCode)+"'," +
                "'temp_City':'"+escapeJson(temp_City)+"'," +
                "'temp_State':'"+escapeJson(temp_State)+"'" +
                "}";
        return resultjson.replace("'","\"");
    }


    /**
     * Overriding without calling super ignores Back, so the user cannot leave the flow that way.
     */
    @Override
    public void onBackPressed()
    {
        Log.d(TAG,"onBackPressed - Click");
    }


}
