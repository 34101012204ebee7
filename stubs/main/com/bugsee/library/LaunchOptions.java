// Stand-in for com.bugsee.library.LaunchOptions (Bugsee SDK launch options), which the served
// bugsee-android 1.12.3 lacks: the members MainApplication calls (Video.setVideoMode). It keeps what it is
// given for Bugsee.launch(Application, String, LaunchOptions).
package com.bugsee.library;

import com.bugsee.library.data.VideoMode;

public class LaunchOptions {

    public final VideoOptions Video = new VideoOptions();

    public static class VideoOptions {
        private VideoMode videoMode = VideoMode.None;

        public void setVideoMode(VideoMode videoMode) {
            this.videoMode = videoMode;
        }
    }
}
