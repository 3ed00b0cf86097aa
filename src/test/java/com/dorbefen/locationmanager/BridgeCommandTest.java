/*
 * Checks that commands queued through BridgeCommand.enqueue are run. An empty action name disables
 * tracking and stops TrackingService. An unknown action is refused and logged, and the next
 * command still runs. Each test waits for the stop through TestSupport.awaitStoppedService,
 * because the commands finish after enqueue returns.
 */
package com.dorbefen.locationmanager;

import static com.dorbefen.locationmanager.TestSupport.awaitStoppedService;
import static com.dorbefen.locationmanager.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.bridge.BridgeCommand;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeCommandTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void stopDisablesTrackingAndStopsTheService() throws Exception {
        TSConfig config = TSConfig.getInstance(app);
        config.setEnabled(true);

        BridgeCommand.enqueue(app, new JSONArray().put(""));

        assertEquals(TrackingService.class.getName(), awaitStoppedService(app).getComponent().getClassName());
        assertFalse(config.getEnabled());
    }

    @Test
    public void unknownActionIsRefusedAndLoggedAndTheNextOneRuns() throws Exception {
        // The database exists before the commands run, so the refusal can be written to the log
        // table that logged reads.
        DatabaseHelper.getInstance(app);
        TSConfig.getInstance(app).setEnabled(true);

        // Two commands run in order: "unknown" first, then "". Stopping the service proves the
        // second ran after the first was refused.
        BridgeCommand.enqueue(app, new JSONArray().put(new JSONArray().put("unknown")).put(new JSONArray().put("")));

        assertEquals(TrackingService.class.getName(), awaitStoppedService(app).getComponent().getClassName());
        assertFalse(TSConfig.getInstance(app).getEnabled());
        // Looks for a level-1 record whose message names the refused action.
        assertTrue(logged(app, 1, "unknown"));
    }
}
