/*
 * Stand-in for the device's native image decoder when it opens a picture file (a file:// or content:// URI):
 * Robolectric's legacy ImageDecoder shadow answers nCreate(FileDescriptor, boolean, Source) but not the SDK 31+
 * form with a length, which ImageView.setImageURI reaches through ContentResolver sources. This shadow reads
 * the file through the legacy shadow's stream decoder. Registered in src/test/resources/robolectric.properties;
 * a run in native graphics mode (the start run) keeps Robolectric's native decoder.
 */
package stubs.mono;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 31, shadowPicker = ShadowImageDecoderFile.Picker.class)
public class ShadowImageDecoderFile extends ShadowImageDecoder {
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowImageDecoderFile.class, ShadowNativeImageDecoder.class);
        }
    }

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
        return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
    }
}
