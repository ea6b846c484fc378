package b5;

import android.content.res.Configuration;

import com.common.common.UserAppHelper;

/** Screen checks. */
public class ScreenUtils {

    /** Whether the screen is a tablet's: large or extra large. */
    public static boolean isTablet() {
        int size = UserAppHelper.getApplication().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
