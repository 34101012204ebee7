/*
 * Stand-in for the device's native image decoder when it opens a picture file (a file:// or content:// URI):
 * Robolectric's legacy ImageDecoder shadow answers nCreate(FileDescriptor, boolean, Source) but not the SDK 31+
 * form with a length, which ImageView.setImageURI reaches through ContentResolver sources. This shadow reads
 * the file through the legacy shadow's stream decoder. Registered in src/test/resources/robolectric.properties.
 */
package stubs.mono;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 31)
public class ShadowImageDecoderFile extends ShadowImageDecoder {
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
        return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
    }
}
