/*
 * Hosts the screen filter overlay inside an accessibility service that ignores its events. It
 * shares static state with the rest of the app: the active flag, set on connect and cleared on
 * interrupt or unbind, and the settings object. Static helpers hide, show and recolour the single
 * overlay from outside the service.
 */
package com.w.screen_f.service;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import app.settings.SettingsStore;

import app.core.ScreenFilterOverlay;

import app.util.DebugLog;

public class ScreenFilterService extends AccessibilityService {
    /**
     * Static so the helpers can reach the overlay the service created.
     */
    private static ScreenFilterOverlay overlay;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }


    @Override
    public void onInterrupt() {
        DebugLog.log("ScreenFilterService onInterrupt");

        active = false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("ScreenFilterService onDestroy");
    }

    public static boolean active = false;
    public static SettingsStore settings = new SettingsStore();

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        DebugLog.log("ScreenFilterService onServiceConnected");

        // Any previous overlay is removed before a new one starts, so a reconnect does not leave
        // two stacked.
        if (overlay != null) {
            overlay.removeOverlay();

        }


        overlay = ScreenFilterOverlay.start(this);
        overlay.show();
        active = true;

        if(settings!=null) {
            overlay.setColor(settings.getColorValue());
        }

    }

    public static void hideOverlay() {
        if (overlay != null) {
            overlay.hide();
        }
    }

    public static void showOverlay(Application app) {
        if (overlay != null) {
            if (!overlay.isShown()) {
                overlay.show();
            }
        } else {
            // With no overlay yet, one is obtained from the application instead, then shown and
            // recoloured below.
            overlay = ScreenFilterOverlay.getInstance(app);
            overlay.show();
        }
        overlay.setColor(settings.getColorValue());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.log("ScreenFilterService onUnbind");

        active = false;
        return super.onUnbind(intent);


    }
}
