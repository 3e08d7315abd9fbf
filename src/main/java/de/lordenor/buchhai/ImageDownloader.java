package de.lordenor.buchhai;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/*************************************************************************************************
 *  Klasse zum laden der Bilder von der online-Plattform
 *
 ************************************************************************************************/

class ImageDownloader {

    private static BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Read once when the class is loaded, so BookDownloader.context must already be set before
     * ImageDownloader is first used.
     */
    public static Bitmap defaultBitmap = BitmapFactory.decodeResource(BookDownloader.context.getResources(), R.drawable.default_book);

    // Öffnen eines Streams, um das Bild von der Seite laden zu können.
    // Bei 'FileNotFound' wird ein default-Bild verwendet.
    public static Bitmap download(String url) {

        // Decodes at half width and height, e.g. 400x600 becomes 200x300, a quarter of the pixels.
        options.inSampleSize = 2;
        Bitmap bitmap;

        try {

            InputStream in = new URL(url).openStream();
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

        } catch (IOException e) {

            // Only an IOException switches to the default bitmap.
            Log.w("ImageDownloader", "File not found: " + e.getMessage());

            bitmap = defaultBitmap;

        }

        return bitmap;
    }

}
