// Stand-in for com.bugsee.library.LaunchOptions (Bugsee SDK launch options), which the served bugsee-android
// 1.12.3 lacks: only the video options the project sets (Video.setVideoMode); kept for Bugsee.launch to read.
package com.bugsee.library;

import com.bugsee.library.data.VideoMode;

public class LaunchOptions {
    public final VideoOptions Video = new VideoOptions();

    public static class VideoOptions {
        private VideoMode videoMode;

        public void setVideoMode(VideoMode videoMode) { this.videoMode = videoMode; }

        public VideoMode getVideoMode() { return videoMode; }
    }
}
