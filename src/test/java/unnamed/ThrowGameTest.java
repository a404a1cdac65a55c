/*
 * Starts the MIDlet once in a headless emulator and runs the tests in name order on that one game,
 * each test taking the round over as the one before left it. Private ThrowGame fields are read by
 * reflection. hit, fire and the waits drive the game in real time, so the asserts depend on the
 * game loop's 42 ms ticks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game through the MIDlet as the emulator starts it, pressing FIRE as the emulator
 * does. ThrowGame's fields are only read, to time throws and to see the round's state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThrowGameTest {
    private static Display display;
    private static DisplayAccess displayAccess;
    private static ThrowGame game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", GameMIDlet.class.getName()});
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null, 10000);
        display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        displayAccess = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        game = (ThrowGame) display.getCurrent();
        // Waits until the first piece reaches stage 3, the stage hit waits for before it throws.
        waitUntil(() -> stage() == 3, 10000);
    }

    @Test
    public void test1StartShowsTheSkyAboveBaseY() {
        assertSame(game, display.getCurrent());
        Image frame = Image.createImage(game.getWidth(), game.getHeight());
        // Paints a copy of the current frame into an image so its pixels can be read.
        game.paint(frame.getGraphics());
        int[] top = new int[1];
        int[] low = new int[1];
        frame.getRGB(top, 0, 1, 2, 0, 1, 1);
        // Reads x 2 at the top row and at 51 px above the ground line.
        frame.getRGB(low, 0, 1, 2, game.baseY - 51, 1, 1);
        assertEquals(0x7EA7D5, top[0] & 0xFFFFFF);
        // Near the sky's lower colour, 0xCDE2F3, where it meets the water
        assertTrue(Integer.toHexString(low[0]), (low[0] & 0xFF) > 0xE8 && (low[0] >> 16 & 0xFF) > 0xC4);
    }

    @Test
    public void test2MissSwingsTheSamePieceAgain() {
        int piece = intField("activeSlot");
        int total = intField("totalScore");
        // Letting the piece run through stage 3 to 4 without FIRE is a miss: the piece and the
        // total stay, and the piece comes back to stage 3.
        waitUntil(() -> stage() == 3, 10000);
        waitUntil(() -> stage() == 4, 10000);
        assertEquals(piece, intField("activeSlot"));
        assertEquals(total, intField("totalScore"));
        waitUntil(() -> stage() == 3, 5000);
        assertEquals(piece, intField("activeSlot"));
    }

    @Test
    public void test3ThrowAndHitScores() {
        int piece = intField("activeSlot");
        int total = intField("totalScore");
        hit();
        int last = intField("lastScore");
        assertTrue("score " + last, last >= 956 && last <= 1000);
        assertEquals(total + last, intField("totalScore"));
        assertEquals(piece + 1, intField("activeSlot"));
    }

    @Test
    public void test4RoundEndShowsTheTotal() throws Exception {
        // Every show of the screen starts a new round.
        display.setCurrent(new Form("away"));
        Thread.sleep(300);
        display.setCurrent(game);
        waitUntil(() -> intField("totalScore") == 0 && intField("activeSlot") == 0, 5000);
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            hit();
            sum += intField("lastScore");
        }
        // The test expects the round to end after ten hits, on scene 1, where results holds the
        // total.
        waitUntil(() -> intField("gameScene") == 1, 3000);
        assertEquals(sum, game.results[0]);
        assertEquals(sum, intField("totalScore"));
    }

    @Test
    public void test5FireOnResultStartsANewRound() {
        // Test4 left the round on scene 1; the loop only hits if it did not.
        while (intField("gameScene") != 1) {
            hit();
        }
        fire();
        waitUntil(() -> intField("gameScene") == 2, 3000);
        assertEquals(0, intField("totalScore"));
        assertEquals(0, intField("activeSlot"));
    }

    /** Throws at the active piece, timed to meet it as it falls, until a hit lands it. */
    private static void hit() {
        int piece = intField("activeSlot");
        for (int tries = 0; tries < 6; tries++) {
            // Throws only while the piece is at stage 3, its velocity is not negative, ballPhase
            // is 0 and slot 2's fourth byte is 1.
            waitUntil(() -> stage() == 3 && intField("velocity") >= 0 && intField("ballPhase") == 0
                    && slot(2)[3] == 1, 10000);
            // Steps the fall ahead, one every two ticks, to when the piece is near the row
            // where the ball crosses its column.
            int y = Array.getShort(field("targetPos"), 1);
            int velocity = intField("velocity");
            long stepTime = longField("moveTime");
            // From y 0 and velocity 0 with baseY 300, y grows 2, 6, 12, and so on up to n(n+1), so
            // 15 steps reach 240 and stepTime moves 1260 ms ahead.
            while (y < game.baseY - 60) {
                velocity += 2000;
                y += velocity / 1000;
                stepTime += 84;
            }
            // The ball flies about 300 ms from the poll that takes FIRE, one every three ticks.
            long poll = ((long[]) field("slotTime"))[2] + 126;
            // Takes the first poll, spaced 126 ms from slot 2's time, that is no earlier than 300
            // ms before the piece gets there.
            while (poll < stepTime - 300) {
                poll += 126;
            }
            // Pressing 40 ms early makes the press latch before that poll reads it.
            sleepUntil(poll - 40);
            fire();
            waitUntil(() -> stage() != 3 || intField("activeSlot") != piece, 3000);
            // A return to stage 3 means a miss and another try; stage 6 or a new active piece
            // counts as a hit.
            waitUntil(() -> stage() == 6 || stage() == 3 || intField("activeSlot") != piece, 5000);
            if (stage() != 3) {
                // Then waits for the next piece, or for the round to leave scene 2 after the last
                // one.
                waitUntil(() -> intField("activeSlot") != piece || intField("gameScene") != 2, 3000);
                return;
            }
        }
        throw new AssertionError("no hit in six throws");
    }

    private static void fire() {
        int code = game.getKeyCode(Canvas.FIRE);
        // Press and release go through the emulator's display as a real key would; the press stays
        // latched, so releasing at once still lets the game see FIRE.
        displayAccess.keyPressed(code);
        displayAccess.keyReleased(code);
    }

    private static int stage() {
        // The stage of the active piece, from the itemStage byte array indexed by activeSlot.
        return Array.getByte(field("itemStage"), intField("activeSlot"));
    }

    private static byte[] slot(int index) {
        return ((byte[][]) field("group"))[index];
    }

    private static int intField(String name) {
        return ((Number) field(name)).intValue();
    }

    private static long longField(String name) {
        return ((Number) field(name)).longValue();
    }

    private static Object field(String name) {
        try {
            Field field = ThrowGame.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleepUntil(long time) {
        long rest = time - System.currentTimeMillis();
        if (rest > 0) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void waitUntil(BooleanSupplier condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Polls every 5 ms; a condition still false after the timeout fails the test.
            sleepUntil(System.currentTimeMillis() + 5);
        }
    }
}
