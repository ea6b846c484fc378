/*
 * Feeds every activity lifecycle callback into the shared ActivityMonitor log. It keeps a count of
 * started activities to switch the app between foreground and background. While the
 * DecorViewMonitor singleton is enabled, it attaches one DecorViewWatcher per decor view on create
 * and releases it on destroy. The watchers map, keyed by decor view, is the state shared between
 * the create and destroy paths.
 */
package app.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import app.viewwatch.DecorViewWatcher;

public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Shared monitor whose counters and log every callback here mutates.
     */
    public final ActivityMonitor monitor;

    public ActivityLifecycleListener(ActivityMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onActivityCreated(Activity act, Bundle savedInstanceState) {
        ActivityMonitor.appendLog(this.monitor, act, "onCreated");
        DecorViewMonitor viewMonitor = DecorViewMonitor.getInstance();
        if (viewMonitor.enabled && act != null && act.getWindow() != null) {
            View decorView = act.getWindow().getDecorView();
            // Skips decor views that are already watched, so a repeated create does not add a
            // second watcher or layout listener.
            if (!viewMonitor.watchers.containsKey(decorView)) {
                // 8192 is WindowManager.LayoutParams.FLAG_SECURE
                boolean screenshotAllowed = (act.getWindow().getAttributes().flags & 8192) == 0;
                // Screenshots count as allowed only when the secure flag bit is clear.
                DecorViewWatcher watcher = new DecorViewWatcher(act.getClass().getName(), decorView, viewMonitor.optionConfig, screenshotAllowed, new DecorViewMonitorCallback(viewMonitor));
                viewMonitor.watchers.put(decorView, watcher);
                View view = (View) watcher.viewRef.get();
                if (view != null) {
                    view.getViewTreeObserver().addOnGlobalLayoutListener(watcher);
                    watcher.handler.removeCallbacks(watcher.checkTask);
                    // Clearing any pending check first leaves a single queued run of checkTask,
                    // which fires 1500 ms later.
                    watcher.handler.postDelayed(watcher.checkTask, 1500);
                }
            }
        }
    }

    @Override
    public final void onActivityStarted(Activity act) {
        ActivityMonitor monitor = this.monitor;
        ActivityMonitor.appendLog(monitor, act, "onStarted");
        monitor.activityCount++;
        // After the increment, 1 means this is the first started activity. In a rotation, the old
        // activity stops with changingConfigurations true, so the count goes from 1 to 0 with no
        // background. The new activity then starts and the count goes from 0 to 1 with no
        // foreground.
        if (monitor.activityCount == 1 && !monitor.changingConfigurations) {
            monitor.foreground = true;
            ActivityMonitor.appendLog(monitor, null, "APP foreground");
        }
    }

    @Override
    public final void onActivityResumed(Activity act) {
        ActivityMonitor.appendLog(this.monitor, act, "onResumed");
    }

    @Override
    public final void onActivityPaused(Activity act) {
        ActivityMonitor.appendLog(this.monitor, act, "onPaused");
    }

    @Override
    public final void onActivityStopped(Activity act) {
        ActivityMonitor monitor = this.monitor;
        ActivityMonitor.appendLog(monitor, act, "onStopped");
        // Captured before the decrement, so both the zero check and the next start see whether
        // this stop was a configuration change.
        monitor.changingConfigurations = act.isChangingConfigurations();
        monitor.activityCount--;
        if (monitor.activityCount == 0 && !monitor.changingConfigurations) {
            monitor.foreground = false;
            ActivityMonitor.appendLog(monitor, null, "APP background");
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity act, Bundle outState) {
        ActivityMonitor.appendLog(this.monitor, act, "onSaveInstanceState");
    }

    @Override
    public final void onActivityDestroyed(Activity act) {
        ActivityMonitor.appendLog(this.monitor, act, "onDestroyed");
        DecorViewMonitor viewMonitor = DecorViewMonitor.getInstance();
        if (viewMonitor.enabled && act != null && act.getWindow() != null) {
            View decorView = act.getWindow().getDecorView();
            // remove returns null when no watcher was attached, for example when monitoring was
            // disabled at create time, so release runs only for registered watchers.
            DecorViewWatcher watcher = (DecorViewWatcher) viewMonitor.watchers.remove(decorView);
            if (watcher != null) {
                watcher.release();
            }
        }
    }
}
