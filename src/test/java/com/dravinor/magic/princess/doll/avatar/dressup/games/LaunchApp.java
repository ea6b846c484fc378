package com.dravinor.magic.princess.doll.avatar.dressup.games;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, its host here: {@code mvn -q test -Dtest=LaunchApp}.
 * Builds the launcher activity as Android's launcher does, follows the activities it starts and
 * prints the screens reached and the game screen's view tree.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(BuildConfig.APPLICATION_ID, StartAct.class.getName());
        Activity screen = show(StartAct.class, intent);
        Intent next;
        while ((next = Shadows.shadowOf(screen).getNextStartedActivity()) != null) {
            screen = show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        print(screen.getWindow().getDecorView(), "");
    }

    /** Creates the activity and, as Android does, shows it only when it did not finish in onCreate. */
    private static Activity show(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        Activity activity = controller.get();
        if (!activity.isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        System.out.println("screen: " + cls.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        return activity;
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
