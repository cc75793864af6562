/*
 * A foreground service that follows one room in the Realtime Database, watching its "audio" and
 * "command" nodes once it is started with ROOM_CODE and MY_UID extras. Both listeners are
 * RoomListeners, which drop their first delivery (what the room already held) and then pass on
 * only changes written by another member while isActive is true. A new clip is Base64-decoded into
 * a cache file and played by a single MediaPlayer that replaces the previous one, and a MAX_VOL
 * command raises the music stream to its maximum. A later start carrying TOGGLE_SERVICE only flips
 * isActive, and onDestroy detaches the listeners and releases the player.
 */
package com.valleto.voicechat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;

public class WalkieService extends Service {

    private static final String CHANNEL_ID = "walkie_channel";
    private static final String TAG = "WalkieService";

    private String myUid;
    /**
     * Read by RoomListener at every change, so pausing leaves the listeners attached: changes that
     * arrive while it is false are dropped, not held back for later.
     */
    private boolean isActive = true;
    private DatabaseReference audioRef, commandRef;
    private ValueEventListener audioListener, commandListener;
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // VoiceChatActivity's power button sends only TOGGLE_SERVICE
        if (intent.hasExtra("TOGGLE_SERVICE")) {
            // A toggle never attaches listeners or posts the notification; it only changes what
            // RoomListener lets through.
            isActive = intent.getBooleanExtra("TOGGLE_SERVICE", true);
            return START_NOT_STICKY;
        }
        // audioRef is set only once listeners are attached, so a second start, even with another
        // room code, is ignored and the service keeps following its first room until destroyed.
        if (audioRef != null) return START_NOT_STICKY; // Already listening

        String roomCode = intent.getStringExtra("ROOM_CODE");
        myUid = intent.getStringExtra("MY_UID");

        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Walkie Talkie", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.walkie_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Listening in room " + roomCode)
                .build();
        startForeground(1, notification);

        // The nodes watched are rooms/<code>/audio and rooms/<code>/command.
        DatabaseReference roomRef = FirebaseDatabase.getInstance().getReference("rooms").child(roomCode);
        audioRef = roomRef.child("audio");
        commandRef = roomRef.child("command");
        // The first call brings what is already in the room; only later changes are new.
        audioListener = audioRef.addValueEventListener(new RoomListener() {
            @Override
            void onNew(DataSnapshot snapshot) {
                // The audio node holds the clip as a Base64 string under "data" and the writer's
                // uid under "senderId".
                playClip(snapshot.child("data").getValue(String.class), snapshot.child("senderId").getValue(String.class));
            }
        });
        commandListener = commandRef.addValueEventListener(new RoomListener() {
            @Override
            void onNew(DataSnapshot snapshot) {
                if ("MAX_VOL".equals(snapshot.child("type").getValue(String.class))) {
                    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // Flag 0 changes the volume without showing the system volume panel or playing
                    // a sound.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    // Launcher prints lines under this TAG, putting phone names in place of uids,
                    // and the tests read the same log.
                    Log.i(TAG, myUid + " raised its volume for " + snapshot.child("senderId").getValue(String.class));
                }
            }
        });
        return START_NOT_STICKY;
    }

    // Passes on each new value that another member wrote while this service is active.
    private abstract class RoomListener implements ValueEventListener {
        private boolean first = true;

        abstract void onNew(DataSnapshot snapshot);

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if (first) {
                first = false;
            } else if (isActive && snapshot.exists() && !myUid.equals(snapshot.child("senderId").getValue(String.class))) {
                onNew(snapshot);
            }
        }

        /**
         * A cancelled listener is ignored: nothing is retried or reported.
         */
        @Override public void onCancelled(DatabaseError error) {}
    }

    private void playClip(String base64Audio, String senderId) {
        try {
            // One fixed cache file is reused for every clip.
            File file = new File(getCacheDir(), "walkie_incoming.amr");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(Base64.decode(base64Audio, Base64.DEFAULT));
            fos.close();

            // Only one player lives at a time, so a clip still playing is cut off by the next one.
            if (player != null) player.release();
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            player.start();
            Log.i(TAG, myUid + " played a clip from " + senderId);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onDestroy() {
        // Both references are set together in onStartCommand, so a service that only ever received
        // toggles has nothing to detach.
        if (audioRef != null) {
            audioRef.removeEventListener(audioListener);
            commandRef.removeEventListener(commandListener);
        }
        if (player != null) player.release();
        super.onDestroy();
    }
}
