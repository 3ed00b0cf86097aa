/*
 * Tests the licence check in an app that has no key, the settings state before any are applied,
 * and TSLog's stored records. A refused licence writes an error to the Android log and shows
 * Toasts. The log test checks level filtering, the order of uploaded records, a failure answer on
 * an error status, and that destroyLog empties what upload sends.
 */
package com.dorbefen.locationmanager;

import static com.dorbefen.locationmanager.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.guard.ServiceGuard;
import com.dorbefen.locationmanager.licensing.LicenseVerifier;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.SettingsManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndLogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.Answers answers = new TestSupport.Answers();

    @Test
    public void licenceWithoutAKeyIsRefusedLoggedAndShownToTheUser() {
        // The licence check runs against this package name.
        assertEquals("com.dorbefen.tslocationmanager", app.getPackageName());
        assertFalse(LicenseVerifier.isLicensed(app));
        // The refusal's Toast is posted to the main thread, so the looper must run before it is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        // Looks for an error-level Android log line containing the box-drawing character.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("╔")));

        assertFalse(SettingsManager.isServiceAvailable(app));
        assertFalse(ServiceGuard.getInstance().isAllowed(app));
        SettingsManager.resetState(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The count covers every Toast shown since the test began, including the first one.
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    public void settingsAreNotConfiguredBeforeTheyAreApplied() {
        assertFalse(SettingsManager.isConfigured());
    }

    @Test
    public void uploadLogSendsTheKeptRecordsAndDestroyLogEmptiesThem() throws Exception {
        DatabaseHelper.getInstance(app);
        TSLog.logger.info("first record");
        // At level 1 the info record is dropped and the error record is kept.
        TSLog.setLogLevel(1);
        try {
            TSLog.logger.info("dropped record");
            TSLog.logger.error("second record");
        } finally {
            // Restored in finally so a failing step does not leave filtering on for later code.
            TSLog.setLogLevel(5);
        }
        try (TestSupport.Server server = new TestSupport.Server()) {
            // SQLQuery.create() with nothing set selects all kept records.
            TSLog.uploadLog(app, server.url(), SQLQuery.create(), answers);
            await(() -> answers.list.size() == 1);
            String body = server.bodies.get(0);
            assertTrue(body.indexOf("first record") < body.indexOf("second record"));
            assertTrue(body.indexOf("first record") >= 0);
            assertFalse(body.contains("dropped record"));

            // An error status makes the upload answer failure.
            server.status = 500;
            TSLog.uploadLog(app, server.url(), SQLQuery.create(), answers);
            await(() -> answers.list.size() == 2);

            server.status = 200;
            BackgroundGeolocation.getInstance(app).destroyLog(answers);
            TSLog.uploadLog(app, server.url(), SQLQuery.create(), answers);
            await(() -> answers.list.size() == 4);
            // After destroyLog the upload still succeeds and sends an empty JSON array.
            assertEquals("[]", server.bodies.get(2));
            assertEquals(List.of("success", "failure", "success", "success"), answers.list);
        }
    }
}
