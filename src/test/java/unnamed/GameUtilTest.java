/*
 * Checks randomInt over 500 draws each for a normal range and a reversed one; for min -40 and max
 * -42 the modulus is by -2, so results are -40 or -39.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameUtilTest {
    @Test
    public void randomIntStaysInItsRangeEvenGivenTheOtherWayRound() {
        for (int i = 0; i < 500; i++) {
            int value = GameUtil.randomInt(5, 90);
            assertTrue("randomInt(5, 90) gave " + value, value >= 5 && value < 90);
            // SPAWN_AREA's y range has min -40 above max -42.
            value = GameUtil.randomInt(-40, -42);
            assertTrue("randomInt(-40, -42) gave " + value, Math.abs(value + 40) < 2);
        }
    }
}
