/*
 * Base canvas for a game screen: showNotify sets up the shared screen and ground line, then starts
 * a thread that ticks, renders and flushes about every 42 ms until the screen is hidden or shown
 * again. Subclasses supply tick, render and restart. The helpers draw the score line and a result
 * panel that restarts the round on FIRE, and they play one sound at a time.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class BaseScreen extends GameCanvas implements Runnable {
    // One tick and frame every 42 ms.
    private static final int FRAME_TIME = 42;
    // Transforms for a quarter turn 0..3.
    private static final int[] QUARTER_TURNS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270
    };

    // The ground line: the scene stands above it, the score line below it.
    protected int baseY;

    // Each player's score, shown by the result panel.
    final int[] results;

    // The loop's thread while the screen is shown.
    private volatile Thread loop;

    // The sound that plays and the time its length runs out.
    private Player player;
    private long soundEnd;

    protected BaseScreen(int players) {
        super(false);
        results = new int[players];
    }

    public abstract void render(Graphics g);

    public abstract void tick();

    public abstract void restart();

    public void onShow() {
        GameUtil.setScreen(this);
        // Leaves one font line plus 4 px at the bottom for the score line; a 320 px screen with a
        // 16 px font gives 300.
        baseY = getHeight() - Font.getDefaultFont().getHeight() - 4;
    }

    protected int centerX() {
        return GameUtil.getScreenWidth() / 2;
    }

    protected void showNotify() {
        // Runs before the thread starts, so the first tick already sees baseY and GameUtil's
        // screen.
        onShow();
        loop = new Thread(this);
        loop.start();
    }

    protected void hideNotify() {
        // The loop compares this field with its own thread, so clearing it ends the running loop
        // after its current frame; a later show starts a fresh thread.
        loop = null;
    }

    public void run() {
        Graphics g = getGraphics();
        GameUtil.graphics = g;
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            tick();
            render(g);
            flushGraphics();
            // A frame that took longer than 42 ms is followed at once by the next one, with no
            // sleep.
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected void drawScore(Graphics g, int last, int total) {
        g.setColor(0x000000);
        g.drawString("Last " + last + "   Total " + total, centerX(), baseY + 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected void showResult(int player, int score) {
        // player counts from 1, and the score lands where drawResult's loop prints it.
        results[player - 1] = score;
        // A FIRE pressed before the panel shows does not close it.
        GameUtil.isActionPressed();
    }

    protected void updateResult() {
        if (GameUtil.isActionPressed()) {
            restart();
        }
    }

    protected void drawResult(Graphics g) {
        int lineHeight = Font.getDefaultFont().getHeight();
        // One line per player plus the prompt line, with a 4 px margin above and below; one player
        // and 16 px lines give 40, centred between the top and baseY.
        int height = (results.length + 1) * lineHeight + 8;
        int y = (baseY - height) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(centerX() - 60, y, 120, height);
        g.setColor(0x000000);
        g.drawRect(centerX() - 60, y, 120, height);
        y += 4;
        for (int i = 0; i < results.length; i++) {
            y += lineHeight;
            g.drawString("Total " + results[i], centerX(), y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.drawString("FIRE: again", centerX(), y + lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // Plays sound resource id. A sound runs its length in ms unless a later one has the
    // flag set; a later one without the flag is skipped meanwhile.
    protected void playSound(int id, int length, boolean cut) {
        long now = System.currentTimeMillis();
        if (now < soundEnd && !cut) {
            return;
        }
        soundEnd = now + length;
        try {
            if (player != null) {
                // Closing the previous player first keeps only one sound playing.
                player.close();
            }
            InputStream in = getClass().getResourceAsStream("/" + id + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.start();
        } catch (Exception e) {
            // No audio out: the game goes on without sound.
            player = null;
        }
    }

    // Draws sprite 17 turned by angle (1024 a full turn) to the nearest quarter turn.
    static void drawRotated(int x, int y, int angle, int anchor) {
        // Adding an eighth of a turn rounds to the nearest quarter, and & 3 wraps the result into
        // 0..3, also for negative angles: 300 gives 428 >> 8 = 1, a 90 degree turn, and -200 gives
        // -1 & 3 = 3.
        int quarter = ((angle + 128) >> 8) & 3;
        GameUtil.drawTransformed(GameUtil.graphics, 17, x, y, QUARTER_TURNS[quarter], anchor);
    }
}
