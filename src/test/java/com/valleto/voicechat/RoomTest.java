package com.valleto.voicechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Base64;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    /**
     * Filled by the create listener that enterRoom registers last, so no player made while A and B
     * set up the room is counted.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Phone a, b;
    private String code;

    // A creates a room for 2 and enters it, then B joins it
    @Before
    public void enterRoom() {
        // tap settles before returning, so the create screen and its generated code already exist
        // when the code is read.
        a = Phone.launch().tap(R.id.btnCreate2);
        code = a.text(R.id.tvGeneratedCode);
        a.tap(R.id.btnEnterVoiceChat);
        b = join(code);
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
    }

    private static Phone join(String code) {
        // Each call launches a new phone with its own empty WalkiePrefs, goes from Home to the
        // join screen, types the code and taps Join.
        return Phone.launch().tap(R.id.btnJoinRoom).type(R.id.etRoomCode, code).tap(R.id.btnJoin);
    }

    private DataSnapshot room() {
        DataSnapshot[] read = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference("rooms/" + code).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { read[0] = snapshot; }
            @Override public void onCancelled(DatabaseError error) {}
        });
        return read[0];
    }

    /**
     * The music stream is the one that WalkieService raises for a MAX_VOL command.
     */
    private static int musicVolume(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    // On a phone set to Persian, whose digits differ, the code is still one typed with 0-9
    @Test
    @Config(qualifiers = "fa")
    public void createdRoomIsJoinedAndCounted() {
        assertTrue(code.matches("[0-9]{6}"));
        assertEquals("waiting", room().child("status").getValue(String.class));
        assertEquals(Long.valueOf(2), room().child("maxLimit").getValue(Long.class));
        assertTrue(b.screen() instanceof VoiceChatActivity);
        assertEquals("Room: " + code, b.text(R.id.tvRoomCode));
        // A's screen, not B's, is checked, so it must have followed the users count as B joined.
        assertEquals("Online: 2 / 2", a.text(R.id.tvStatus));
        assertTrue(room().child("users").child(b.uid).exists());
    }

    @Test
    public void joinIsRefusedForShortCodeUnknownRoomAndFullRoom() {
        // One phone C tries three codes in turn: five digits, six letters naming no room, then the
        // real code of the room that is already at 2 of 2.
        Phone c = join("12345");
        assertEquals("Enter valid 6-digit code", ShadowToast.getTextOfLatestToast());
        c.type(R.id.etRoomCode, "abcdef").tap(R.id.btnJoin);
        assertEquals("Room not found!", ShadowToast.getTextOfLatestToast());
        c.type(R.id.etRoomCode, code).tap(R.id.btnJoin);
        assertEquals("Room is Full! (2/2)", ShadowToast.getTextOfLatestToast());
        // Each refusal leaves C on the join screen and adds no entry to the room's users.
        assertTrue(c.screen() instanceof JoinRoomActivity);
        assertEquals(2, room().child("users").getChildrenCount());
    }

    @Test
    public void pushToTalkSendsTheClipThatOnlyTheOthersPlay() throws Exception {
        byte[] clip = {1, 2, 3, 4, 5};
        // talk holds the button, puts the bytes into the recorder's file and lets go; settle then
        // runs whatever the app started.
        a.talk(clip);
        DataSnapshot audio = room().child("audio");
        assertEquals(a.uid, audio.child("senderId").getValue(String.class));
        assertArrayEquals(clip, Base64.decode(audio.child("data").getValue(String.class), Base64.DEFAULT));
        assertTrue(audio.child("timestamp").exists());
        // Exactly one player: B's service played the clip, and A's own service skipped it because
        // senderId matched its uid.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        File played = new File(b.service.get().getCacheDir(), "walkie_incoming.amr");
        assertEquals(DataSource.toDataSource(played.getAbsolutePath()), players.get(0).getDataSource());
        assertArrayEquals(clip, Files.readAllBytes(played.toPath()));

        // A clip already in the room is not played by a member who arrives after it
        b.tap(R.id.btnExit);
        join(code);
        assertEquals(1, players.size());
    }

    @Test
    public void powerPausesAndResumes() throws Exception {
        b.tap(R.id.btnPower);
        assertEquals("Service Paused", b.text(R.id.tvStatus));
        assertFalse(b.screen().findViewById(R.id.btnPtt).isEnabled());
        // Pausing also removes B's entry from users, which is why A's screen drops to 1 of 2.
        assertFalse(room().child("users").child(b.uid).exists());
        assertEquals("Online: 1 / 2", a.text(R.id.tvStatus));
        a.talk(new byte[]{1});
        // B's listeners are still attached, but isActive is false, so the clip is dropped and no
        // player is made.
        assertEquals(0, players.size());

        b.tap(R.id.btnPower);
        assertEquals("Online: 2 / 2", b.text(R.id.tvStatus));
        assertTrue(b.screen().findViewById(R.id.btnPtt).isEnabled());
        assertTrue(room().child("users").child(b.uid).exists());
        a.talk(new byte[]{2});
        // Only the second clip plays; the one sent while B was paused was dropped, not kept for
        // later.
        assertEquals(1, players.size());
    }

    @Test
    public void maxVolumeRaisesThisPhoneAndTheOthers() {
        // The AudioManager is taken from B's service context, the same context the service uses
        // when it obeys a command.
        AudioManager am = (AudioManager) b.service.get().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        a.tap(R.id.btnMaxVolume);
        assertEquals(max, musicVolume(a.screen()));
        assertEquals("MAX_VOL", room().child("command").child("type").getValue(String.class));

        // B's service alone obeys another member's command
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        Map<String, Object> command = new HashMap<>();
        command.put("type", "MAX_VOL");
        command.put("senderId", "someone else");
        FirebaseDatabase.getInstance().getReference("rooms").child(code).child("command").setValue(command);
        // setValue calls listeners on the writing thread, so B's service has already acted when
        // this assert runs.
        assertEquals(max, musicVolume(b.service.get()));
    }

    @Test
    public void exitLeavesTheRoomAndStopsTheService() throws Exception {
        // The screen is kept so it can be checked after it has been destroyed.
        Activity left = b.screen();
        b.tap(R.id.btnExit);
        assertTrue(b.screen() instanceof HomeActivity);
        // service is null only once settle has handled the app's stop request and destroyed the
        // service.
        assertNull(b.service);
        // With ROOM_CODE gone, MainActivity sends the next launch Home instead of back into this
        // room.
        assertFalse(b.screen().getSharedPreferences("WalkiePrefs", Context.MODE_PRIVATE).contains("ROOM_CODE"));
        assertFalse(room().child("users").child(b.uid).exists());
        assertEquals("Online: 1 / 2", a.text(R.id.tvStatus));
        a.talk(new byte[]{1});
        // B's service is gone and A's own service skips A's clip, so nothing plays anywhere.
        assertEquals(0, players.size());
        // The room's screen that was left follows the room no more
        a.tap(R.id.btnPower);
        // A's pause removes A from users, so a screen still listening would change its text; the
        // left screen still shows 1 of 2.
        assertEquals("Online: 1 / 2", ((TextView) left.findViewById(R.id.tvStatus)).getText().toString());
    }
}
