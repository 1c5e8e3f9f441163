/*
 * Checks the policy screen: accepting stores a flag in AppSettings, starts MainActivity and
 * finishes. Once the flag is set, the screen forwards at once without inflating its buttons.
 * Cancel and back finish it with nothing stored and nothing started.
 */
package com.obriria.evtalor;

import android.content.Intent;
import android.view.View;

import com.ares89.appextractoroi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {

    @Test
    public void acceptStoresPolicyAndLaterStartsForward() {
        PolicyActivity first = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        View accept = first.findViewById(R.id.btnOk);
        assertNotNull(accept);
        assertFalse(first.isFinishing());

        accept.performClick();
        assertTrue(new AppSettings(first).isPolicyAccepted());
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // Settings persist between activities in one test, so this second launch sees the stored
        // flag. It shows no layout and forwards straight to MainActivity.
        PolicyActivity second = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        assertNull(second.findViewById(R.id.btnOk));
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    @Test
    public void cancelAndBackCloseWithoutStoring() {
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A new activity is built for the back case because the first one is already finishing.
        PolicyActivity back = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertFalse(new AppSettings(back).isPolicyAccepted());
    }
}
