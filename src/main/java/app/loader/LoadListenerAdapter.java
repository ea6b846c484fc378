/*
 * Abstract listener with an empty onSuccess, so subclasses implement only the other two callbacks.
 */
package app.loader;

import com.bykv.vk.openvk.sg.sg.sg.qvw.qvw;

/** Load listener adapter. */
public abstract class LoadListenerAdapter implements Loader.LoadListener {
    @Override
    public void onSuccess(qvw viewModel, int viewNum) {
    }
}
