/*
 * Stand-in for the device's media framework reading the app's sound clips: Robolectric's MediaPlayer
 * only prepares a source it has been told about, so MediaPlayer.create(context, R.raw.x) (SoundController
 * reads each clip's length at start) would return null. This tells it every WAV clip in res/raw, with the
 * length its header gives. Called by ShadowMainApplication before the app starts.
 */
package stubs.host;

import android.content.Context;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

final class RawMedia {
    private RawMedia() {
    }

    static void register(Context context) throws Exception {
        for (Field field : Class.forName(context.getPackageName() + ".R$raw").getFields()) {
            int id = field.getInt(null);
            try (InputStream in = context.getResources().openRawResource(id)) {
                long ms = wavMillis(new DataInputStream(in));
                if (ms < 0) continue;
                ShadowMediaPlayer.addMediaInfo(
                        DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
                        new ShadowMediaPlayer.MediaInfo((int) ms, 0));
            }
        }
    }

    /** Length of a RIFF/WAVE clip from its fmt byte rate and data size; -1 when the stream is no WAV. */
    private static long wavMillis(DataInputStream in) throws IOException {
        byte[] tag = new byte[4];
        if (in.readNBytes(tag, 0, 4) < 4 || !"RIFF".equals(new String(tag, "US-ASCII"))) return -1;
        in.skipBytes(4);
        in.readFully(tag);
        if (!"WAVE".equals(new String(tag, "US-ASCII"))) return -1;
        long byteRate = 0;
        while (true) {
            in.readFully(tag);
            long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
            String chunk = new String(tag, "US-ASCII");
            if (chunk.equals("data")) return byteRate == 0 ? -1 : size * 1000 / byteRate;
            if (chunk.equals("fmt ")) {
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
                in.skipBytes((int) (size - 12 + (size & 1)));
            } else {
                in.skipBytes((int) (size + (size & 1)));
            }
        }
    }
}
