/*
 * Maps an error view to a status code; as shown, getStatusCode returns -1 for every argument.
 */
package app.flags2;

import com.zmaticoo.sdk.base.common.view.a_2;

public final class ErrorCodes {

    public static int getStatusCode(a_2 errorView) {
        return -1;
    }
}
