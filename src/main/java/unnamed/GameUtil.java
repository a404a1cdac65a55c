/*
 * Static helpers shared by the screens. The shown canvas and its loop's graphics, both set by
 * BaseScreen, back the screen size, FIRE and drawing calls, so those calls need a screen to be
 * shown first. The class also has cached-sprite drawing, a row-by-row gradient, random ints and a
 * sine scaled to integers.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

final class GameUtil {
    private static final Random random = new Random();

    // The screen that is shown, and the graphics its running render got.
    private static GameCanvas screen;
    static Graphics graphics;

    private GameUtil() {
    }

    static void setScreen(GameCanvas canvas) {
        screen = canvas;
    }

    static int getScreenWidth() {
        return screen.getWidth();
    }

    static int getScreenHeight() {
        return screen.getHeight();
    }

    // Fills x1..x2, y1..y2 from argb1 at the top to argb2 at the bottom.
    static void fillGradient(Graphics g, int x1, int y1, int x2, int y2, int argb1, int argb2) {
        int h = y2 - y1;
        for (int i = 0; i < h; i++) {
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int from = (argb1 >> shift) & 0xFF;
                int to = (argb2 >> shift) & 0xFF;
                // Each of the low three bytes runs linearly from the top colour to the bottom
                // colour, and the top byte is dropped. A channel from 0x00 to 0xFF over 4 rows
                // gives 0, 63, 127 and 191, and row y2 itself is not drawn.
                color |= (from + (to - from) * i / h) << shift;
            }
            g.setColor(color);
            g.drawLine(x1, y1 + i, x2 - 1, y1 + i);
        }
    }

    // From min up to, not including, max. Math.abs keeps a range given the other way
    // round (min above max) from throwing.
    static int randomInt(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min));
    }

    static void drawSprite(Graphics g, int id, int x, int y, boolean mirror, int anchor) {
        drawTransformed(g, id, x, y, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, anchor);
    }

    // Draws the whole of sprite id with a Sprite.TRANS_ transform.
    static void drawTransformed(Graphics g, int id, int x, int y, int transform, int anchor) {
        Image image = ImageUtil.getImage(id);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    static void drawFrame(int id, int x, int y, int anchor) {
        drawSprite(graphics, id, x, y, false, anchor);
    }

    // FIRE held now or pressed since the last call.
    static boolean isActionPressed() {
        // GameCanvas latches a press until getKeyStates is read, so each call also clears it.
        return (screen.getKeyStates() & GameCanvas.FIRE_PRESSED) != 0;
    }

    // 1024 times the sine; 1024 is a full turn.
    static int sin(int angle) {
        // Angle 256 is a quarter turn and gives 1024.
        return (int) (Math.sin(angle * Math.PI / 512) * 1024);
    }

    static long sqrt(long n) {
        return (long) Math.sqrt(n);
    }
}
