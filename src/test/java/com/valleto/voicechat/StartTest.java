/*
 * Checks the launch routing by running MainActivity and HomeActivity on their own in Robolectric
 * and reading the intents they ask Android to start, without starting those activities. The first
 * test shows the launcher screen sending a new install Home and a saved room back into voice chat
 * with the same uid; the second shows each Home button opening its screen with the right member
 * limit.
 */
package com.valleto.voicechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Takes the oldest start request not yet read, or null when none is left, so each call checks
     * the next screen in order.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launcherOpensHomeThenRejoinsTheSavedRoomWithTheSameUid() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WalkiePrefs", Context.MODE_PRIVATE);
        // With no ROOM_CODE saved, MainActivity routes to Home and finishes itself during setup,
        // saving a MY_UID on the way.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        String uid = prefs.getString("MY_UID", null);
        assertNotNull(uid);

        // commit writes synchronously, so the second MainActivity reads the saved room.
        prefs.edit().putString("ROOM_CODE", "123456").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent rejoin = next();
        assertEquals(VoiceChatActivity.class.getName(), rejoin.getComponent().getClassName());
        assertEquals("123456", rejoin.getStringExtra("ROOM_CODE"));
        // The second launch reuses the saved uid rather than making a new one.
        assertEquals(uid, prefs.getString("MY_UID", null));
    }

    @Test
    public void homeButtonsOpenCreateWithTheirLimitAndJoin() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnCreate2).performClick();
        Intent create = next();
        assertEquals(CreateRoomActivity.class.getName(), create.getComponent().getClassName());
        // The default of 0 would show that the MAX_LIMIT extra was never set.
        assertEquals(2, create.getIntExtra("MAX_LIMIT", 0));
        home.findViewById(R.id.btnCreate10).performClick();
        assertEquals(10, next().getIntExtra("MAX_LIMIT", 0));
        home.findViewById(R.id.btnJoinRoom).performClick();
        assertEquals(JoinRoomActivity.class.getName(), next().getComponent().getClassName());
    }
}
