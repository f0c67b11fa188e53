package com.dallalix.host;

import com.dallalix.activity.ActivityCard;
import com.dallalix.mykadreaderportablev4.Main2Activity;
import com.dallalix.mykadreaderportablev4.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * HOST GLUE, not a test: the README's start. Starts one screen of the app in Robolectric as a
 * caller app does, runs app time and prints what the screen shows at each change, until the app
 * exits. Options, as system properties:
 * screen=main|card|main2, caller=none (start without RETURN_PACKAGE), card=card image (inserted
 * once the app asks for it, or at once without a caller; taken out once the app says it is done),
 * morpho.finger=template file (the finger on the sensor), file=identity file (the file picker's
 * answer), press=name[@second],... (view ids, android:onClick handlers, menu items, card-out,
 * unplug; each pressed once it is shown, not before that second), seconds=app time (180).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Host host;
    private Object screen;
    private List<String> shown = new ArrayList<>();
    private int toasts = 0;

    @Test
    public void start() throws Exception {
        host = new Host();
        String screen = System.getProperty("screen", "main");
        boolean withCaller = !"none".equals(System.getProperty("caller"));
        String card = System.getProperty("card", "");
        host.pickedFile = System.getProperty("file", "").isEmpty() ? null : new File(System.getProperty("file"));
        Deque<String> presses = new ArrayDeque<>(Arrays.asList(System.getProperty("press", "").split(",")));
        presses.remove("");
        long end = Long.parseLong(System.getProperty("seconds", "180")) * 1000;
        boolean inserted = false;

        say("start " + screen + (withCaller ? " from caller " + Host.CALLER : " without a caller"));
        host.launch(Host.callerIntent(screen.equals("card") ? ActivityCard.class
                : screen.equals("main2") ? Main2Activity.class : MainActivity.class, withCaller));
        if (host.screen == null) {
            say("System.exit while starting: the app closed at its expiry check");
            return;
        }

        do {
            report();
            if (!card.isEmpty() && !inserted && (!withCaller || "Please insert Identification Card.".equals(
                    host.text("txt_init_reader")) || host.shown("view_card_insert"))) {
                host.insert(new File(card));
                inserted = true;
                say("card inserted: " + card);
            }
            if (ShadowSmartCardReader.hasCard() && (host.shown("view_activity_complete") || host.shown("view_mycard_success"))) {
                ShadowSmartCardReader.remove();
                say("card taken out");
            }
            if (!presses.isEmpty()) {
                String[] press = presses.peek().split("@");
                if (press.length == 1 || host.time >= Long.parseLong(press[1]) * 1000) {
                    report();
                    if (press[0].equals("card-out") && ShadowSmartCardReader.hasCard()) {
                        ShadowSmartCardReader.remove();
                    } else if (press[0].equals("unplug")) {
                        host.unplug();
                    } else if (!host.press(press[0])) {
                        continue;
                    }
                    say("pressed " + presses.pop());
                }
            }
        } while (host.run(100) && host.time < end);

        report();
        say(host.exited() ? "the app called System.exit" : "stopped after " + end / 1000 + " s of app time");
        if (host.sentToCaller != null) {
            say("sent to " + host.sentToCaller.getComponent().getPackageName() + ": DATA="
                    + host.sentToCaller.getStringExtra("DATA"));
        }
    }

    private void report() {
        List<String> now = host.describe();
        if (host.screen != screen) {
            say("new screen: " + host.screen.getClass().getSimpleName());
            screen = host.screen;
            shown = new ArrayList<>();
        }
        if (!now.equals(shown)) {
            say("screen " + host.screen.getClass().getSimpleName() + ":");
            for (String line : now) {
                System.out.println("            " + line);
            }
            shown = now;
        }
        List<String> all = host.toasts();
        for (; toasts < all.size(); toasts++) {
            say("toast: " + all.get(toasts));
        }
    }

    private void say(String line) {
        System.out.printf("[%6.1f s] %s%n", host.time / 1000.0, line);
    }
}
