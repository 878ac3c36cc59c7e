/*
 * Drives the static TrickCount counters one physics step at a time, as a race would. Each count
 * call passes the step time, two ground-contact flags (rear first, then front, judging by the
 * wheelie cases) and the bike's total turn in radians. Flips and air time are credited when the
 * bike lands, while one-wheel time adds up step by step. reset runs before each test because the
 * counters are static.
 */
package app.menu;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Trick counting of the race: flips and air time on landing, one-wheel time while it lasts. */
public class TrickCountTest {
    /**
     * Each step is one frame at 60 frames a second.
     */
    private static final float STEP = 1f / 60f;

    @Before
    public void newRace() {
        TrickCount.reset();
    }

    /** Both wheels off the ground for the given seconds while the bike turns by turns, then a landing step. */
    private static void jump(float seconds, float turns) {
        // 1.5 s gives round(1.5 / STEP) = 90 airborne steps, with the angle rising evenly to turns
        // × 2π. The grounded step after them, at the final angle, is the landing.
        int steps = Math.round(seconds / STEP);
        for (int i = 1; i <= steps; i++) {
            TrickCount.count(STEP, false, false, (float) (turns * Math.PI * 2 * i / steps));
        }
        TrickCount.count(STEP, true, true, (float) (turns * Math.PI * 2));
    }

    @Test
    public void aFullTurnInTheAirIsABackFlipCounterClockwiseAndAFrontFlipClockwise() {
        // +1 turn counts as one back flip and −2 turns as two front flips. That makes 3 flips
        // worth 3 × FLIP_COINS, and 1.5 s + 2 s = 3.5 s of air time.
        jump(1.5f, 1f);
        assertEquals(1, TrickCount.backFlips);
        assertEquals(0, TrickCount.frontFlips);
        jump(2f, -2f);
        assertEquals(2, TrickCount.frontFlips);
        assertEquals(1, TrickCount.backFlips);
        assertEquals(3 * TrickCount.FLIP_COINS, TrickCount.frontFlipCoins + TrickCount.backFlipCoins);
        assertEquals(3.5f, TrickCount.airSeconds, 0.05f);
    }

    @Test
    public void aTurnShortOfSevenEighthsIsNoFlip() {
        // 0.8 of a turn is below seven eighths, so no flip is counted, but the 1.5 s in the air
        // still counts.
        jump(1.5f, 0.8f);
        assertEquals(0, TrickCount.frontFlips + TrickCount.backFlips);
        assertEquals(1.5f, TrickCount.airSeconds, 0.05f);
    }

    @Test
    public void aHopShorterThanTheMinimumJumpCountsNoAirTime() {
        // 0.2 s is 12 steps, below the minimum jump, so there is no air time and no coins.
        jump(0.2f, 0f);
        assertEquals(0f, TrickCount.airSeconds, 0f);
        assertEquals(0, TrickCount.coins());
    }

    @Test
    public void oneWheelTimeGoesToFrontOrRearAirWithItsCoins() {
        // 120 steps with the front wheel up make 2 s, and 60 steps with the rear wheel up make 1
        // s. Full air time stays 0, and the coin checks allow 1 for rounding.
        for (int i = 0; i < 120; i++) {
            TrickCount.count(STEP, true, false, 0.4f); // wheelie: front wheel up
        }
        for (int i = 0; i < 60; i++) {
            TrickCount.count(STEP, false, true, -0.3f); // rear wheel up
        }
        assertEquals(2f, TrickCount.frontAirSeconds, 0.05f);
        assertEquals(1f, TrickCount.rearAirSeconds, 0.05f);
        assertEquals(0f, TrickCount.airSeconds, 0f);
        assertEquals(2 * TrickCount.WHEEL_COINS_PER_SECOND, TrickCount.frontAirCoins, 1);
        assertEquals(TrickCount.WHEEL_COINS_PER_SECOND, TrickCount.rearAirCoins, 1);
        TrickCount.reset();
        assertEquals(0, TrickCount.coins());
        assertEquals(0f, TrickCount.frontAirSeconds, 0f);
    }
}
