package com.valleto.voicechat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("WalkiePrefs", MODE_PRIVATE);
        // The UID is generated once and kept for later launches.
        if (!prefs.contains("MY_UID")) {
            prefs.edit().putString("MY_UID", UUID.randomUUID().toString()).apply();
        }

        // Check if user was already inside a room
        String savedRoom = prefs.getString("ROOM_CODE", null);

        // ROOM_CODE is set by CreateRoomActivity or JoinRoomActivity when entering a room.
        if (savedRoom != null) {
            // User reopened the app while in a room, go back to Voice Chat
            Intent intent = new Intent(this, VoiceChatActivity.class);
            intent.putExtra("ROOM_CODE", savedRoom);
            startActivity(intent);
        } else {
            // Normal flow: Go to Home
            startActivity(new Intent(this, HomeActivity.class));
        }

        // This activity sets no layout and only routes to the next screen, so it closes in both
        // branches.
        finish();
    }
}
