package com.dallalix.model;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Expiry check: the app runs for a number of days from a start instant.
 */
public class TimeBomb {
    private static boolean logging = false;

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    // Milliseconds left until startMillis (epoch milliseconds, as text) plus days; zero or less once expired
    public static long bombAfterDays(Context context, String startMillis, int days) {
        long remaining = Long.parseLong(startMillis) + TimeUnit.DAYS.toMillis(days) - System.currentTimeMillis();
        if (logging) {
            Log.d("TimeBomb", context.getPackageName() + " expires in " + remaining + " ms");
        }
        return remaining;
    }
}
