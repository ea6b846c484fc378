/*
 * Callback for binding a view, receiving an int code and signalling readiness.
 */
package app.contract;

import android.view.View;

public interface ViewCallback {
    void bindView(View view);

    void onCodeReceived(int code);

    void onReady();
}
