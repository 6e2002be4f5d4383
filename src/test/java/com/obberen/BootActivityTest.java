/*
 * Checks a first launch with nothing stored: BootActivity, taken through its whole setup, must
 * start WelcomeActivity as its next activity and be finishing itself.
 */
package com.obberen;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BootActivityTest extends AppTestBase {
    @Test
    public void freshInstallOpensWelcomeAndFinishes() {
        ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class).setup();
        // Reads the next intent the application recorded as started, without running that
        // activity.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(boot.get().isFinishing());
    }
}
