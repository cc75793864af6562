/*
 * Runs the screen of a push-to-talk voice room kept in Firebase Realtime Database under
 * rooms/<roomCode>. onCreate resolves the room code and user id, starts WalkieService, marks this
 * user present under "users" and follows the room node to show how many are online against
 * "maxLimit". The buttons leave the room, broadcast a max-volume command, pause or resume presence
 * and the service, or record a voice clip. Holding the talk button records to a cache file, and
 * releasing it writes the clip as Base64 to the room's "audio" node. The isServiceActive flag,
 * shared by the listener and the buttons, decides whether status text and recording are allowed.
 */
package com.valleto.voicechat;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class VoiceChatActivity extends AppCompatActivity {

    private String roomCode;
    private String myUid;
    private DatabaseReference roomRef;
    private ValueEventListener roomListener;
    /**
     * Starts true and is flipped only by the power button; while false, the room listener leaves
     * "Service Paused" on screen and talk-button touches are ignored.
     */
    private boolean isServiceActive = true;

    /**
     * Non-null only between a successful startRecording and the matching stopRecordingAndSend;
     * both error paths release it and reset it to null.
     */
    private MediaRecorder recorder;
    private String audioFilePath;

    // Components UI
    private ImageButton btnPtt, btnPower, btnExit, btnMaxVolume;
    private TextView tvStatus, tvInstruction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_chat);

        SharedPreferences prefs = getSharedPreferences("WalkiePrefs", MODE_PRIVATE);
        roomCode = getIntent().getStringExtra("ROOM_CODE");
        // A room code passed in the intent takes priority over the saved one; with neither, the
        // room "000000" is used.
        if (roomCode == null) roomCode = prefs.getString("ROOM_CODE", "000000");
        myUid = prefs.getString("MY_UID", "unknown");

        // Every later read and write goes through this reference, so it must be set before the
        // setup calls at the end of onCreate.
        roomRef = FirebaseDatabase.getInstance().getReference("rooms").child(roomCode);

        // Every recording reuses this one file, so each clip overwrites the previous one before it
        // is sent.
        audioFilePath = getCacheDir().getAbsolutePath() + "/walkie_audio.amr";

        // Binding UI
        btnPtt = findViewById(R.id.btnPtt);
        btnPower = findViewById(R.id.btnPower);
        btnExit = findViewById(R.id.btnExit);
        btnMaxVolume = findViewById(R.id.btnMaxVolume);
        tvStatus = findViewById(R.id.tvStatus);
        tvInstruction = findViewById(R.id.tvInstruction);
        TextView tvRoomCode = findViewById(R.id.tvRoomCode);
        tvRoomCode.setText("Room: " + roomCode);

        // The request is asynchronous and onCreate continues at once; if access is refused,
        // startRecording lands in its catch and shows a toast.
        checkPermissions();
        startBackgroundService(); // Menjalankan service di background
        setupUserCounter();       // Memonitor kuota ruangan
        setupButtons();           // Mengatur tombol-tombol
    }

    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
        }
    }

    private void startBackgroundService() {
        Intent serviceIntent = new Intent(this, WalkieService.class);
        serviceIntent.putExtra("ROOM_CODE", roomCode);
        serviceIntent.putExtra("MY_UID", myUid);
        // The room code and uid go along as extras so the service works on the same room node as
        // this screen.
        startForegroundService(serviceIntent);
    }

    private void setupUserCounter() {
        // Daftarkan UID saya. Hapus otomatis jika koneksi terputus!
        DatabaseReference myUserRef = roomRef.child("users").child(myUid);
        myUserRef.setValue(true);
        // The server removes the entry if the connection drops; a normal exit or a pause removes
        // it explicitly instead.
        myUserRef.onDisconnect().removeValue();

        // Pantau data ruangan untuk menampilkan jumlah orang
        roomListener = roomRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.exists()) {
                    // Ambil batas maksimal (default 2)
                    long maxLimit = snapshot.child("maxLimit").getValue(Long.class) != null ? snapshot.child("maxLimit").getValue(Long.class) : 2;
                    // Only entries under "users" are counted, so users that the power button paused
                    // do not show as online.
                    long currentUsers = snapshot.child("users").getChildrenCount();

                    if (isServiceActive) {
                        tvStatus.setText("Online: " + currentUsers + " / " + maxLimit);
                    }
                }
            }
            @Override public void onCancelled(DatabaseError error) { tvStatus.setText("Could not reach the room"); }
        });
    }

    @Override
    protected void onDestroy() {
        // A screen that is gone stops following the room
        roomRef.removeEventListener(roomListener);
        super.onDestroy();
    }

    private void setupButtons() {
        // 1. KELUAR DARI RUANGAN
        btnExit.setOnClickListener(v -> {
            // Presence is removed before the service stops, so the other users' count drops at
            // once.
            roomRef.child("users").child(myUid).removeValue(); // Langsung hapus dari kuota
            stopService(new Intent(this, WalkieService.class)); // Matikan service background

            // Hapus memori ruangan
            getSharedPreferences("WalkiePrefs", MODE_PRIVATE).edit().remove("ROOM_CODE").apply();

            Intent i = new Intent(this, HomeActivity.class);
            startActivity(i);
            // Finishing keeps Back from returning to a room the user has left.
            finish();
        });

        // 2. MAX VOLUME
        btnMaxVolume.setOnClickListener(v -> {
            // Ini HANYA merubah volume SPEAKER HP Anda sendiri saat menerima VN
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Flag 0 raises the music stream to its maximum without showing the system volume
            // panel.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

            HashMap<String, Object> cmd = new HashMap<>();
            cmd.put("type", "MAX_VOL");
            cmd.put("senderId", myUid);
            cmd.put("timestamp", System.currentTimeMillis());
            // setValue replaces the whole command node; the fresh timestamp makes each press a new
            // value even when the same sender repeats it.
            roomRef.child("command").setValue(cmd);

            Toast.makeText(this, "Emergency Max Volume Activated!", Toast.LENGTH_SHORT).show();
        });

        // 3. TOMBOL POWER (PAUSE LAYANAN)
        btnPower.setOnClickListener(v -> {
            // The flag flips first so the intent below carries the new state.
            isServiceActive = !isServiceActive;
            Intent toggleIntent = new Intent(this, WalkieService.class);
            toggleIntent.putExtra("TOGGLE_SERVICE", isServiceActive);
            startService(toggleIntent);

            if (isServiceActive) {
                btnPower.setColorFilter(Color.WHITE);
                // Restoring the entry triggers a room update, and the listener redraws the count
                // now that the flag is true again.
                roomRef.child("users").child(myUid).setValue(true); // Hidupkan kuota
                btnPtt.setEnabled(true);
            } else {
                btnPower.setColorFilter(Color.parseColor("#FF5252"));
                tvStatus.setText("Service Paused");
                roomRef.child("users").child(myUid).removeValue(); // Pause kuota
                btnPtt.setEnabled(false);
            }
        });

        // 4. TOMBOL PUSH-TO-TALK
        btnPtt.setOnTouchListener((v, event) -> {
            // Returning false while paused leaves the touch unconsumed, so no recording can start.
            if (!isServiceActive) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btnPtt.animate().scaleX(0.85f).scaleY(0.85f).setDuration(100).start();
                tvInstruction.setText("🔴 Recording...");
                tvInstruction.setTextColor(0xFFFF5252);
                startRecording();

            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                btnPtt.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                tvInstruction.setText("Press and hold to talk");
                tvInstruction.setTextColor(Color.WHITE);
                stopRecordingAndSend();
            }
            // Consuming ACTION_DOWN is what makes the later UP or CANCEL reach this listener.
            return true;
        });
    }

    // VOICE NOTE (AMR)
    private void startRecording() {
        try {
            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, output format, encoder and file, then
            // prepare, then start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(audioFilePath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // No microphone (permission denied or busy): free the recorder and say so
            e.printStackTrace();
            if (recorder != null) recorder.release();
            recorder = null;
            Toast.makeText(this, "Microphone unavailable!", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecordingAndSend() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;

                File file = new File(audioFilePath);
                // The buffer is sized to the whole file, so the cast assumes a clip shorter than
                // Integer.MAX_VALUE bytes.
                byte[] bytes = new byte[(int) file.length()];
                FileInputStream fis = new FileInputStream(file);
                fis.read(bytes);
                fis.close();

                // Base64.DEFAULT inserts line breaks into the encoded text.
                String base64Audio = Base64.encodeToString(bytes, Base64.DEFAULT);

                HashMap<String, Object> data = new HashMap<>();
                data.put("senderId", myUid);
                data.put("timestamp", System.currentTimeMillis());
                data.put("data", base64Audio);

                // Each clip overwrites the single "audio" node, so only the latest one is kept;
                // the timestamp marks two identical clips as different writes.
                roomRef.child("audio").setValue(data);

            } catch (Exception e) {
                e.printStackTrace();
                // stop() throws after a tap too short to record anything; the recorder is still freed
                if (recorder != null) recorder.release();
                recorder = null;
            }
        }
    }
}
