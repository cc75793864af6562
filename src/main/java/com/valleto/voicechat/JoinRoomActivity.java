/*
 * Lets a user join an existing room by code. The entered text must be six characters after
 * trimming; then rooms/<code> is read once from Firebase. A room that exists and has fewer
 * children under users than its maxLimit is saved to WalkiePrefs and opened in VoiceChatActivity.
 * Otherwise a toast tells the user why the join failed.
 */
package com.valleto.voicechat;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class JoinRoomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_room);

        EditText etCode = findViewById(R.id.etRoomCode);
        findViewById(R.id.btnJoin).setOnClickListener(v -> {
            String code = etCode.getText().toString().trim();
            // Only the length is checked here, e.g. " 123456 " trims to six characters and goes on
            // to the lookup, while a code with no room ends in "Room not found!".
            if (code.length() == 6) {
                FirebaseDatabase.getInstance().getReference("rooms").child(code)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                // Read the room's 'maxLimit' field set by CreateRoomActivity
                                Long limit = snapshot.child("maxLimit").getValue(Long.class);
                                if (limit == null) limit = 2L; // Default to 2 if not set
                                
                                // Each child under users counts as one occupant; a room with no
                                // users node counts as zero.
                                long currentUsers = snapshot.child("users").getChildrenCount();

                                // With limit 2 and two users the room is full and the toast reads
                                // "Room is Full! (2/2)"; with one user the join goes ahead.
                                if (currentUsers >= limit) {
                                    Toast.makeText(JoinRoomActivity.this, "Room is Full! (" + limit + "/" + limit + ")", Toast.LENGTH_LONG).show();
                                } else {
                                    // Save room code in persistent storage
                                    getSharedPreferences("WalkiePrefs", MODE_PRIVATE).edit().putString("ROOM_CODE", code).apply();
                                    
                                    Intent intent = new Intent(JoinRoomActivity.this, VoiceChatActivity.class);
                                    intent.putExtra("ROOM_CODE", code);
                                    startActivity(intent);
                                    // Finishing removes the join screen, so Back from the chat
                                    // does not return to it.
                                    finish();
                                }
                            } else {
                                Toast.makeText(JoinRoomActivity.this, "Room not found!", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Runs when the read fails or is denied; the user stays on this screen and
                        // can try again.
                        @Override public void onCancelled(DatabaseError e) {
                            Toast.makeText(JoinRoomActivity.this, "Could not reach the room!", Toast.LENGTH_SHORT).show();
                        }
                    });
            } else {
                Toast.makeText(this, "Enter valid 6-digit code", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
