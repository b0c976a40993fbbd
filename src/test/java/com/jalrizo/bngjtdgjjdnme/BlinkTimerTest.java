/*
 * Checks that BlinkTimer runs its callback once per INTERVAL on the main looper, and that calling
 * start() twice still yields one tick per interval. It also checks that stop() halts the ticks.
 * Each check advances the fake clock by three intervals.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
    private int ticks;

    @Test
    public void ticksEveryIntervalUntilStopped() {
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL));
        assertEquals(3, ticks);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL));
        assertEquals(3, ticks);
    }
}
