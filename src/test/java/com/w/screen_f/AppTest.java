/*
 * Robolectric tests of application start-up and of SettingsStore: App.getInstance and the crash
 * reporter it installs, the stored report of a crash's whole cause chain, the low-memory hook, and
 * how settings default when nothing is stored and stay buffered until save writes them.
 */
package com.w.screen_f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.CrashReporter;
import app.settings.SettingsStore;
import app.util.AppPreferences;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppTest extends AppTestBase {

    @Test
    public void startInstallsCrashReporterThatStoresWholeCauseChainThenHandsOn() {
        assertSame(app(), App.getInstance());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);

        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        // install runs after the recording handler is in place, so the reporter it sets passes the
        // crash on to that recorder, which the first assertion below checks.
        CrashReporter.install(app());
        Throwable crash = new IllegalStateException("outer", new IOException("inner cause"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn.get(0));
        // The report lives under key handleException: the outer exception's trace first, the
        // cause's trace on a later line, and a closing "-" line.
        String report = AppPreferences.getInstance().getString("handleException", "");
        assertTrue(report.startsWith("java.lang.IllegalStateException: outer"));
        assertTrue(report.contains("\njava.io.IOException: inner cause"));
        assertTrue(report.endsWith("-\n"));
    }

    @Test
    public void lowMemoryStoresItsTime() {
        long before = System.currentTimeMillis();
        app().onLowMemory();
        // The stored value is a millisecond time as a decimal string, no earlier than the time
        // read before the call.
        assertTrue(Long.parseLong(AppPreferences.getInstance().getString("onLowMemory", "")) >= before);
    }

    @Test
    public void settingsDefaultWhenNothingStoredAndBufferedValuesLandTogetherOnSave() {
        SettingsStore settings = SettingsStore.getInstance();
        assertEquals(100, settings.getColorBarPosition(), 0);
        assertEquals(127, settings.getAlphaBarPosition(), 0);
        assertTrue(settings.isOpenNotification());
        assertTrue(settings.isStartBoot());
        assertTrue(settings.isLightSensor());
        assertFalse(settings.isHealthEye());
        assertEquals(20, settings.getHealthEyeMin());

        settings.setColorBarPosition(25);
        settings.setAlphaBarPosition(217);
        settings.setColorValue(0x11223344);
        settings.setOpenNotification(false);
        // A fresh getInstance still reads the default 100, so the setters only buffer in that one
        // instance; after save a new instance sees all four values together.
        assertEquals(100, SettingsStore.getInstance().getColorBarPosition(), 0);
        settings.save();
        SettingsStore saved = SettingsStore.getInstance();
        assertEquals(25, saved.getColorBarPosition(), 0);
        assertEquals(217, saved.getAlphaBarPosition(), 0);
        assertEquals(0x11223344, saved.getColorValue());
        assertFalse(saved.isOpenNotification());
    }
}
