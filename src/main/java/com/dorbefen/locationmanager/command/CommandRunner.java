/*
 * Queues JSON-encoded commands and runs them strictly one after another against the location
 * tracking adapter. enqueue parses either one command array or an array of command arrays into
 * instances held in a shared static list. The static running flag keeps at most one processing
 * chain alive. processNext takes the head of the list and submits it to the BackgroundGeolocation
 * thread pool, where run dispatches on the command name to a handler. Handlers report back through
 * ResultCallback, whose onSuccess and onError both call processNext, so a command starts only
 * after the previous one has reported.
 */
package com.dorbefen.locationmanager.command;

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

public class CommandRunner implements Runnable {
    public static final String TAG     = Application.guFmnyE("");

    private static final String EXTRA_TAG   = Application.guFmnyE("");

    /**
     * FIFO of parsed commands waiting to run; every read and write happens while synchronized on
     * this list itself.
     */
    private static final List<CommandRunner> pendingTasks = new ArrayList<>();
    /**
     * True while a chain is active; it is set only by the compareAndSet in enqueue and cleared
     * only by processNext when it finds the list empty.
     */
    private static final AtomicBoolean running            = new AtomicBoolean(false);

    private String  command;
    /**
     * Raw second element of the command array, or null when the array has a single element.
     */
    private Object  argument  = null;
    private ResultCallback callback;
    /**
     * Held weakly, so getContext throws once the context has been collected, and that failure is
     * reported through onError.
     */
    private WeakReference<Context> contextRef;

    /**
     * Completion hook that each handler must eventually call once; processNext uses it to advance
     * the queue.
     */
    interface ResultCallback {
        void onSuccess();
        void onError(CommandException error);
    }

    /**
     * The text is kept in its own field rather than passed to Exception, so toString is what
     * exposes it.
     */
    static class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        public String toString() {
            return Application.guFmnyE("") + this.message;
        }
    }

    /**
     * Element 0 is the command name and element 1, if present, the argument; anything past index 1
     * is ignored, and an empty array surfaces as a CommandException.
     */
    private CommandRunner(JSONArray commandArray) throws CommandException {
        try {
            command       = commandArray.getString(0);
            if (commandArray.length() > 1) {
                argument = commandArray.get(1);
            }

        } catch (JSONException e) {
            throw new CommandException(Application.guFmnyE(""));
        }
    }

    /**
     * Runs on the thread pool rather than the caller's thread; callback must be set before
     * execute, because run reads it.
     */
    private void start(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Batches are detected by checking whether element 0 is itself a JSONArray: [["a"],["b",true]]
     * queues two commands, while ["b",true] queues one.
     */
    public static void enqueue(Context context, JSONArray commandArray) {
        synchronized (pendingTasks) {
            try {
                if (commandArray.get(0).getClass() == JSONArray.class) {
                    int l = commandArray.length();
                    for (int i=0;i<l;i++) {
                        // A non-array entry in a batch throws, which ends the loop; entries
                        // already added stay queued and the error is logged.
                        addTask(commandArray.getJSONArray(i));
                    }
                } else {
                    addTask(commandArray);
                }
            } catch (JSONException e) {
                // An empty top-level array also lands here, because get(0) throws, and nothing is
                // queued.
                TSLog.logger.error(TSLog.error(Application.guFmnyE("") + e.getMessage()));
            }
        }

        // Only the caller that flips the flag from false to true starts processing; other callers
        // just leave their tasks in the list for the running chain.
        if (running.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    /**
     * Compares the exact runtime class, so an argument of any other JSON type, such as an Integer
     * where a Boolean is expected, is rejected the same way as a missing one.
     */
    private void checkArgument(Class<?> type) throws CommandException {
        if (argument == null) {
            throw new CommandException(command + Application.guFmnyE("") + type + Application.guFmnyE(""));
        } else if (argument.getClass() != type) {
            throw new CommandException(command + Application.guFmnyE("") + type + Application.guFmnyE("") + argument.getClass().toString());
        }
    }

    /**
     * Only keys that are present are applied to the builder, leaving the rest to the Builder's own
     * defaults; the flag values and the delay are cast directly, so they must arrive as JSON
     * booleans and integers.
     */
    private static TSGeofence buildGeofence(JSONObject params) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (params.has(Application.guFmnyE(""))) {
            builder.setIdentifier(params.getString(Application.guFmnyE("")));
        }
        if (params.has(Application.guFmnyE(""))) {
            builder.setLatitude(params.getDouble(Application.guFmnyE("")));
        }
        if (params.has(Application.guFmnyE(""))) {
            builder.setLongitude(params.getDouble(Application.guFmnyE("")));
        }
        if (params.has(Application.guFmnyE(""))) {
            builder.setRadius((float) params.getDouble(Application.guFmnyE("")));
        }
        if (params.has(Application.guFmnyE(""))) {
            builder.setNotifyOnEntry((Boolean) params.get(Application.guFmnyE("")));
        }
        if (params.has(Application.guFmnyE(""))) {
            builder.setNotifyOnExit((Boolean) params.get(Application.guFmnyE("")));
        }
        if (params.has(Application.guFmnyE(""))) {
            builder.setNotifyOnDwell((Boolean) params.get(Application.guFmnyE("")));
        }
        if (params.has(Application.guFmnyE(""))) {
            builder.setLoiteringDelay((Integer) params.get(Application.guFmnyE("")));
        }
        if (params.has(Application.guFmnyE(""))) {
            builder.setExtras(params.getJSONObject(Application.guFmnyE("")));
        }
        return builder.build();
    }
    /**
     * Called with pendingTasks already locked by enqueue; a command that fails to parse is logged
     * and dropped instead of aborting the rest of the batch.
     */
    private static void addTask(JSONArray commandArray) {
        try {
            pendingTasks.add(new CommandRunner(commandArray));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.guFmnyE(""));
        }
        return context;
    }

    private void stopTracking() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Both the enabled state and whether the mode differs are read before setTrackingMode writes
     * the new value; reading afterwards would always see the modes as equal.
     */
    private void setTrackingMode(int mode) throws CommandException {
        Context context = getContext();
        TSConfig config    = TSConfig.getInstance(context);
        boolean enabled = config.getEnabled();
        boolean trackingModeChange = (config.getTrackingMode() != mode);

        config.setTrackingMode(mode);

        // Success is reported on the first location delivered; an Integer error code is passed on
        // as its string form.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }
            @Override
            public void onError(Integer error) {
                callback.onError(new CommandException(error.toString()));
            }
        };

        // For example, with the stored mode 1 and a call with mode 0 while enabled, the tracking
        // is restarted; the same mode, or a disabled config, goes through startTracking.
        if (trackingModeChange && enabled) {
            // Tracking mode changed while enabled:  re-configure the TrackingService with the new mode.
            TrackingService.restartTracking(context, mode, locationCallback);
        } else {
            TrackingService.startTracking(context, locationCallback);
        }
    }

    /**
     * Requires a Boolean argument; the adapter is called only when it differs from the stored
     * moving state.
     */
    private void changePace() throws CommandException {
        checkArgument(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean newPace = (Boolean) this.argument;

        if (config.getIsMoving() != newPace) {
            bgGeo.changePace(newPace, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                // A failure is reported as success, so the queue advances without an error being
                // logged for this command.
                @Override
                public void onFailure(String error) {
                    // Success.
                    callback.onSuccess();
                }
            });
        } else {
            // Success
            callback.onSuccess();
        }
    }

    /**
     * Completes synchronously: the config is updated and success reported on the pool thread
     * before run returns.
     */
    private void updateConfig() throws CommandException {
        checkArgument(JSONObject.class);
        TSConfig.getInstance(getContext()).updateWithJSONObject((JSONObject) this.argument);
        callback.onSuccess();
    }

    private void addGeofence() throws CommandException {
        checkArgument(JSONObject.class);

        try {
            BackgroundGeolocation.getInstance(getContext()).addGeofence(buildGeofence((JSONObject) this.argument));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    /**
     * Every entry is built before anything is handed to the adapter, so one invalid entry rejects
     * the whole batch.
     */
    private void addGeofences() throws CommandException {
        checkArgument(JSONArray.class);

        JSONArray geofences = (JSONArray) this.argument;
        List<TSGeofence> geofenceInstances = new ArrayList<>();
        for (int i=0;i<geofences.length();i++) {
            try {
                geofenceInstances.add(buildGeofence(geofences.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onError(new CommandException(e.getMessage()));
                // Returning here keeps the command from calling the callback a second time, once
                // for the error and again after the adapter call.
                return;
            }
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofenceInstances, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Adapter failures are reported as success, so removing an identifier is not treated as an
     * error.
     */
    private void removeGeofence() throws CommandException {
        checkArgument(String.class);
        Context context = getContext();
        String identifier = String.valueOf(this.argument);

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

    /**
     * A missing argument becomes an empty array, which passes checkArgument and hands the adapter
     * an empty identifier list.
     */
    private void removeGeofences() throws CommandException {
        // JSONArray is optional.
        this.argument = (this.argument == null) ? new JSONArray() : this.argument;
        checkArgument(JSONArray.class);
        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray rawIdentifiers = (JSONArray) this.argument;
            for (int i=0,l=rawIdentifiers.length();i<l;i++) {
                // Each element is converted with toString, so a numeric identifier such as 7
                // becomes the string "7".
                identifiers.add(rawIdentifiers.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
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
     * The argument string is passed as the URL together with a new SQLQuery built by
     * SQLQuery.create, with no criteria set here.
     */
    private void uploadLog() throws CommandException {
        checkArgument(String.class);
        String url = String.valueOf(this.argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Each task receives the context of the enqueue call that started the chain, not the one it
     * was queued with.
     */
    private static void processNext(final Context context) {
        synchronized (pendingTasks) {
            // Clearing the flag inside the lock means an enqueue that adds a task after this check
            // will win its compareAndSet and start a new chain.
            if (pendingTasks.isEmpty()) {
                running.set(false);
                return;
            }

            CommandRunner task = pendingTasks.remove(0);
            // start only submits to the pool, so the lock is held briefly; the next processNext
            // call comes from whichever thread completes the callback.
            task.start(context, new ResultCallback() {
                @Override
                public void onError(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.guFmnyE("")), error);
                    processNext(context);
                }

                @Override
                public void onSuccess() {
                    processNext(context);
                }
            });
        }
    }

    /**
     * Command names are matched without regard to case; both tracking-mode branches share
     * setTrackingMode and differ only in the mode value, 1 or 0.
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.guFmnyE("") + command + Application.guFmnyE("") + argument + Application.guFmnyE(""));
        try {
            if (command.equalsIgnoreCase(Application.guFmnyE(""))) {
                stopTracking();
            } else if (command.equalsIgnoreCase(Application.guFmnyE(""))) {
                setTrackingMode(1);
            } else if (command.equalsIgnoreCase(Application.guFmnyE(""))) {
                setTrackingMode(0);
            } else if (command.equalsIgnoreCase(Application.guFmnyE(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.guFmnyE(""))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.guFmnyE(""))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.guFmnyE(""))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.guFmnyE(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.guFmnyE(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.guFmnyE(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.guFmnyE(""))) {
                destroyLog();
            } else {
                // An unknown name still ends in onError, so the queue keeps moving.
                callback.onError(new CommandException(Application.guFmnyE("") + command));
            }
        } catch (CommandException e) {
            // Handlers throw CommandException for a bad argument or a lost context; routing it to
            // onError lets processNext continue with the next command.
            callback.onError(e);
        }
    }
}
