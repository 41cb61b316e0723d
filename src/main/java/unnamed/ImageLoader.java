package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads image resources once and keeps them for the following calls.
 * <p>
 * The menu asks for its images on every painted frame, so each path is read from the jar only the
 * first time.
 */
public final class ImageLoader {

    /** Images already loaded, keyed by resource path. */
    private static Hashtable cache = new Hashtable();

    /**
     * Returns the image of a resource, loading it on the first call.
     *
     * @param path  resource path, for example {@code /menu/topbar.png}.
     * @return the image.
     * @throws RuntimeException when the resource can't be read.
     */
    public static Image load(String path) {
        Image img = (Image) cache.get(path);
        if (img == null) {
            try {
                img = Image.createImage(path);
            } catch (IOException e) {
                // The checked exception becomes unchecked so that static initialisers such as the
                // Fonts fields need no try. The original message is dropped.
                throw new RuntimeException("no image " + path);
            }
            // Only successful loads are cached, so a failed path is read again on the next call.
            cache.put(path, img);
        }
        return img;
    }
}
