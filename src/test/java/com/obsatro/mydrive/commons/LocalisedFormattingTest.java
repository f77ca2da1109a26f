/*
 * Checks the formatting helpers under English-US and Dutch-NL resource qualifiers, and checks that
 * logging settings read from SharedPreferences switch on hex data dumps. The expected strings show
 * unit choice, rounding, decimal separator and date order for each locale. Logger.logLevel and
 * DataDumper.ENABLED are static, so resetLogging puts them back after every test.
 */
package com.obsatro.mydrive.commons;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsatro.mydrive.commons.format.FileSizeFormatter;
import com.obsatro.mydrive.commons.format.TimeOffsetFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import nl.sylevia.commons.localisation.DateLocalizer;
import nl.sylevia.commons.localisation.DistanceLocalizer;
import nl.sylevia.commons.logging.DataDumper;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.logging.LoggingSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Distances, dates, file sizes and time offsets for two locales; logging settings with data dumps. */
@RunWith(RobolectricTestRunner.class)
public class LocalisedFormattingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetLogging() {
        // Static settings outlive the test, so they are reset to info level with dumps off for the
        // next test.
        Logger.logLevel = Logger.LogLevel.i;
        DataDumper.ENABLED = false;
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void unitedStates() {
        // 1609 metres gives "1 mi" and 100 metres gives "330 ft", so short US distances are shown
        // in feet.
        assertEquals("1 mi", UnitFormatHelper.getDistanceForLocale(context.getResources(), 1609, "USA"));
        assertEquals("330 ft", UnitFormatHelper.getDistanceForLocale(context.getResources(), 100, "USA"));
        assertEquals("¼ mi", DistanceLocalizer.localize(context, Locale.US, 400).toString());
        // Both 400 and 170 metres are expected as "¼ mi", so 170 m (about 0.11 mi) still shows as
        // a quarter mile.
        assertEquals("¼ mi", DistanceLocalizer.localize(context, Locale.US, 170).toString());
        // No locale is passed here, so the configured one applies: 2400 m, about 1.49 mi, shows as
        // "1½ mi".
        assertEquals("1½ mi", DistanceLocalizer.localize(context, 2400).toString());
        assertEquals("01-22-2015", DateLocalizer.localize(context, date()));
        // 1572864 bytes is 1.5 × 1048576, shown as "1.50 MB" with two decimals.
        assertEquals("1.50 MB", FileSizeFormatter.formatFileSize(context, 1572864L).toString());
        // 12000 seconds is 3 hours and 20 minutes; 216000 seconds below is 60 hours, or 2½ days.
        assertEquals("3:20 hr", TimeOffsetFormatter.formatTimeOffset(context, 3 * 3600 + 20 * 60).toString());
        assertEquals("2½ days", TimeOffsetFormatter.formatTimeOffset(context, 60 * 3600).toString());
    }

    @Test
    @Config(qualifiers = "en")
    public void languageWithoutACountryFormatsDatesAsInTheUnitedStates() {
        // With no country in the qualifier, dates are still expected as month-day-year.
        assertEquals("01-22-2015", DateLocalizer.localize(context, date()));
    }

    @Test
    @Config(qualifiers = "nl-rNL")
    public void netherlands() {
        // The Dutch locale uses kilometres with a comma: 1609 m shows as "1,6 km", while 100 m
        // stays in metres.
        assertEquals("1,6 km", UnitFormatHelper.getDistanceForLocale(context.getResources(), 1609, "NLD"));
        assertEquals("100 m", UnitFormatHelper.getDistanceForLocale(context.getResources(), 100, "NLD"));
        assertEquals("400 m", DistanceLocalizer.localize(context, 400).toString());
        assertEquals("2,4 km", DistanceLocalizer.localize(context, 2400).toString());
        // Day-month-year order, unlike the US form of the same date.
        assertEquals("22-01-2015", DateLocalizer.localize(context, date()));
        assertEquals("1,50 MB", FileSizeFormatter.formatFileSize(context, 1572864L).toString());
        assertEquals("3:20 uur", TimeOffsetFormatter.formatTimeOffset(context, 3 * 3600 + 20 * 60).toString());
        assertEquals("2½ dagen", TimeOffsetFormatter.formatTimeOffset(context, 60 * 3600).toString());
    }

    @Test
    public void loggingSettingsSwitchOnDataDumps() {
        final byte[] data = {'A', 'B', 1};
        DataDumper.log(Logger.LogLevel.i, "before", data);
        // Dumps are off by default, because resetLogging leaves ENABLED false, so nothing is
        // logged under the DataDumper tag.
        assertTrue(ShadowLog.getLogsForTag("DataDumper").isEmpty());

        final SharedPreferences prefs = context.getSharedPreferences("Logging", Context.MODE_PRIVATE);
        // commit() writes the values at once, before readAndApplySettings reads them.
        prefs.edit().putString("loglevel", "debug").putBoolean("datadumper_enabled", true).commit();
        LoggingSettings.readAndApplySettings(context);
        assertEquals(Logger.LogLevel.d, Logger.logLevel);

        DataDumper.log(Logger.LogLevel.d, "received:", data);
        final List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("DataDumper");
        // One dump gives a header line with the byte count and one hex line per row of bytes;
        // three bytes fit in one row.
        assertEquals(2, lines.size());
        assertEquals("received: 3 bytes", lines.get(0).msg);
        // Offset 00000000, then hex 41 42 01 for 'A', 'B' and byte 1; the text column shows the
        // byte 1 as '.'.
        assertTrue(lines.get(1).msg, lines.get(1).msg.startsWith("00000000  41 42 01 "));
        assertTrue(lines.get(1).msg.endsWith(" AB."));
    }

    private static java.util.Date date() {
        // 22 January 2015 at local midnight; month and day differ, so day-month order can be told
        // apart from month-day order.
        return new GregorianCalendar(2015, Calendar.JANUARY, 22).getTime();
    }
}
