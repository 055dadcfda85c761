/*
 * Checks that LLCustomPreferences stores int, boolean, string and string-set values per activity
 * class. A value put through one activity is not seen through an Activity of another class, remove
 * drops a single key, and clear drops them all.
 */
package com.beldavel.LLActivity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.beldavel.LLActivity.LLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LLCustomPreferencesTest {

    @Test
    public void putGetRemoveAndClearInOneFilePerActivityClass() {
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        // A plain Activity is of a different class and reads a separate store, so the string put
        // through activity falls back to the default there.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();

        LLCustomPreferences.putInt(activity, "int", 4);
        LLCustomPreferences.putBoolean(activity, "bool", true);
        LLCustomPreferences.putString(activity, "string", "text");
        LLCustomPreferences.putStringSet(activity, "set", Set.of("a", "b"));
        assertEquals(4, LLCustomPreferences.getInt(activity, "int", 0));
        assertTrue(LLCustomPreferences.getBoolean(activity, "bool", false));
        assertEquals("text", LLCustomPreferences.getString(activity, "string", ""));
        assertEquals(Set.of("a", "b"), LLCustomPreferences.getStringSet(activity, "set", null));

        assertEquals("another class, another file", "none", LLCustomPreferences.getString(other, "string", "none"));
        assertEquals("text", LLCustomPreferences.getString(activity, "string", ""));

        // Removing one key leaves the others, as the int read right after shows.
        LLCustomPreferences.remove(activity, "string");
        assertEquals("gone", LLCustomPreferences.getString(activity, "string", "gone"));
        assertEquals(4, LLCustomPreferences.getInt(activity, "int", 0));

        // After clear, each getter returns the default it is given, which is why false and 0 are
        // expected.
        LLCustomPreferences.clear(activity);
        assertFalse(LLCustomPreferences.getBoolean(activity, "bool", false));
        assertEquals(0, LLCustomPreferences.getInt(activity, "int", 0));
    }
}
