/*
 * Generates a random six-digit room code, shows it, and creates the room in the Firebase Realtime
 * Database under rooms/<code> with status "waiting" and the capacity passed in from HomeActivity.
 * The enter button then saves the code in WalkiePrefs and opens VoiceChatActivity with it.
 */
package com.valleto.voicechat;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Locale;
import java.security.SecureRandom;

public class CreateRoomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_room);

        TextView tvCode = findViewById(R.id.tvGeneratedCode);
        Button btnEnter = findViewById(R.id.btnEnterVoiceChat);

        // Room size chosen on the home screen
        int maxLimit = getIntent().getIntExtra("MAX_LIMIT", 2);

        // nextInt(999999) yields 0 to 999998 and %06d zero-pads it, so 42 becomes "000042", the
        // six-character form JoinRoomActivity requires.
        String roomCode = String.format(Locale.US, "%06d", new SecureRandom().nextInt(999999));
        tvCode.setText(roomCode);

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("rooms").child(roomCode);
        ref.child("status").setValue("waiting");
        // JoinRoomActivity compares this value against the number of users children to turn away a
        // full room.
        ref.child("maxLimit").setValue(maxLimit); // Room is created here

        // The code is saved before leaving because MainActivity checks ROOM_CODE in WalkiePrefs at
        // launch and reopens VoiceChatActivity for it.
        btnEnter.setOnClickListener(v -> {
            // Save room code in persistent storage
            getSharedPreferences("WalkiePrefs", MODE_PRIVATE).edit().putString("ROOM_CODE", roomCode).apply();
            
            Intent intent = new Intent(CreateRoomActivity.this, VoiceChatActivity.class);
            intent.putExtra("ROOM_CODE", roomCode);
            startActivity(intent);
            finish();
        });
    }
}
