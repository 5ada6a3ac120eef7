/*
 * Checks that the license is refused both with no key and after a key is put in the app's
 * meta-data. Each refusal is expected to show one toast and log one error naming the app's
 * package.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.config.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    /**
     * Counts only error-level log lines containing the package name, which is how a refusal report
     * is recognized here.
     */
    private static long reportsLogged() {
        return ShadowLog.getLogs().stream()
                .filter(log -> log.type == Log.ERROR && log.msg.contains("com.calmefen.delivery")).count();
    }

    @Test
    public void licenceIsRefusedReportedAndShownWithOrWithoutAKey() {
        Application context = RuntimeEnvironment.getApplication();
        assertFalse(LicenseChecker.isLicensed(context));
        // The toast is posted to the main looper, so the looper is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, reportsLogged());

        Bundle metaData = new Bundle();
        metaData.putString("", "0123456789abcdef");
        // Replaces the installed app's meta-data in Robolectric's package manager so checkLicense
        // reads this key. The license is still expected to be refused.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        LicenseChecker.checkLicense(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(2, reportsLogged());
        assertNotNull(ShadowToast.getLatestToast());

        assertFalse(SettingsStore.isLocationAvailable(context));
        SettingsStore.refreshState(context);
        assertFalse(SettingsStore.isLoaded());
        assertNotNull(LicenseChecker.getVerificationKey());
    }
}
