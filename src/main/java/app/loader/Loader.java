/*
 * Contract for loading into a qvw model. The outcome arrives through LoadListener as a success, a
 * success with a message, or a failure status.
 */
package app.loader;

import android.content.Context;

import com.bykv.vk.openvk.sg.sg.sg.qvw.qvw;

/** Loader interface. */
public interface Loader {

    void load(Context context, qvw viewModel, LoadListener loadListener);


    public interface LoadListener {

        void onSuccessWithMessage(qvw viewModel, int viewNum, String message);

        void onFailed(qvw viewModel, int status);

        void onSuccess(qvw viewModel, int viewNum);

    }

}
