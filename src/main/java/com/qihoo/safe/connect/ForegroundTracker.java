/*
 * Tells listeners when the app as a whole moves between foreground and background by watching
 * every activity's resume and pause. A pause schedules a check 500 ms later, and a resume inside
 * that window cancels it, so moving between the app's own screens reports nothing. onForeground
 * fires on the first resume after being in the background, and onBackground fires when the delayed
 * check finds nothing resumed since. Each listener's exception is caught and logged, so one
 * failing listener does not stop the rest.
 */
package com.qihoo.safe.connect;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private static ForegroundTracker instance;

    public interface Listener {
        public void onForeground();

        public void onBackground();
    }

    public static ForegroundTracker install(Application application) {
        // Only the first call registers the tracker, so later calls return the same object without
        // adding duplicate callbacks.
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static final String TAG = ForegroundTracker.class.getName();

    /**
     * True from a resume until the delayed check reports background. It marks the app as in the
     * foreground.
     */
    private boolean resumed = false;
    /**
     * Starts true so the state matches the app having no resumed screen yet.
     */
    private boolean paused = true;
    private Runnable pauseTask;
    /**
     * Bound to the looper of the thread that creates the tracker, which is where the delayed
     * checks run.
     */
    private android.os.Handler handler = new Handler();
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // Read before resumed is set, so only a resume that follows a background report notifies
        // listeners.
        boolean wasBackground = !resumed;
        resumed = true;
        // This cancels a pending background check. For example, A pauses at t=0 and B resumes at
        // t=200, so the check due at t=500 never runs and no callback fires.
        if (pauseTask != null) {
            handler.removeCallbacks(pauseTask);
        }
        if (wasBackground) {
            for (Listener l : listeners) {
                try {
                    l.onForeground();
                } catch (Exception e) {
                    Log.e(TAG, "Listener threw exception!", e);
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (pauseTask != null) {
            handler.removeCallbacks(pauseTask);
        }
        // pauseTask keeps only the latest check, so each new pause replaces the one before.
        handler.postDelayed(pauseTask = new Runnable() {
            @Override
            public void run() {
                // Both flags are needed: a resume in the meantime clears paused, and a background
                // already reported clears resumed, so onBackground fires once per trip to the
                // background.
                if (resumed && paused) {
                    resumed = false;
                    for (Listener l : listeners) {
                        try {
                            l.onBackground();
                        } catch (Exception e) {
                            Log.e(TAG, "Listener threw exception!", e);
                        }
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
