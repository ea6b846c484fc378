package app.contract;

import android.app.Activity;

/** Exposes the current activity. */
public interface ActivityProvider {
    Activity getAct();
}
