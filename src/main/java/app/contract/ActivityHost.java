package app.contract;

import android.app.Activity;

/** Activity host contract. */
public interface ActivityHost {
    Activity getAct();

    void finishAct();
}
