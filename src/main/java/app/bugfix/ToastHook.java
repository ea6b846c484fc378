/*
 * Protects toast display below API 26 from WindowManager.BadTokenException. hookToastService gets
 * the notification service object through Toast's private getService method. It then sets Toast's
 * static sService field to a dynamic proxy implementing INotificationManager. On each enqueueToast
 * call, the proxy replaces the mHandler field of the call's second argument with a
 * ToastHandlerWrapper. It then forwards the call, and every other method, to the real service. The
 * wrapper delegates all messages to the original handler and drops BadTokenException thrown during
 * dispatch.
 */
package app.bugfix;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ToastHook {
    private static String enqueueToastName = "enqueueToast";

    /**
     *  先看看目前版本
     *
     *  8.0 以上是 不需要的
     *  8.0以下 才需要
     */
    public static void hookToastService() {
        // API 26 and above return without hooking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return;
        }

        try{
            Class iNotificationManagerClz = Class.forName("android.app.INotificationManager");

            Method getServiceMethod = Toast.class.getDeclaredMethod("getService");
            getServiceMethod.setAccessible(true);
            // The real service object is captured once here. The proxy's handler keeps it as the
            // target for every forwarded call.
            final Object iNotificationManagerObj = getServiceMethod.invoke(null);

            Field toastServiceField = Toast.class.getDeclaredField("sService");
            toastServiceField.setAccessible(true);
            // Because sService is static, later toasts in this process reach the service through
            // the proxy.
            toastServiceField.set(null, Proxy.newProxyInstance(Thread.class.getClassLoader(),
                    new Class[]{iNotificationManagerClz}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            try {
                                // Errors while wrapping the handler are printed and ignored, and
                                // the call is still forwarded below.
                                if (TextUtils.equals(getEnqueueToastName(), method.getName())) {
                                    Field hField = Class.forName(
                                            Toast.class.getName() + "" //$NON-NLS-1$
                                    )
                                            .getDeclaredField("mHandler"); //$NON-NLS-1$
                                    hField.setAccessible(true);
                                    Handler handler = (Handler) hField.get(args[1]);
                                    // The original handler becomes the wrapper's delegate, so the
                                    // toast's messages still reach it.
                                    hField.set(args[1], new ToastHandlerWrapper(handler));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // InvocationTargetException is unwrapped, so callers see the
                                // service's own exception.
                                return method.invoke(iNotificationManagerObj, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                    }));

        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Handler that forwards dispatch and handleMessage to the wrapped handler. Only
     * BadTokenException is caught, so other exceptions still propagate.
     */
    public static class ToastHandlerWrapper extends Handler {
        private Handler delegate;
        public ToastHandlerWrapper (Handler delegate) {
            this.delegate = delegate;
        }
        @Override
        public void dispatchMessage(Message msg) {
            try {
                // Dispatching through the delegate keeps its own callback and handleMessage
                // behaviour intact.
                this.delegate.dispatchMessage(msg);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void handleMessage(Message msg) {
            this.delegate.handleMessage(msg);
        }
    }

    static String getEnqueueToastName() {
        return enqueueToastName;
    }

}
