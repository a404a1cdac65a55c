/*
 * Loads sprite images from the JAR by number and keeps each one in a table, so every later draw of
 * the same number reuses one Image.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

final class ImageUtil {
    // Sprites loaded so far, by number.
    private static final Hashtable images = new Hashtable();

    private ImageUtil() {
    }

    // Loads sprite id from the JAR once, as /id.png, and keeps it.
    static Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                // A failed load is not stored, so the next call tries again.
                throw new RuntimeException("sprite " + id + ": " + e);
            }
            images.put(key, image);
        }
        return image;
    }

    static int getSpriteSize(int id) {
        return getImage(id).getWidth();
    }

    static Image createImage(int w, int h) {
        return Image.createImage(w, h);
    }
}
