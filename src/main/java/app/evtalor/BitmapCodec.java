/*
 * Converts bitmaps to and from Base64 text: encoding compresses to lossless PNG first, and
 * decoding turns the text back into bytes and lets BitmapFactory rebuild the image.
 */
package app.evtalor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapCodec {

    public static String encodeToBase64(final Bitmap image) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        final byte[] byteArrayImage = baos.toByteArray();
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    /**
     * An empty string, or any decode error, returns null rather than throwing.
     */
    public static Bitmap decodeBase64(String input) {
        Bitmap bitmap;
        try {
            if (input == null || !input.isEmpty()) {
                final byte[] decodedByte = Base64.decode(input, 0);
                return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
            }
            bitmap = null;
        } catch (Throwable e) {
            bitmap = null;
        }
        return bitmap;
    }

}
