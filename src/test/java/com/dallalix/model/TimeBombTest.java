/*
 * Tests the expiry arithmetic against the real clock, and that once expired both entry screens
 * exit at launch without answering the caller.
 */
package com.dallalix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallalix.AppTest;
import com.dallalix.activity.ActivityCard;
import com.dallalix.mykadreaderportablev4.MainActivity;

import org.junit.Test;

/**
 * Runs on the real clock, past the app's expiry date (README), unlike the other tests.
 */
public class TimeBombTest extends AppTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void timeLeftIsTheStartPlusTheDaysLessNow() {
        long start = System.currentTimeMillis();
        // The 5000 ms tolerance covers time passing between now and the call. A start four days
        // back with three days allowed leaves minus one day.
        assertEquals(3 * DAY, TimeBomb.bombAfterDays(host.application, Long.toString(start), 3), 5000);
        assertEquals(-DAY, TimeBomb.bombAfterDays(host.application, Long.toString(start - 4 * DAY), 3), 5000);
    }

    @Test
    public void expiredAppClosesAtStart() {
        // Confirms this start instant has already expired, so the launch checks below test the
        // expired path.
        assertTrue(TimeBomb.bombAfterDays(host.application, "1607917075184", 1925) <= 0);
        launch(MainActivity.class, true);
        assertTrue(host.exited());
        assertNull(host.sentToCaller);
        launch(ActivityCard.class, true);
        assertTrue(host.exited());
    }
}
