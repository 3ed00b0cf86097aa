/*
 * Turns JSON commands from a bridge into calls on the geolocation adapter, one command at a time.
 * enqueue parses one command or a batch of commands into BridgeCommand objects in a shared static
 * FIFO list, and starts draining it unless a drain is already running. processNext pops the head
 * and submits it to the adapter's thread pool, where run picks a handler by action name. Each
 * handler reports through a ResultCallback whose two methods both call resumeQueue, so the next
 * command starts only after the current one reports. When the list is found empty, the processing
 * flag is cleared so a later enqueue starts a new drain.
 */
package com.dorbefen.locationmanager.bridge;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues commands given as JSON arrays of the form {@code [action, argument]} and
 * runs them one at a time on the background thread pool.
 */
public class BridgeCommand implements Runnable {
    public static final String TAG = Application.B("");
    private static final String PREFIX = Application.B("");
    /**
     * Command handlers report the outcome through this. The queue's own implementation logs
     * failures, and either outcome moves on to the next command.
     */
    interface ResultCallback {
        void onFailure(CommandException e);
        void onSuccess();
    }
    /**
     * FIFO list of parsed commands waiting to run. It doubles as the lock that guards both the
     * list and the clearing of the processing flag.
     */
    private static final List<BridgeCommand> pendingCommands = new ArrayList<>();
    /**
     * True while a drain is in progress. It keeps a second enqueue from starting a parallel chain
     * of commands.
     */
    private static final AtomicBoolean processing = new AtomicBoolean(false);

    /**
     * Weak, so a queued or running command does not keep the context alive. getContext fails the
     * command once it has been cleared.
     */
    private WeakReference<Context> contextRef;
    private ResultCallback callback;
    private final String action;
    /**
     * Stays null when the array has only the action element.
     */
    private Object argument = null;

    /**
     * Keeps its text in its own field rather than passing it to Exception, so the text appears
     * only through toString, which is what the queue logs.
     */
    static class CommandException extends Exception {
        private final String message;
        CommandException(String message) {
            this.message = message;
        }
        public String toString() {
            return Application.B("") + message;
        }
    }

    /**
     * Reads index 0 as the action and takes index 1 as the argument if present. A missing action
     * becomes a CommandException, which enqueueCommand logs before dropping that command.
     */
    private BridgeCommand(final JSONArray args) throws CommandException {
        try {
            this.action = args.getString(0);
            if (args.length() > 1) {
                this.argument = args.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.B(""));
        }
    }

    /**
     * Stores the context and callback before submitting, because run reads both on a pool thread.
     */
    private void execute(final Context context, final ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    static void resumeQueue(Context context) {
        processNext(context);
    }

    /**
     * The context given here is the one the whole drain uses. A call made while a drain is running
     * only adds to the list, and its context is not used.
     */
    public static void enqueue(Context context, JSONArray args) {
        synchronized (pendingCommands) {
            try {
                // A first element that is itself a JSONArray marks a batch, and each element is
                // parsed as one command. For example, [[a,1],[b]] queues two commands. An empty
                // array makes get(0) throw, so nothing is queued and the error is only logged.
                if (args.get(0).getClass() == JSONArray.class) {
                    for (int i = 0, l = args.length(); i < l; i++) {
                        enqueueCommand(args.getJSONArray(i));
                    }
                } else {
                    enqueueCommand(args);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.B("") + e.getMessage()));
            }
        }

        // Called after the lock is released. If a drain found the list empty, it already set the
        // flag to false, so this compare-and-set succeeds and starts a new one. Otherwise the
        // running drain picks up the new commands.
        if (processing.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    /**
     * Action names are matched ignoring case. A CommandException thrown synchronously, for example
     * by a bad argument type or a cleared context, becomes onFailure, so the queue still advances.
     */
    public void run() {
        TSLog.logger.info(Application.B("") + action
                + Application.B("") + argument + Application.B(""));

        try {
            if (action.equalsIgnoreCase(Application.B(""))) {
                stopTracking();

            } else if (action.equalsIgnoreCase(Application.B(""))) {
                applyTrackingMode(1);

            } else if (action.equalsIgnoreCase(Application.B(""))) {
                applyTrackingMode(0);

            } else if (action.equalsIgnoreCase(Application.B(""))) {
                changePace();

            } else if (action.equalsIgnoreCase(Application.B(""))) {
                updateConfig();

            }  else if (action.equalsIgnoreCase(Application.B(""))) {
                addGeofence();

            } else if (action.equalsIgnoreCase(Application.B(""))) {
                addGeofences();

            } else if (action.equalsIgnoreCase(Application.B(""))) {
                removeGeofence();

            } else if (action.equalsIgnoreCase(Application.B(""))) {
                removeGeofences();

            } else if (action.equalsIgnoreCase(Application.B(""))) {
                uploadLog();

            } else if (action.equalsIgnoreCase(Application.B(""))) {
                destroyLog();

            } else {
                // An unrecognised action is reported as a failure instead of throwing, so the
                // queue keeps moving.
                callback.onFailure(new CommandException(Application.B("") + action));
            }
        } catch (CommandException e) {
            callback.onFailure(e);
        }
    }

    /**
     * Requires an exact class match, not assignability. A JSON number such as 1 sent to a handler
     * that wants a Boolean fails here, and so does a missing argument.
     */
    private void checkArgumentType(Class<?> clazz) throws CommandException {
        if (argument == null) {
            throw new CommandException(action + Application.B("") + clazz + Application.B(""));
        }
        if (argument.getClass() != clazz) {
            throw new CommandException(action + Application.B("") + clazz + Application.B("") + argument.getClass().toString());
        }
    }
    /**
     * Runs only while enqueue holds the pendingCommands lock. A command that fails to parse is
     * logged and skipped, and the rest of a batch is still queued.
     */
    private static void enqueueCommand(JSONArray args) {
        try {
            pendingCommands.add(new BridgeCommand(args));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }
    private Context getContext() throws CommandException {
        Context context = this.contextRef.get();
        if (context == null) {
            throw new CommandException(Application.B(""));
        }
        return context;
    }
    /**
     * Called first from enqueue and then from each command's completion callback, so commands run
     * strictly one after another.
     */
    private static void processNext(final Context context) {
        synchronized (pendingCommands) {
            if (pendingCommands.isEmpty()) {
                processing.set(false);
            } else {
                // Removing index 0 keeps the commands in the order they were added.
                BridgeCommand cmd = pendingCommands.remove(0);
                // The completion callback captures the same context, so the whole drain keeps
                // using the context of the enqueue call that started it.
                cmd.execute(context, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        BridgeCommand.resumeQueue(context);
                    }
                    @Override
                    public void onFailure(CommandException e) {
                        TSLog.logger.error(TSLog.error(e.toString() + Application.B("")), e);
                        BridgeCommand.resumeQueue(context);
                    }
                });
            }
        }
    }

    /**
     * Completion depends on the adapter's stop callback, and an error string from it becomes the
     * failure message.
     */
    private void stopTracking() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Reads the enabled flag and whether the mode differs before setTrackingMode overwrites the
     * stored mode. For example, if tracking is enabled in mode 1 and mode 0 is requested, the
     * running service is switched. If tracking is not enabled, or the mode is already 0, the
     * service is started instead.
     */
    private void applyTrackingMode(final int newTrackingMode) throws CommandException {
        final Context context = getContext();
        final TSConfig config = TSConfig.getInstance(context);
        final boolean wasEnabled = config.getEnabled();
        final boolean trackingModeChanged = (config.getTrackingMode() != newTrackingMode);

        config.setTrackingMode(newTrackingMode);

        // The command completes on the first location or error delivered to this callback, and an
        // integer error code becomes the failure text.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }
            @Override
            public void onError(Integer errorCode) {
                callback.onFailure(new CommandException(errorCode.toString()));
            }
        };
        // Tracking mode changed while already enabled: switch the mode on the running service.
        if (trackingModeChanged && wasEnabled) {
            TrackingService.changeTrackingMode(context, newTrackingMode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * Changes the moving state when it differs from the current one.
     * A failure is reported as success.
     */
    private void changePace() throws CommandException {
        // The argument must be a Boolean, since it is unboxed directly below.
        checkArgumentType(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);

        boolean isMoving = (boolean) argument;
        // If the stored moving state already matches, the adapter is not called and the command
        // succeeds at once.
        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Update the configuration
     *
     * <pre>
     *     [action, params]
     * </pre>
     */
    private void updateConfig() throws CommandException {
        // Applies the object to the shared config and reports success on the same pool thread,
        // without waiting for anything asynchronous.
        checkArgumentType(JSONObject.class);
        TSConfig config = TSConfig.getInstance(getContext());

        JSONObject params = (JSONObject) argument;
        config.updateWithJSONObject(params);
        callback.onSuccess();
    }

    /**
     * Adds a configured {@link TSGeofence} to the geofence-list.
     *
     * <pre>
     *     [action, params]
     * </pre>
     */
    private void addGeofence() throws CommandException {
        // Parse errors and builder errors become a failure. Otherwise success is reported right
        // after the adapter call returns.
        checkArgumentType(JSONObject.class);
        try {
            BackgroundGeolocation.getInstance(getContext()).addGeofence(buildGeofence((JSONObject) argument));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    /**
     * Every key is optional, and only the keys present are set on the builder. The required fields
     * and any range checks are up to build, which can throw TSGeofence.Exception for the caller to
     * report.
     */
    private static TSGeofence buildGeofence(JSONObject config) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();

        if (config.has(Application.B(""))) {
            builder.setIdentifier(config.getString(Application.B("")));
        }
        if (config.has(Application.B(""))) {
            builder.setLatitude(config.getDouble(Application.B("")));
        }
        if (config.has(Application.B(""))) {
            builder.setLongitude(config.getDouble(Application.B("")));
        }
        if (config.has(Application.B(""))) {
            builder.setRadius((float) config.getDouble(Application.B("")));
        }
        if (config.has(Application.B(""))) {
            // The value is cast, not converted, so it must already be a JSON boolean. The same
            // applies to the two lines that follow.
            builder.setNotifyOnEntry((Boolean) config.get(Application.B("")));
        }
        if (config.has(Application.B(""))) {
            builder.setNotifyOnExit((Boolean) config.get(Application.B("")));
        }
        if (config.has(Application.B(""))) {
            builder.setNotifyOnDwell((Boolean) config.get(Application.B("")));
        }
        if (config.has(Application.B(""))) {
            // Cast directly to Integer, so it must be a whole number that org.json parsed as
            // Integer.
            builder.setLoiteringDelay((Integer) config.get(Application.B("")));
        }
        if (config.has(Application.B(""))) {
            builder.setExtras(config.getJSONObject(Application.B("")));
        }
        return builder.build();
    }

    /**
     * Every element must be a JSON object that builds. A single bad entry fails the whole command
     * before any geofence reaches the adapter.
     */
    private void addGeofences() throws CommandException {
        checkArgumentType(JSONArray.class);
        JSONArray geofenceConfigs = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();

        try {
            for (int i = 0; i<geofenceConfigs.length(); i++) {
                JSONObject config = geofenceConfigs.getJSONObject(i);
                geofences.add(buildGeofence(config));
            }
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
            // Returns so the adapter is never called with a partial list after the failure has
            // been reported.
            return;
        }

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Remove a single Geofence by its identifier
     *
     * <pre>
     *     [action, params]
     * </pre>
     */
    private void removeGeofence() throws CommandException {
        // The identifier must arrive as a JSON string, and an identifier given as a number is
        // rejected by the type check.
        checkArgumentType(String.class);
        Context context = getContext();
        String identifier = String.valueOf(argument);

        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }
    private void removeGeofences() throws CommandException {
        // A command with no argument is treated as an empty identifier list, so it passes the type
        // check below.
        if (this.argument == null) {
            this.argument = new JSONArray();
        }
        checkArgumentType(JSONArray.class);

        List<String> identifiers = new ArrayList<String>();
        try {
            JSONArray args = (JSONArray) this.argument;

            for (int i = 0, l = args.length(); i < l; i++) {
                // Each element is turned into text with toString, so a number like 7 becomes the
                // identifier "7".
                identifiers.add(args.get(i).toString());
            }
        } catch (JSONException e) {
            // Thrown rather than reported here, so run's catch turns it into onFailure.
            throw new CommandException(e.getMessage());
        }

        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Uploads the log
     *
     * <pre>[action, destination]</pre>
     *
     */
    private void uploadLog() throws CommandException {
        // The argument is the upload destination as a string. SQLQuery.create() supplies the query
        // that is passed to the log upload.
        checkArgumentType(String.class);
        String destination = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();

        TSLog.uploadLog(getContext(), destination, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Takes no argument, and any argument sent is ignored. The result comes from the adapter's
     * destroyLog callback.
     */
    private void destroyLog() throws CommandException {
        Context context = getContext();
        BackgroundGeolocation.getInstance(context).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }
}
