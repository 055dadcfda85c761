/*
 * Checks that LLActivity becomes the instance returned by getSelfInstance once it is created, and
 * that it forwards an activity result and its own destruction to a handler added with AddHandler,
 * in the order they happen.
 */
package com.beldavel.LLActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beldavel.LLActivity.util.ActivityListenerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLActivityTest {

    @Test
    public void startsAndHandsResultsAndDestroyToHandlers() {
        // setup drives the activity through its start-up lifecycle, after which getSelfInstance
        // should return this same object.
        ActivityController<LLActivity> controller = Robolectric.buildActivity(LLActivity.class).setup();
        LLActivity activity = controller.get();
        assertSame(activity, LLActivity.getSelfInstance());

        List<String> seen = new ArrayList<>();
        // The handler records each event as text, so one list shows both what arrived and in which
        // order.
        activity.AddHandler(new ActivityListenerImpl() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("result " + requestCode + " " + resultCode);
                return true;
            }

            @Override
            public void onDestroy() {
                seen.add("destroy");
            }
        });
        Intent screen = new Intent("screen");
        activity.startActivityForResult(screen, 7);
        // The result arrives for the screen started with request code 7, so the handler should
        // record result 7 3 before destroy adds its entry.
        shadowOf(activity).receiveResult(screen, 3, null);
        controller.destroy();

        assertEquals(List.of("result 7 3", "destroy"), seen);
    }
}
