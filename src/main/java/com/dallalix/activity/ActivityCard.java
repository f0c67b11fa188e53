package com.dallalix.activity;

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

import com.m3tech.i3mycard.R;
import com.morpho.morphosmart.sdk.ErrorCodes;
import com.dallalix.card.CardReader;
import com.dallalix.file.FileReader;
import com.dallalix.model.AuthBfdCap;
import com.dallalix.model.Constants;
import com.dallalix.model.MorphoTabletFPSensorDevice;
import com.dallalix.model.TimeBomb;
import com.dallalix.mykadreaderportablev4.BuildConfig;
import com.dallalix.mykadreaderportablev4.Main2Activity;
import com.dallalix.reader.CardCallback;
import com.dallalix.reader.Reader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ActivityCard extends Activity implements
        AuthBfdCap,
        View.OnClickListener {

    private Observer observer;

    private Button OpenReaderButton;

    private Button ReadMyKadInfoButton;

    private Button TPActivityButton;

    private Button BtnVerifyThumbPrintLeft;

    private Button BtnVerifyThumbPrintRight;

    // New Button Under Auth Button
    private Button BtnCardActivity;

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

    // Fingerprint sensor
    private static MorphoTabletFPSensorDevice fpSensorCap;

    private ImageView ImgViewPhoto;

    private ImageView ImgViewTP;

    private String identity;

    private UsbDevice usbDevice;

    private boolean isWorking = false;

    private int flagLR = 1;

    private Reader reader;

    private SharedPreferences sharedPref;

    private Button buttonExit;

    String TAG = "i3MyCard";
    Context context = this;
    TextView txt_init_reader;

    // View
    LinearLayout view_debug;
    RelativeLayout view_loading;
    ProgressBar progressBar;

    LinearLayout view_init;
    LinearLayout view_init_failed;
    LinearLayout view_card_insert;
    LinearLayout view_card_reading;
    LinearLayout view_card_insert_success;
    LinearLayout view_card_reading_failed;
    LinearLayout view_thumb;
    LinearLayout view_thumb_failed;
    LinearLayout view_mycard_success;

    boolean isCardDetected = false;
    boolean initReader = false;
    boolean initReaderCardInserted = false;

    boolean modeInitReader = false;
    boolean modeVerifyID = false;
    boolean modeVerifyFP = false;
    boolean firstTimeCardInserted = false;
    boolean success_user_remove_api = false;

    // Multi App
    String order_id;
    String order_temp;
    String RETURN_PACKAGE;
    String RETURN_CALLBACK;
    String PROCESS;
    String DATA;
    String DISPENSE_STATUS;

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
    private String temp_ICPhotoPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app shuts down once the time bomb period has run out
        TimeBomb.enableLogging(BuildConfig.DEBUG);
        long remaining = TimeBomb.bombAfterDays(ActivityCard.this,"1607917075184",1925);
        if (remaining > 0){
            requestWindowFeature(Window.FEATURE_PROGRESS);
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

            setContentView(R.layout.view_index);
            lockScreenOrientation();

            this.OpenReaderButton = (Button) findViewById(R.id.buttonOpenReader);
            this.ReadMyKadInfoButton = (Button) findViewById(R.id.buttonReadMyKad);
            this.TPActivityButton = (Button) findViewById(R.id.OpenTPActivity);
            this.GMPCName = (TextView) findViewById(R.id.textViewGMPCNmResult);
            this.IC = (TextView) findViewById(R.id.textViewICResult);
            this.OldIC = (TextView) findViewById(R.id.textViewOldICResult);
            this.DOB = (TextView) findViewById(R.id.textViewDOBResult);
            this.POB = (TextView) findViewById(R.id.textViewPOBResult);
            this.Gender = (TextView) findViewById(R.id.textViewGenderResult);
            this.Citizen = (TextView) findViewById(R.id.textViewCitizenResult);
            this.Race = (TextView) findViewById(R.id.textViewRaceResult);
            this.Religion = (TextView) findViewById(R.id.textViewReligionResult);
            this.Address1 = (TextView) findViewById(R.id.textViewAddress1Result);
            this.Address2 = (TextView) findViewById(R.id.textViewAddress2Result);
            this.Address3 = (TextView) findViewById(R.id.textViewAddress3Result);
            this.PostCode = (TextView) findViewById(R.id.textViewPostCodeResult);
            this.City = (TextView) findViewById(R.id.textViewCityResult);
            this.State = (TextView) findViewById(R.id.textViewStateResult);
            this.CardVersion = (TextView) findViewById(R.id.textViewCardVersionResult);
            this.IssueDate = (TextView) findViewById(R.id.textViewIssueDateResult);
            this.ImgViewPhoto = (ImageView) findViewById(R.id.imageViewPhoto);

            this.OpenReaderButton.setOnClickListener(this);
            this.ReadMyKadInfoButton.setOnClickListener(this);
            this.TPActivityButton.setOnClickListener(this);

            this.BtnVerifyThumbPrintLeft = (Button) findViewById(R.id.buttonVerifyThumbPrintLeft);
            this.BtnVerifyThumbPrintRight = (Button) findViewById(R.id.buttonVerifyThumbPrintRight);

            this.BtnCardActivity = (Button) findViewById(R.id.buttonCardActivity);

            this.buttonExit = (Button) findViewById(R.id.buttonExit);

            this.ImgViewTP = (ImageView) findViewById(R.id.imgTBPhoto);

            this.BtnVerifyThumbPrintLeft.setOnClickListener(this);
            this.BtnVerifyThumbPrintRight.setOnClickListener(this);
            this.BtnCardActivity.setOnClickListener(this);
            this.buttonExit.setOnClickListener(this);
            this.sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            view_debug = (LinearLayout) findViewById(R.id.view_debug);
            view_loading = (RelativeLayout) findViewById(R.id.view_loading);
            progressBar  = (ProgressBar) findViewById(R.id.progressBar);

            txt_init_reader = (TextView) findViewById(R.id.txt_init_reader);
            view_init = (LinearLayout) findViewById(R.id.view_init);
            view_init_failed = (LinearLayout) findViewById(R.id.view_init_failed);
            view_card_insert = (LinearLayout) findViewById(R.id.view_card_insert);
            view_card_reading = (LinearLayout) findViewById(R.id.view_card_reading);
            view_card_insert_success = (LinearLayout) findViewById(R.id.view_card_insert_success);
            view_card_reading_failed = (LinearLayout) findViewById(R.id.view_card_reading_failed);
            view_thumb = (LinearLayout) findViewById(R.id.view_thumb);
            view_thumb_failed = (LinearLayout) findViewById(R.id.view_thumb_failed);
            view_mycard_success = (LinearLayout) findViewById(R.id.view_mycard_success);

            // Multi App
            getIntentData();
        }else if(remaining <= 0){
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onClick(View _v) {
        switch (_v.getId()) {
            case R.id.buttonOpenReader:
                clean();
                reinitializeReader();
                if (this.usbDevice == null) {
                    openUsb();
                } else {
                    connect();
                }
                this.OpenReaderButton.setEnabled(false);
                break;

            case R.id.buttonVerifyThumbPrintLeft:
                this.flagLR = 1;
                initFP();
                break;

            case R.id.buttonVerifyThumbPrintRight:
                this.flagLR = 2;
                initFP();
                break;

            case R.id.buttonExit:
                finishAffinity();
                System.exit(0);
                break;

            case R.id.buttonReadMyKad:
                read();
                break;

            case R.id.OpenTPActivity:
                disconnect();
                this.OpenReaderButton.setEnabled(true);
                Intent TPIntent = new Intent(this, Main2Activity.class);
                startActivity(TPIntent);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, _menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem _item) {
        // Handle action bar item clicks here.
        int id = _item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        if (id == R.id.action_open) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 1);
            return true;
        }

        return super.onOptionsItemSelected(_item);
    }

    @Override
    protected void onActivityResult(int _requestCode, int _resultCode, Intent data) {
        if ((_requestCode == 1) && (_resultCode == RESULT_OK) && (data != null)) {
            Uri uri = data.getData();

            try {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                new ReadTask().execute(new FileReader(inputStream));
                if (!this.sharedPref.getBoolean("pref_readidfile", true) && this.sharedPref
                        .getBoolean("pref_readfotofile", true)) {
                    Toast.makeText(getApplicationContext(), "Photo load failed. See Settings", Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                Log.w(Constants.getApplicationName(), "failed to open the file", e);
            }
        }
    }

    private synchronized void connect() {
        if (this.reader == null) {
            UsbManager usbMgr = (UsbManager) getSystemService(Context.USB_SERVICE);
            this.reader = new CardReader(usbMgr, this.usbDevice);
            new OpenReaderTask().execute();
        }
    }

    private synchronized void disconnect() {
        if (this.reader != null) {
            if (this.ReadMyKadInfoButton != null) {
                this.ReadMyKadInfoButton.setEnabled(false);
            }
            new CloseTask().execute(this.reader);
            this.reader = null;
        }
    }

    void openUsb() {
        if (this.ReadMyKadInfoButton != null) {
            this.ReadMyKadInfoButton.setEnabled(false);
        }
        UsbManager usbMgr = (UsbManager) getSystemService(Context.USB_SERVICE);

        Map<String, UsbDevice> usbDevices = usbMgr.getDeviceList();
        for (UsbDevice device : usbDevices.values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                    Log.d(TAG, "VID = " + device.getVendorId() + " , PID = " + device.getProductId());
                    if (!usbMgr.hasPermission(device)) {
                        usbMgr.requestPermission(device, PendingIntent
                                .getBroadcast(this, 0, new Intent("com.dallalix.MyKadReaderPortableV4.USB_PERMISSION"), 0));
                    } else {
                        this.usbDevice = device;
                        connect();
                    }
                    return;
                }
            }
        }
        if (this.ReadMyKadInfoButton != null) {
            this.ReadMyKadInfoButton.setEnabled(false);
        }
    }

    private void closeUsb() {
        this.usbDevice = null;
        disconnect();
    }

    private void read() {
        try {
            if (this.reader != null) {
                if (this.ReadMyKadInfoButton != null) {
                    this.ReadMyKadInfoButton.setEnabled(false);
                }
                new ReadTask().execute(this.reader);
            }
        } catch (Exception ex) {
            Log.e(Constants.getApplicationName(), "Read function: Reading MyKad failed", ex);
        }
    }

    private void clean() {
        this.identity = null;

        this.GMPCName.setText(R.string.empty);
        this.IC.setText(R.string.empty);
        this.OldIC.setText(R.string.empty);
        this.DOB.setText(R.string.empty);
        this.POB.setText(R.string.empty);
        this.Gender.setText(R.string.empty);
        this.Citizen.setText(R.string.empty);
        this.Race.setText(R.string.empty);
        this.Religion.setText(R.string.empty);
        this.Address1.setText(R.string.empty);
        this.Address2.setText(R.string.empty);
        this.Address3.setText(R.string.empty);
        this.PostCode.setText(R.string.empty);
        this.City.setText(R.string.empty);
        this.State.setText(R.string.empty);
        this.CardVersion.setText(R.string.empty);
        this.IssueDate.setText(R.string.empty);
        this.ImgViewPhoto.setImageDrawable(null);
        deleteExistingFile(Constants.parentPath + "/ICPhoto.jpg");
        deleteExistingFile(Constants.parentPath + "/Mykad_TP.pkmn");
        deleteExistingFile(Constants.filePathLeft);
        deleteExistingFile(Constants.filePathRight);
    }

    private void lockScreenOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        int rotation = getWindowManager().getDefaultDisplay().getOrientation();

        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
        }
    }

    private void deleteExistingFile(String filename) {
        File myFile = new File(filename);
        if (myFile.exists()) {
            myFile.delete();
        }
    }

    private void reinitializeReader() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.dallalix.MyKadReaderPortableV4.USB_PERMISSION");
        registerReceiver(this.observer, filter);
        Intent intent = getIntent();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            this.usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        }
        this.usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    public void initFP() {
        try {
            if (fpSensorCap != null && !this.isWorking) {
                fpSensorCap.release();
            }
            fpSensorCap = new MorphoTabletFPSensorDevice(this);
            fpSensorCap.open(this);
            if (!this.isWorking) {
                fpSensorCap.setViewToUpdate(this.ImgViewTP);
                DataInputStream dis = null;
                if (this.flagLR == 1) {
                    dis = new DataInputStream(new FileInputStream(Constants.filePathLeft));
                } else if (this.flagLR == 2) {
                    dis = new DataInputStream(new FileInputStream(Constants.filePathRight));
                }
                int length = dis.available();
                byte[] bFPTemplate = new byte[length];
                dis.readFully(bFPTemplate);
                dis.close();
                this.isWorking = true;
                fpSensorCap.verify(bFPTemplate);
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "initFP exception error: " + ex.toString(), Toast.LENGTH_SHORT).show();
            Constants.writeToFile(ex.toString());
        }
    }

    @Override
    public void updateImageView(final ImageView imgPreview, final Bitmap previewBitmap, final String message, final boolean isComplete, final int captureError) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imgPreview != null) {
                    imgPreview.setImageBitmap(previewBitmap);
                }
                if (isComplete) {
                    isWorking = false;
                }
                if (captureError == ErrorCodes.MORPHOERR_TIMEOUT) {
                    currentView("view_thumb_failed");
                    Log.e(getClass().toString(), "Capture Timeout ErrorCodes = " + captureError);
                    Log.d(TAG, "MORPHOERR_TIMEOUT");
                } else if (captureError == ErrorCodes.MORPHOERR_CMDE_ABORTED) { // canceled by user
                    Log.e(getClass().toString(), "MORPHOERR_CMDE_ABORTED ErrorCodes = " + captureError);
                    Log.d(TAG, "MORPHOERR_CMDE_ABORTED");
                    onCancelVerifyFP();
                } else if (isComplete) {
                    if (captureError == ErrorCodes.MORPHO_OK) {
                        toCompleteVerifyFP();
                        currentView("view_mycard_success");
                    } else if (captureError == ErrorCodes.MORPHOERR_NO_HIT) {
                        currentView("view_thumb_failed");
                        Log.d(TAG, "MORPHOERR_NO_HIT");
                    } else {
                        currentView("view_thumb_failed");
                        Log.d(TAG, "Matching error : ");
                    }
                }
            }
        });
    }

    public void releaseFP() {
        fpSensorCap.release();
    }

    public void initTemplate(){
        currentView("view_init");
        initReader();
    }

    public void currentView(String current){
        view_debug.setVisibility(View.GONE);
        view_init.setVisibility(View.GONE);
        view_init_failed.setVisibility(View.GONE);
        view_card_insert.setVisibility(View.GONE);
        view_card_reading.setVisibility(View.GONE);
        view_card_insert_success.setVisibility(View.GONE);
        view_card_reading_failed.setVisibility(View.GONE);
        view_thumb.setVisibility(View.GONE);
        view_thumb_failed.setVisibility(View.GONE);
        view_mycard_success.setVisibility(View.GONE);

        if (current.equals("view_debug")){
            view_debug.setVisibility(View.VISIBLE);
        }
        if (current.equals("view_init")){
            view_init.setVisibility(View.VISIBLE);
        }
        if (current.equals("view_init_failed")){
            view_init_failed.setVisibility(View.VISIBLE);
        }
        if (current.equals("view_card_insert")){
            view_card_insert.setVisibility(View.VISIBLE);
        }
        if (current.equals("view_card_reading")){
            view_card_reading.setVisibility(View.VISIBLE);
        }
        if (current.equals("view_card_insert_success")){
            view_card_insert_success.setVisibility(View.VISIBLE);
        }
        if (current.equals("view_card_reading_failed")){
            view_card_reading_failed.setVisibility(View.VISIBLE);
        }
        if (current.equals("view_thumb")) {
            view_thumb.setVisibility(View.VISIBLE);
        }
        if (current.equals("view_thumb_failed")) {
            view_thumb_failed.setVisibility(View.VISIBLE);
        }
        if (current.equals("view_mycard_success")){
            view_mycard_success.setVisibility(View.VISIBLE);
        }
    }

    public void initReader(){
        // Connects the USB reader, then waits for a card

        long mili = 1000 * 5;
        new CountDownTimer(mili,1000){ // 5 sec
            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG, "initReader() - " + sec);
                if (sec == 4){
                    try{
                        Log.d(TAG, "initReader : reinitializeReader");
                        clean();
                        reinitializeReader();
                        if (usbDevice == null) {
                            openUsb();
                        } else {
                            connect();
                        }
                        OpenReaderButton.setEnabled(false);
                        initReader = true;
                    }catch (Exception ex){
                        Log.e(TAG, "initReader : " + ex.getMessage());
                    }
                }
            }

            @Override
            public void onFinish() {
                currentView("view_card_insert");
                autoCheckMyCardInserted();
            }
        }.start();
    }

    public void initFingerPrint(){
        disconnect();

        isCardDetected = false;

        long mili = 1000 * 7;
        new CountDownTimer(mili,1000){
            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG, "initFingerPrint() - " + sec);
                if (sec == 5){
                    currentView("view_thumb");
                }
            }

            @Override
            public void onFinish() {
                flagLR = 2;
                initFP();
            }
        }.start();
    }

    public void autoCheckMyCardInserted(){
        long mili = 1000 * 40;
        new CountDownTimer(mili,1000){
            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG, "autoCheckMyCardInserted() - " + sec);

                Log.d(TAG, "autoCheckMyCardInserted() - [firstTimeCardInserted] - " + firstTimeCardInserted);
                if (firstTimeCardInserted){
                    cancel();
                    try {
                        read();
                        currentView("view_card_reading");
                        long mili = 1000 * 5;
                        new CountDownTimer(mili,1000){
                            @Override
                            public void onTick(long millisUntilFinished) { }

                            @Override
                            public void onFinish() {
                                currentView("view_card_insert_success");
                            }
                        }.start();
                    } catch (Exception ex){
                        currentView("view_card_reading_failed");
                        Log.e(TAG, "autoCheckMyCardInserted : " + ex.getMessage());
                    }
                }
            }

            @Override
            public void onFinish() {
                if (!initReaderCardInserted){
                    currentView("view_card_reading_failed");
                } else{
                    initReaderCardInserted = false;
                    try {
                        read();
                        currentView("view_card_insert_success");
                    } catch (Exception ex){
                        Log.e(TAG, "autoCheckMyCardInserted : " + ex.getMessage());
                    }
                }
            }
        }.start();
    }

    public void toRetryInitReader(View view){
        Intent intent = new Intent(context, ActivityCard.class);
        intent.putExtra("order_id",order_id);
        intent.putExtra("order_temp",order_temp);
        intent.putExtra("RETURN_PACKAGE",RETURN_PACKAGE);
        intent.putExtra("RETURN_CALLBACK",RETURN_CALLBACK);
        intent.putExtra("PROCESS",PROCESS);
        intent.putExtra("DATA",DATA);
        intent.putExtra("DISPENSE_STATUS",DISPENSE_STATUS);
        startActivity(intent);
        System.exit(0);
    }

    public void toCancelInitReader(View view){
        try{
            disconnect();
            autoDelayThreeSec();
        }catch (Exception ex){
            Log.e(TAG, "toCancelInitReader : " + ex.getMessage());
        }
    }

    public void isHideProgressBar(boolean hide){
        if (hide){
            progressBar.setVisibility(View.GONE);
        } else{
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    public void fromFPCancel(View view){
        autoFPCancel();
    }

    public void onRestart(View view){
        try {
            if (fpSensorCap != null) {
                fpSensorCap.cancelLiveAcquisition();
            }
            Intent intent = new Intent(context, ActivityCard.class);
            intent.putExtra("order_id", order_id);
            intent.putExtra("order_temp", order_temp);
            intent.putExtra("RETURN_PACKAGE", RETURN_PACKAGE);
            intent.putExtra("RETURN_CALLBACK", RETURN_CALLBACK);
            intent.putExtra("PROCESS", PROCESS);
            intent.putExtra("DATA", DATA);
            intent.putExtra("DISPENSE_STATUS", DISPENSE_STATUS);
            startActivity(intent);
            finishAffinity();
        } catch (Exception ex){}
    }

    public void autoRemoveMyCard(){
        Log.d(TAG, "autoRemoveMyCard..." );
        if (reader.isOpen()){
            ((CardReader)reader).setCardReaderFalse();
        }
    }

    public void onRetryRightFP(View view){
        currentView("view_thumb");
        flagLR = 2;
        initFP();
    }

    public void toCompleteVerifyFP(){
        connect();
        success_user_remove_api = false;

        long mili = 1000 * 30;
        new CountDownTimer(mili,1000){
            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG, "toCompleteVerifyFP() - " + sec);
                if (sec == 15){
                    if (isCardDetected){
                        autoRemoveMyCard();
                    }
                }

                Log.d(TAG, "toCompleteVerifyFP() - [success_user_remove_api] - " + success_user_remove_api);
                if (success_user_remove_api){
                    cancel();
                    toIntent(true,"Successful Thumbprint.");
                }

            }

            @Override
            public void onFinish() {
                if (reader.isOpen()){
                    ((CardReader)reader).setCardReaderFalse();
                }
                disconnect();
                toIntent(true,"Successful Thumbprint.");
            }
        }.start();
    }

    public void autoFPCancel(){
            if (fpSensorCap != null) {
                fpSensorCap.cancelLiveAcquisition();
            }
            else {
                onCancelVerifyFP();
            }
    }

    public void ButtonCancellVerifyFP(View view){
        onLoading(true);
        connect();
        long mili = 1000 * 7;
        new CountDownTimer(mili,1000){
            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG, "ButtonCancellVerifyFP() - " + sec);
                if (sec == 3){
                    if (isCardDetected){
                    }
                }
            }

            @Override
            public void onFinish() {
                onLoading(false);
                toIntent(false,"User Cancel Activity Verify FP.");
            }
        }.start();
    }

    public void onCancelVerifyFP(){
        onLoading(true);
        disconnect();
        long mili = 1000 * 10;
        new CountDownTimer(mili,1000){
            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG, "onCancelVerifyFP() - " + sec);
                if (sec == 5){
                    if (isCardDetected){
                    }
                }
            }

            @Override
            public void onFinish() {
                onLoading(false);
                toIntent(false,"User Cancel Activity Verify FP.");
            }
        }.start();
    }

    public void onCancelVerifyID(View view){
        onLoading(true);
        long mili = 1000 * 7;
        disconnect();
        new CountDownTimer(mili,1000){
            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG, "onCancelVerifyID() - " + sec);
                if (sec == 3){
                    if (isCardDetected){
                    }
                }
            }

            @Override
            public void onFinish() {
                onLoading(false);
                toIntent(false,"User Cancel Activity Verify ID.");
            }
        }.start();
    }

    public void autoDelayThreeSec(){
        onLoading(true);
        long mili = 1000 * 3;
        new CountDownTimer(mili,1000){
            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG, "autoDelayThreeSec() - " + sec);
            }

            @Override
            public void onFinish() {
                onLoading(false);
                toIntent(false,"User Cancel ReInit Reader Activity Thumbprint.");
            }
        }.start();
    }

    public void onLoading(boolean isLoad){
        if (isLoad){
            view_loading.setVisibility(View.VISIBLE);
        } else{
            view_loading.setVisibility(View.GONE);
        }
    }

    public void autoSystemExit(){
        TextView txt_init_reader = (TextView) findViewById(R.id.txt_init_reader);

        long mili = 1000 * 5;
        new CountDownTimer(mili,1000){ // 5 sec
            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished/1000;
                Log.d(TAG, "autoSystemExit() - " + sec);
                txt_init_reader.setText("Application Disable (" + sec + ")");
            }

            @Override
            public void onFinish() {
                toIntent(false,"Application Disable!");
            }
        }.start();
    }

    public void getIntentData(){
        /*
        * Reads the caller's extras:
        * order_id, order_temp, RETURN_PACKAGE, RETURN_CALLBACK,
        * PROCESS, DATA, DISPENSE_STATUS
         */
        Intent i = getIntent();
        order_id = i.getStringExtra("order_id");
        order_temp = i.getStringExtra("order_temp");
        RETURN_PACKAGE = i.getStringExtra("RETURN_PACKAGE");
        RETURN_CALLBACK = i.getStringExtra("RETURN_CALLBACK");
        PROCESS = i.getStringExtra("PROCESS");
        DATA = i.getStringExtra("DATA");
        DISPENSE_STATUS = i.getStringExtra("DISPENSE_STATUS");

        Toast.makeText(context, "RETURN_PACKAGE - " + RETURN_PACKAGE, Toast.LENGTH_LONG).show();
        Log.d(TAG, "RETURN_PACKAGE - " + RETURN_PACKAGE);

        if (RETURN_PACKAGE == null || RETURN_PACKAGE.equals("") || RETURN_PACKAGE.equals("null")){
            TextView txt_init_reader = (TextView) findViewById(R.id.txt_init_reader);
            txt_init_reader.setText("Application Disable!");
            Log.d(TAG, "Application Disable!");
            autoSystemExit();
        } else {
            observer = new Observer();
            initTemplate();
        }
    }

    public void toIntent(boolean Value, String Message){
        /*
        * Builds the result data and returns it to the calling app.
         */

        String Data = getDataReader(Value, Message);
        Log.d(TAG, "data - " + Data);

        Log.d(TAG, "RETURN_PACKAGE - " + RETURN_PACKAGE);

        Intent intent = RETURN_PACKAGE == null ? null : getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
        if (intent != null) {
            intent.putExtra("order_id",order_id);
            intent.putExtra("order_temp",order_temp);
            intent.putExtra("RETURN_PACKAGE", RETURN_PACKAGE);
            intent.putExtra("RETURN_CALLBACK", RETURN_CALLBACK);
            intent.putExtra("PROCESS", PROCESS);
            intent.putExtra("DATA", Data);
            intent.putExtra("DISPENSE_STATUS", DISPENSE_STATUS);
            startActivity(intent);
        }
        System.exit(0);
    }

    public String getDataReader(boolean Value, String Message){
        String idverify = "0";
        if(Value){
            idverify = "1";
        }

        String resultjson = "{'order_id':'"+escapeJson(order_id)+"','mykad':'"+escapeJson(temp_IC)+"','verify_status':'"+idverify+"','reader_response':'"+escapeJson(Message)+"'," +
                "'temp_GMPCName':'"+escapeJson(temp_GMPCName)+"','temp_DOB':'"+escapeJson(temp_DOB)+"','temp_POB':'"+escapeJson(temp_POB)+"'," +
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

        return resultjson.replace("'", "\"");
    }

    // Escapes a value for a JSON string; single quotes are written as a unicode escape so the quote swap above leaves them alone
    public static String escapeJson(String value) {
        if (value == null) {
            return "null";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\u0027");
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed - Click");
    }

    private class Observer
            extends BroadcastReceiver
            implements CardCallback {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dallalix.MyKadReaderPortableV4.USB_PERMISSION".equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    ActivityCard.this.usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    ActivityCard.this.connect();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if ((ActivityCard.this.usbDevice != null) && (usbDevice != null) && (
                        ActivityCard.this.usbDevice.getDeviceId() == usbDevice
                                .getDeviceId())) {
                    ActivityCard.this.closeUsb();
                }
            }
        }

        @Override
        public void inserted() {
            ActivityCard.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!initReaderCardInserted){
                        txt_init_reader.setText("Please wait...");
                    }
                    isCardDetected = true;
                    initReaderCardInserted = true;
                    firstTimeCardInserted = true;
                    Toast.makeText(ActivityCard.this.getApplicationContext(), "MyKad inserted", Toast.LENGTH_SHORT).show();
                    ActivityCard.this.ReadMyKadInfoButton.setEnabled(true);
                }
            });
        }

        @Override
        public void removed() {
            ActivityCard.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ActivityCard.this.getApplicationContext(), "MyKad removed", Toast.LENGTH_SHORT).show();
                    if (ActivityCard.this.ReadMyKadInfoButton != null) {
                        ActivityCard.this.ReadMyKadInfoButton.setEnabled(false);
                    }
                    ActivityCard.this.clean();
                    ActivityCard.this.OpenReaderButton.setEnabled(true);
                    success_user_remove_api = true;
                }
            });
        }
    }

    private class CloseTask
            extends AsyncTask<Reader, Void, Void> {
        private CloseTask() {}

        @Override
        protected Void doInBackground(Reader... readers)
        {
            for (Reader reader : readers) {
                try
                {
                    reader.close();
                } catch (IOException ex) {
                    Log.d(Constants.getApplicationName(), "failed to close Reader", ex);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            Toast.makeText(ActivityCard.this.getApplicationContext(), "MyKadReader closed", Toast.LENGTH_SHORT)
                    .show();
            Log.d("onPostExecute","MyKadReader closed");
            if (ActivityCard.this.ReadMyKadInfoButton != null) {
            }
        }
    }

    private class OpenReaderTask
            extends AsyncTask<Void, Void, Exception> {
        private OpenReaderTask() {}

        @Override
        protected Exception doInBackground(Void... nothing)
        {
            try
            {
                if ((ActivityCard.this.reader instanceof CardReader)) {
                    ((CardReader) ActivityCard.this.reader).setCallback(ActivityCard.this.observer);
                }
                ActivityCard.this.reader.open();
                return null;
            } catch (Exception ex) {
                Log.e(Constants.getApplicationName(), "Failed to open the reader", ex);
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Exception result)
        {
            if (result != null) {
                ActivityCard.this.disconnect();
            } else if (ActivityCard.this.ReadMyKadInfoButton != null) {
                ActivityCard.this.ReadMyKadInfoButton.setEnabled(ActivityCard.this.reader.isCardPresent());
            }
        }
    }

    private class ReadTask
            extends AsyncTask<Reader, Object, Exception> {
        private String EBAStatus = "false";

        private int certCount;

        private ReadTask() {}

        @Override
        protected void onPreExecute()
        {
            this.certCount = 0;

            ActivityCard.this.setProgressBarIndeterminateVisibility(true);
            ActivityCard.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, 0);
        }

        @Override
        protected Exception doInBackground(Reader... readers)
        {
            try
            {
                if (!readers[0].isOpen()) {
                    readers[0].open();
                }
                this.EBAStatus = readers[0].readIdentity("CheckEBAStatus");
// Mykad Information
                ActivityCard.this.temp_GMPCName = readers[0].readIdentity("GMPCName");
                ActivityCard.this.temp_IC = readers[0].readIdentity("IC");
                ActivityCard.this.temp_OldIC = readers[0].readIdentity("OldIC");
                ActivityCard.this.temp_DOB = readers[0].readIdentity("DOB");
                ActivityCard.this.temp_POB = readers[0].readIdentity("POB");
                ActivityCard.this.temp_Gender = readers[0].readIdentity("Gender");
                ActivityCard.this.temp_Citizen = readers[0].readIdentity("Citizen");
                ActivityCard.this.temp_Race = readers[0].readIdentity("Race");
                ActivityCard.this.temp_Religion = readers[0].readIdentity("Religion");
                ActivityCard.this.temp_Address1 = readers[0].readIdentity("Address1");
                ActivityCard.this.temp_Address2 = readers[0].readIdentity("Address2");
                ActivityCard.this.temp_Address3 = readers[0].readIdentity("Address3");
                ActivityCard.this.temp_PostCode = readers[0].readIdentity("PostCode");
                ActivityCard.this.temp_City = readers[0].readIdentity("City");
                ActivityCard.this.temp_State = readers[0].readIdentity("State");
                ActivityCard.this.temp_CardVersion = readers[0].readIdentity("CardVersion");
                ActivityCard.this.temp_IssueDate = readers[0].readIdentity("IssueDate");
                if (this.EBAStatus.equals("true")) {
                    ActivityCard.this.temp_ICPhotoPath = readers[0].readIdentity("ICPhotoWithEBA");
                } else {
                    ActivityCard.this.temp_ICPhotoPath = readers[0].readIdentity("ICPhoto");
                }
                // The photo result is "<path>;<EBA status>"
                this.EBAStatus = ActivityCard.this.temp_ICPhotoPath.substring(ActivityCard.this.temp_ICPhotoPath.lastIndexOf(";") + 1);
                ActivityCard.this.temp_ICPhotoPath = ActivityCard.this.temp_ICPhotoPath.substring(0, ActivityCard.this.temp_ICPhotoPath.indexOf(";"));

                if (this.EBAStatus.equals("true")) {
                    readers[0].readIdentity("ThumbPrintWithEBA");
                } else {
                    readers[0].readIdentity("ThumbPrint");
                }
                publishProgress("identity");

                return null;
            } catch (IOException ex) {
                Log.d("ReadTask", "Reading MyKad failed");
                toIntent(false,"Reading MyKad failed" + ex.getMessage());
                Log.e(Constants.getApplicationName(), "Reading MyKad failed", ex);
                return ex;
            }
        }

        @Override
        protected void onProgressUpdate(Object... progress)
        {
            if ("identity".equals(progress[0])) {
                ActivityCard.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, 1000);
            }
        }

        @Override
        protected void onPostExecute(Exception result)
        {
            ActivityCard.this.setProgressBarIndeterminateVisibility(false);
            ActivityCard.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, 10000);
            if(result != null){
                Log.d(TAG, "Exception e - " + result.getMessage());
            } else{
                ActivityCard.this.GMPCName.setText(ActivityCard.this.temp_GMPCName);
            }

            if (ActivityCard.this.ReadMyKadInfoButton != null) {
                ActivityCard.this.ReadMyKadInfoButton.setEnabled((ActivityCard.this.reader != null) && (ActivityCard.this.reader.isCardPresent()));
            }
            ActivityCard.this.GMPCName.setText(ActivityCard.this.temp_GMPCName);
            ActivityCard.this.IC.setText(ActivityCard.this.temp_IC);
            ActivityCard.this.OldIC.setText(!"".equals(ActivityCard.this.temp_OldIC) ? ActivityCard.this.temp_OldIC : ActivityCard.this.getResources().getString(R.string.empty));
            ActivityCard.this.DOB.setText(ActivityCard.this.temp_DOB);
            ActivityCard.this.POB.setText(ActivityCard.this.temp_POB);
            ActivityCard.this.Gender.setText(ActivityCard.this.temp_Gender);
            ActivityCard.this.Citizen.setText(ActivityCard.this.temp_Citizen);
            ActivityCard.this.Race.setText(ActivityCard.this.temp_Race);
            ActivityCard.this.Religion.setText(ActivityCard.this.temp_Religion);
            ActivityCard.this.Address1.setText(ActivityCard.this.temp_Address1);
            ActivityCard.this.Address2.setText(!"".equals(ActivityCard.this.temp_Address2) ? ActivityCard.this.temp_Address2 : ActivityCard.this.getResources().getString(R.string.empty));
            ActivityCard.this.Address3.setText(!"".equals(ActivityCard.this.temp_Address3) ? ActivityCard.this.temp_Address3 : ActivityCard.this.getResources().getString(R.string.empty));
            ActivityCard.this.PostCode.setText(ActivityCard.this.temp_PostCode);
            ActivityCard.this.City.setText(ActivityCard.this.temp_City);
            ActivityCard.this.State.setText(ActivityCard.this.temp_State);
            ActivityCard.this.CardVersion.setText(ActivityCard.this.temp_CardVersion);
            ActivityCard.this.IssueDate.setText(ActivityCard.this.temp_IssueDate);
            ActivityCard.this.ImgViewPhoto.setImageURI(Uri.parse(ActivityCard.this.temp_ICPhotoPath));

            isHideProgressBar(true);

            if (result==null){
                ActivityCard.this.OpenReaderButton.setEnabled(true);

                long mili = 1000 * 8;
                new CountDownTimer(mili,1000){ // 8 sec
                    @Override
                    public void onTick(long millisUntilFinished) { }

                    @Override
                    public void onFinish() {
                        initFingerPrint();
                    }
                }.start();
            }
        }
    }
}
