/*
 * Keeps a single tracker per Application, registered for lifecycle callbacks. It records created
 * activities in resume order and counts activities between start and stop.
 */
package com.common.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.bugfix.GameActResumeWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's activity stack, kept from the lifecycle callbacks: the last resumed activity
 * is on top; the app is in the foreground while one of its activities is started.
 */
public class ActivityTracker extends GameActResumeWatcher.ActivityLifecycleAdapter {
    private static ActivityTracker instance;

    private final Application application;
    private final List<Activity> activities = new ArrayList<>();
    private int startedCount;

    private ActivityTracker(Application application) {
        this.application = application;
    }

    /**
     * A new tracker is made and registered only when the Application differs from the current one;
     * calling again with the same Application returns the existing tracker without registering
     * twice.
     */
    public static synchronized ActivityTracker of(Application application) {
        if (instance == null || instance.application != application) {
            instance = new ActivityTracker(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public List<Activity> getActivities() {
        // Returns a copy, so callers cannot change the tracked list.
        return new ArrayList<>(activities);
    }

    public Activity getTopActivity() {
        // The list is kept in resume order, so the last element is the most recently resumed
        // activity; null when no activity is tracked.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public boolean isForeground() {
        // Example: A starts (count 1), B starts (2), then A stops (1). The app is still in the
        // foreground, because B is started.
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Removing before adding moves the activity to the end without a duplicate entry. For
        // example, [A, B] becomes [B, A] when A resumes.
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
