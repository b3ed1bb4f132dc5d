/*
 * Launches the app once as a plain launcher start and once as a TV start. Each launch must land on
 * MainActivity with its group fragment in place.
 */
package com.fenvivan.fenvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvivan.fenvivan.groups.GroupFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherAndTvLauncherStartsReachTheMainScreenWithItsGroups() throws Exception {
        // Each pass is a fresh launch, and the TV start runs second.
        for (boolean tv : new boolean[]{false, true}) {
            Activity screen = AppStart.launch(tv);
            assertEquals(MainActivity.class, screen.getClass());
            assertTrue(((MainActivity) screen).getSupportFragmentManager().findFragmentById(R.id.group_fragment) instanceof GroupFragment);
        }
    }
}
