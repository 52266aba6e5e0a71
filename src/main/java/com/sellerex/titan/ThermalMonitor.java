/*
 * Tracks the device thermal status from PowerManager and can poll a thermal headroom forecast.
 * init records the launch status and, through activity lifecycle callbacks, keeps a status
 * listener registered only while the app is in the foreground; the listener raises the
 * since-launch and since-foreground maxima, widens every unpaused session in the shared sessions
 * map, and reports severe or shutdown states through SentryTitan. Separately,
 * initThermalPrediction creates a background scheduler, startPrediction schedules periodic
 * headroom queries whose results go to native updatePrediction on the main thread, and
 * stopPrediction or deinitThermalPrediction cancel them.
 */
package com.sellerex.titan;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class reports the current or predicted thermal status of the device.
 */
public class ThermalMonitor {

    /**
     * Created lazily under the class lock in getInstance.
     */
    public static ThermalMonitor instance;

    /**
     * Returned by endSession; when success is false the status fields stay 0.
     */
    public static class SessionResult {
        public boolean success;
        public int minStatus;
        public int maxStatus;
        public int statusAtStart;
        public int statusAtEnd;
    }

    public static class PredictionResult {
        public boolean success;
        public float prediction;
        public long nanosecondsSincePrediction;
    }

    public static ThermalMonitor getInstance() {
        synchronized (ThermalMonitor.class) {
            if (instance == null) {
                instance = new ThermalMonitor();
            }
            return instance;
        }
    }

    /**
     * Holds the status range seen for one id; the constructor seeds all three values with the
     * current status, so a session with no status changes reports min = max = start.
     */
    public static class Session {
        public boolean paused = false;
        public int minStatus, maxStatus, statusAtStart;

        public Session(Context context) {
            int status = getCurrentThermalStatus(context);
            maxStatus = minStatus = statusAtStart = status;
        }
    }

    public ScheduledExecutorService scheduler;
    public ScheduledFuture task;

    /**
     * nanoTime of the last headroom query, -1 before the first; startPrediction uses it to keep
     * queries at least 10 seconds apart, and deinitThermalPrediction leaves it set so the gap
     * still holds after re-initializing.
     */
    public long predictionTime = -1;
    public float prediction = Float.NaN;
    public int forecastTimeSeconds = -1, forecastIntervalSeconds = -1;

    public long appLaunchTime, foregroundTime;
    /**
     * -1 is the same not-available value getCurrentThermalStatus returns;
     * maxThermalStatusSinceForegrounded stays -1 until the first onForeground.
     */
    public int appLaunchThermalStatus = -1,
            foregroundThermalStatus = -1,
            maxThermalStatusSinceForegrounded = -1,
            maxThermalStatusSinceLaunched = -1;
    /**
     * Keyed by session id and guarded by synchronizing on the map itself, because the status
     * listener iterates it while callers add and remove entries.
     */
    public final Map<String, Session> sessions = new HashMap<>();
    public PowerManager powerManager = null;

    /**
     * Implemented in native code; startPrediction always invokes it through a main-looper Handler.
     */
    public native void updatePrediction(float prediction);

    /**
     * Does nothing below Android R. Both values are clamped to at least 10, so passing 3 and 60
     * stores interval 10 and forecast 60. It must run before startPrediction, which uses scheduler
     * and powerManager directly.
     */
    public void initThermalPrediction(Context context, int forecastIntervalSeconds, int forecastTimeSeconds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (powerManager == null) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }

            // Minimum 10 seconds for forecast time and interval
            this.forecastIntervalSeconds = Math.max(forecastIntervalSeconds, 10);
            this.forecastTimeSeconds = Math.max(forecastTimeSeconds, 10);

            if (scheduler == null) {
                // Created once; the thread factory names the worker and lowers it to background
                // priority before running the scheduled work.
                scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread result = new Thread(() -> {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        runnable.run();
                    });
                    result.setName("ThermalMonitorThread");
                    return result;
                });
            }
        }
    }

    /**
     * Cancels the periodic task before shutting the scheduler down, after which
     * getThermalPredictionStatus reports NOT_INITIALIZED.
     */
    public void deinitThermalPrediction() {
        stopPrediction();
        if (scheduler != null) {
            scheduler.shutdown();
        }
        scheduler = null;
        forecastTimeSeconds = -1;
        prediction = Float.NaN;
    }

    /**
     * Returns NOT_AVAILABLE below R, NOT_INITIALIZED without a scheduler, INITIALIZED when no task
     * is live, and ONGOING while a scheduled task exists.
     */
    public int getThermalPredictionStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (scheduler == null) {
                return THERMAL_PREDICTION_NOT_INITIALIZED;
            } else if (task == null || task.isCancelled()) {
                return THERMAL_PREDICTION_INITIALIZED;
            } else {
                return THERMAL_PREDICTION_ONGOING;
            }
        }

        return THERMAL_PREDICTION_NOT_AVAILABLE;
    }

    public void startPrediction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Don't start a new task if prediction is already in progress
            if (task == null || task.isCancelled()) {
                // Delay example: a prediction 4 seconds ago gives 10e9 - 4e9 = 6e9 ns to wait,
                // while one 12 seconds ago gives a negative value that is clamped to 0.
                long initDelayNanoseconds = 0;
                if (predictionTime >= 0) {
                    // If this is not the first prediction, wait until 10 seconds have passed since the last prediction
                    initDelayNanoseconds = Math.max(10_000_000_000L - (System.nanoTime() - predictionTime), 0);
                }

                // The period uses long arithmetic because 10 * 1_000_000_000 already exceeds int
                // range; fixed delay counts from the end of one run to the start of the next.
                task = scheduler.scheduleWithFixedDelay(() -> {
                    predictionTime = System.nanoTime();
                    prediction = powerManager.getThermalHeadroom(forecastTimeSeconds);
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The posted runnable reads the prediction field when it runs on the main
                    // thread, not a value captured at posting time.
                    handler.post(() -> updatePrediction(prediction));
                }, initDelayNanoseconds, forecastIntervalSeconds * 1_000_000_000L, TimeUnit.NANOSECONDS);
            }
        }
    }

    /**
     * cancel(true) may interrupt a query in progress; clearing task lets startPrediction schedule
     * a fresh one.
     */
    public void stopPrediction() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public static final int THERMAL_PREDICTION_NOT_AVAILABLE = 0;
    public static final int THERMAL_PREDICTION_NOT_INITIALIZED = 1;
    public static final int THERMAL_PREDICTION_INITIALIZED = 2;
    public static final int THERMAL_PREDICTION_ONGOING = 3;

    public static boolean isThermalStatusAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Returns -1 below Q and THERMAL_STATUS_NONE when no PowerManager is available, so callers can
     * tell the two cases apart.
     */
    public static int getCurrentThermalStatus(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager != null ? powerManager.getCurrentThermalStatus() : PowerManager.THERMAL_STATUS_NONE;
        } else {
            // Return an invalid value to indicate thermal status is not available.
            return -1;
        }
    }

    /**
     * -1 maps to the not-available text; any value outside the PowerManager constants gives
     * unknown.
     */
    public static String thermalStatusToString(int status) {
        switch (status) {
            case -1:
                return "not available";
            case PowerManager.THERMAL_STATUS_NONE:
                return "none";
            case PowerManager.THERMAL_STATUS_LIGHT:
                return "light";
            case PowerManager.THERMAL_STATUS_MODERATE:
                return "moderate";
            case PowerManager.THERMAL_STATUS_SEVERE:
                return "severe";
            case PowerManager.THERMAL_STATUS_CRITICAL:
                return "critical";
            case PowerManager.THERMAL_STATUS_EMERGENCY:
                return "emergency";
            case PowerManager.THERMAL_STATUS_SHUTDOWN:
                return "shutdown";
            default:
                return "unknown";
        }
    }

    /**
     * A repeated id keeps the existing session and its original start status.
     */
    public void startSession(Context context, String id) {
        synchronized (sessions) {
            if (!sessions.containsKey(id)) {
                sessions.put(id, new Session(context));
            }
        }
    }

    /**
     * An unknown or already ended id returns success false with zero fields; otherwise the end
     * status is read fresh here rather than tracked.
     */
    public SessionResult endSession(Context context, String id) {
        SessionResult result = new SessionResult();
        Session session;
        synchronized (sessions) {
            session = sessions.remove(id);
        }

        if (session != null) {
            result.success = true;
            result.minStatus = session.minStatus;
            result.maxStatus = session.maxStatus;
            result.statusAtStart = session.statusAtStart;
            result.statusAtEnd = getCurrentThermalStatus(context);
        } else {
            result.success = false;
        }

        return result;
    }

    /**
     * Paused sessions are skipped by the status listener, so their min and max freeze until
     * resumeSession; unknown ids are ignored.
     */
    public void pauseSession(Context context, String id) {
        synchronized (sessions) {
            Session session = sessions.get(id);
            if (session != null) {
                session.paused = true;
            }
        }
    }

    public void resumeSession(Context context, String id) {
        synchronized (sessions) {
            Session session = sessions.get(id);
            if (session != null) {
                session.paused = false;
            }
        }
    }

    /**
     * Does nothing below Q, leaving the status fields at -1. One reading seeds the launch status,
     * the foreground status and the since-launch maximum.
     */
    public void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            appLaunchTime = System.nanoTime();

            maxThermalStatusSinceLaunched = appLaunchThermalStatus = foregroundThermalStatus = getCurrentThermalStatus(context);

            PowerManager.OnThermalStatusChangedListener thermalStatusListener = status -> {
                if (status > maxThermalStatusSinceLaunched) {
                    maxThermalStatusSinceLaunched = status;
                }

                if (status > maxThermalStatusSinceForegrounded) {
                    maxThermalStatusSinceForegrounded = status;
                }

                // Sessions change only here, so their ranges cover only status changes delivered
                // while this listener is registered, that is while foregrounded.
                synchronized (sessions) {
                    for (Session session : sessions.values()) {
                        if (!session.paused) {
                            session.minStatus = Math.min(session.minStatus, status);
                            session.maxStatus = Math.max(session.maxStatus, status);
                        }
                    }
                }

                // SEVERE and higher leave a warning breadcrumb.
                if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
                    SentryTitan.addBreadcrumb(String.format("Thermal status %s", thermalStatusToString(status)), "default", SentryTitan.Level.WARNING);
                }

                // Sends a warning event on shutdown unless the foreground status was already
                // shutdown; launch NONE and foreground LIGHT give a message ending launched NONE.
                // Status when foregrounded LIGHT.
                if (status == PowerManager.THERMAL_STATUS_SHUTDOWN && foregroundThermalStatus != PowerManager.THERMAL_STATUS_SHUTDOWN) {
                    SentryTitan.addWarningEvent(String.format(Locale.US, "Thermal shutdown. Status when app launched %s. Status when foregrounded %s",
                            thermalStatusToString(appLaunchThermalStatus).toUpperCase(),
                            thermalStatusToString(foregroundThermalStatus).toUpperCase()
                    ));
                }
            };

            Application app = (Application) context.getApplicationContext();
            app.registerActivityLifecycleCallbacks(new BackgroundObserver(new BackgroundObserver.Listener() {
                private final PowerManager.OnThermalStatusChangedListener statusListener = thermalStatusListener;
                // Keeps add and remove paired, so repeated foreground or background callbacks
                // register or unregister the listener at most once.
                private boolean listenerSet = false;

                @Override
                public void onBackground(Context context) {
                    if (listenerSet) {
                        powerManager.removeThermalStatusListener(statusListener);
                        listenerSet = false;
                    }
                }

                @Override
                public void onForeground(Context context) {
                    // Each foreground resets the since-foreground baseline and maximum to the
                    // current status before listening resumes.
                    foregroundTime = System.nanoTime();
                    maxThermalStatusSinceForegrounded = foregroundThermalStatus = getCurrentThermalStatus(context);

                    if (!listenerSet) {
                        powerManager.addThermalStatusListener(statusListener);
                        listenerSet = true;
                    }
                }
            }));
        }
    }
}
