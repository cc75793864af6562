/*
 * Menu that offers two room sizes and a join option: each create button starts CreateRoomActivity
 * with a MAX_LIMIT extra that becomes the room's maxLimit in the database, and the join button
 * opens JoinRoomActivity.
 */
package com.valleto.voicechat;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Button btnCreate2 = findViewById(R.id.btnCreate2);
        Button btnCreate10 = findViewById(R.id.btnCreate10);
        Button btnJoin = findViewById(R.id.btnJoinRoom);

        btnCreate2.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, CreateRoomActivity.class);
            // CreateRoomActivity also falls back to 2 when this extra is missing.
            intent.putExtra("MAX_LIMIT", 2);
            startActivity(intent);
        });

        btnCreate10.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, CreateRoomActivity.class);
            intent.putExtra("MAX_LIMIT", 10);
            startActivity(intent);
        });

        // This screen is not finished, so it stays beneath the create and join screens.
        btnJoin.setOnClickListener(v -> {
            startActivity(new Intent(HomeActivity.this, JoinRoomActivity.class));
        });
    }
}
