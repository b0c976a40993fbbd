/*
 * Pins TimeFormatter.format's millisecond-to-clock text: M:SS below an hour, H:MM:SS from an hour,
 * and 0:00 for negative input.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void underAnHourShowsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
    }

    @Test
    public void fromAnHourShowsHoursMinutesAndSeconds() {
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 36123000 ms = 10 h + 2 min + 3 s; minutes and seconds are zero-padded, hours are not.
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }

    @Test
    public void negativeTimeShowsZero() {
        assertEquals("0:00", TimeFormatter.format(-1));
    }
}
