/*
 * Plays the video whose path or URL arrives in the "video" extra. Playback starts as soon as the
 * layout is set, and the close button finishes the screen.
 */
package com.fenvidex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.R;

public class VideoPlayActivity extends AppCompatActivity {
ImageView close;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        VideoView videoView =findViewById(R.id.video);
        // A missing extra passes null to setVideoPath.
        videoView.setVideoPath(getIntent().getStringExtra("video"));
        videoView.start();


        close=findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             finish();
            }
        });

    }


}
