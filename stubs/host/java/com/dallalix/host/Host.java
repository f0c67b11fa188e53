package com.dallalix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * HOST GLUE, not a test: plays, under Robolectric, what surrounds the app on a tablet. It installs
 * the caller app, plugs in the stand-in card reader, starts a screen with the caller's extras,
 * runs app time, presses what the user presses, answers the file picker, follows the app to its
 * next screen and sees the app's System.exit and what it sent to the caller.
 */
public class Host {
    public static final String CALLER = "com.example.caller";
    public static final String APP = "com.dallalix.mykadreaderportablev4";
    private static final long STEP = 100;

    public final Application application = RuntimeEnvironment.getApplication();
    public final PausedExecutorService background = new PausedExecutorService();
    public Activity screen;
    public Intent sentToCaller; // the launch intent the app answers with
    public File pickedFile;
    public long time = 0;
    private boolean exited = false;

    public Host() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The reader is added with permission already granted (true), so the app never sees the
        // USB permission request that a device would show.
        shadowOf((UsbManager) application.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(ShadowSmartCardReader.device(), true);
        ComponentName caller = new ComponentName(CALLER, CALLER + ".MainActivity");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(caller);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(application.getPackageManager()).addIntentFilterForActivity(caller, launcher);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!(System.getSecurityManager() instanceof ExitTrap)) {
            System.setSecurityManager(new ExitTrap());
        }
        ExitTrap.exits = 0;
    }

    // The caller's start: its seven extras, or none of them
    public static Intent callerIntent(Class<? extends Activity> screen, boolean withCaller) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (withCaller) {
            intent.putExtra("order_id", "ORD-1001").putExtra("order_temp", "T1").putExtra("RETURN_PACKAGE", CALLER)
                    .putExtra("RETURN_CALLBACK", CALLER + ".RESULT").putExtra("PROCESS", "VERIFY")
                    .putExtra("DATA", "").putExtra("DISPENSE_STATUS", "0");
        }
        return intent;
    }

    public Host launch(Intent intent) {
        exited = false;
        ExitTrap.exits = 0;
        try {
            screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        } catch (AppExit exit) {
            exited = true;
        }
        settle();
        return this;
    }

    public void insert(File cardImage) throws IOException {
        ShadowSmartCardReader.insert(new MyKadCard(cardImage));
    }

    // The reader stops answering at once; the system tells the app a little later
    public void unplug() {
        ShadowSmartCardReader.unplug();
        run(1000);
        UsbManager usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Only the detach broadcast is sent, one second of app time after the reader stops
        // answering; the device stays in UsbManager's device list, while on a device it leaves
        // that list.
        detached.putExtra(UsbManager.EXTRA_DEVICE, usbManager.getDeviceList().values().iterator().next());
        application.sendBroadcast(detached);
        settle();
    }

    public boolean exited() {
        return exited;
    }

    // Runs app time in steps; false once the app has exited
    public boolean run(long millis) {
        for (long end = time + millis; time < end && !exited; time += STEP) {
            guard(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP)));
            settle();
        }
        return !exited;
    }

    public boolean runUntil(long millis, BooleanSupplier condition) {
        for (long end = time + millis; time < end && !exited && !condition.getAsBoolean(); ) {
            run(STEP);
        }
        return condition.getAsBoolean();
    }

    // Background work, then the main thread, until both are idle; follows the app to a new screen
    public void settle() {
        for (int i = 0; i < 50 && !exited; i++) {
            guard(background::runAll);
            guard(() -> shadowOf(Looper.getMainLooper()).idle());
            exited |= ExitTrap.exits > 0;
            try {
                Thread.sleep(1); // the sensor's capture thread runs on its own
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!background.hasQueuedTasks() && shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
        }
        Intent started;
        while ((started = shadowOf(application).getNextStartedActivity()) != null) {
            // The launch intent for the caller is only kept in sentToCaller; on a device it would
            // start the caller app.
            if (Intent.ACTION_MAIN.equals(started.getAction())) { // a launch intent: the app's answer
                sentToCaller = started;
            } else if (Intent.ACTION_GET_CONTENT.equals(started.getAction()) && pickedFile != null) {
                shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pickedFile)));
                settle();
                return;
            } else if (started.getComponent() != null && APP.equals(started.getComponent().getPackageName())) {
                // The app's next screen; after System.exit the system restarts the app with it
                launch(started);
                return;
            }
        }
    }

    private void guard(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            if (ExitTrap.exits == 0) {
                throw e;
            }
            exited = true;
        }
    }

    // Presses a shown, enabled view by its id or its android:onClick handler, or an options menu item
    public boolean press(String name) {
        int id = application.getResources().getIdentifier(name, "id", APP);
        View view = find(screen.getWindow().getDecorView(), name, id);
        if (view != null) {
            guard(view::performClick);
        } else if (id != 0 && screen.getWindow().getDecorView().findViewById(id) == null) {
            guard(() -> shadowOf(screen).clickMenuItem(id));
        } else {
            return false;
        }
        settle();
        return true;
    }

    private static View find(View view, String name, int id) {
        if (view.isShown() && view.isEnabled() && view.hasOnClickListeners() && (view.getId() == id && id != 0
                || name.equals(handler(view)))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String handler(View view) {
        Object listener = shadowOf(view).getOnClickListener();
        return listener != null && listener.getClass().getName().endsWith("DeclaredOnClickListener")
                ? ReflectionHelpers.getField(listener, "mMethodName") : null;
    }

    public View view(String name) {
        return screen.findViewById(application.getResources().getIdentifier(name, "id", APP));
    }

    public String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    public boolean shown(String name) {
        View view = view(name);
        return view != null && view.isShown();
    }

    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(application).getShownToasts()) {
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return texts;
    }

    // What a user sees: the shown panels, the status line and the identity fields
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        describe(screen.getWindow().getDecorView(), lines);
        return lines;
    }

    private void describe(View view, List<String> lines) {
        if (!view.isShown()) {
            return;
        }
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? application.getResources().getResourceEntryName(view.getId()) : "";
        if (name.startsWith("view_")) {
            lines.add("panel " + name);
        } else if (!name.isEmpty() && view instanceof TextView && !(view instanceof android.widget.Button)
                && ((TextView) view).getText().length() > 0) {
            lines.add(name + ": " + ((TextView) view).getText());
        } else if (!name.isEmpty() && view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            lines.add(name + ": (image)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Thrown in place of the app's System.exit
    public static class AppExit extends SecurityException {
        AppExit(int status) {
            super("System.exit(" + status + ")");
        }
    }

    /**
     * An app System.exit throws AppExit here and is only counted, so the test JVM and the activity
     * objects stay alive, while on a device System.exit ends the process.
     */
    static class ExitTrap extends SecurityManager {
        static volatile int exits = 0;

        // Only the app's own exits: the test JVM itself ends as usual
        @Override
        public void checkExit(int status) {
            for (StackTraceElement caller : new Throwable().getStackTrace()) {
                if (caller.getClassName().startsWith("com.dallalix.") && !caller.getClassName().startsWith("com.dallalix.host.")) {
                    exits++;
                    throw new AppExit(status);
                }
            }
        }

        @Override
        public void checkPermission(Permission permission) {
        }
    }
}
