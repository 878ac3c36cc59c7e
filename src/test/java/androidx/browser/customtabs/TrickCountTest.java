package androidx.browser.customtabs;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Trick counting of the race: flips and air time on landing, one-wheel time while it lasts. */
public class TrickCountTest {
    private static final float STEP = 1f / 60f;

    @Before
    public void newRace() {
        a_2.reset();
    }

    /** Both wheels off the ground for the given seconds while the bike turns by turns, then a landing step. */
    private static void jump(float seconds, float turns) {
        int steps = Math.round(seconds / STEP);
        for (int i = 1; i <= steps; i++) {
            a_2.count(STEP, false, false, (float) (turns * Math.PI * 2 * i / steps));
        }
        a_2.count(STEP, true, true, (float) (turns * Math.PI * 2));
    }

    @Test
    public void aFullTurnInTheAirIsABackFlipCounterClockwiseAndAFrontFlipClockwise() {
        jump(1.5f, 1f);
        assertEquals(1, a_2.b);
        assertEquals(0, a_2.a);
        jump(2f, -2f);
        assertEquals(2, a_2.a);
        assertEquals(1, a_2.b);
        assertEquals(3 * a_2.FLIP_COINS, a_2.f + a_2.g);
        assertEquals(3.5f, a_2.e, 0.05f);
    }

    @Test
    public void aTurnShortOfSevenEighthsIsNoFlip() {
        jump(1.5f, 0.8f);
        assertEquals(0, a_2.a + a_2.b);
        assertEquals(1.5f, a_2.e, 0.05f);
    }

    @Test
    public void aHopShorterThanTheMinimumJumpCountsNoAirTime() {
        jump(0.2f, 0f);
        assertEquals(0f, a_2.e, 0f);
        assertEquals(0, a_2.coins());
    }

    @Test
    public void oneWheelTimeGoesToFrontOrRearAirWithItsCoins() {
        for (int i = 0; i < 120; i++) {
            a_2.count(STEP, true, false, 0.4f); // wheelie: front wheel up
        }
        for (int i = 0; i < 60; i++) {
            a_2.count(STEP, false, true, -0.3f); // rear wheel up
        }
        assertEquals(2f, a_2.c, 0.05f);
        assertEquals(1f, a_2.d, 0.05f);
        assertEquals(0f, a_2.e, 0f);
        assertEquals(2 * a_2.WHEEL_COINS_PER_SECOND, a_2.h, 1);
        assertEquals(a_2.WHEEL_COINS_PER_SECOND, a_2.i, 1);
        a_2.reset();
        assertEquals(0, a_2.coins());
        assertEquals(0f, a_2.c, 0f);
    }
}
