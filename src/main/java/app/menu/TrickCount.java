package app.menu;

/**
 * Trick counts of the current race: the race screen counts them each
 * step, the stage-complete panel shows them and the coins they earned.
 */
public final class TrickCount {
    /** Front flips and back flips. */
    public static int frontFlips, backFlips;
    /** Seconds with only the front wheel up, only the rear wheel up, both up; tenths. */
    public static float frontAirSeconds, rearAirSeconds, airSeconds;
    /** Coins for front flips, back flips, front air, rear air and air time. */
    public static int frontFlipCoins, backFlipCoins, frontAirCoins, rearAirCoins, airTimeCoins;

    static final int FLIP_COINS = 50;
    static final int WHEEL_COINS_PER_SECOND = 10;
    static final int AIR_COINS_PER_SECOND = 5;
    /** A jump counts once both wheels stayed off the ground this long. */
    static final float MIN_JUMP = 0.3f;

    private static float frontAir, rearAir, airTime, jumpTime, jumpTurn, lastAngle;
    private static boolean flying;

    /**
     * Call at race start. lastAngle is not reset because it is set again before any jump reads it.
     */
    public static void reset() {
        frontFlips = backFlips = frontFlipCoins = backFlipCoins = frontAirCoins = rearAirCoins = airTimeCoins = 0;
        frontAirSeconds = rearAirSeconds = airSeconds = 0f;
        frontAir = rearAir = airTime = jumpTime = jumpTurn = 0f;
        flying = false;
    }

    /**
     * One step of the bike: dt seconds passed, the wheels touch the ground or not, angle is the
     * frame's angle in radians (counter-clockwise). A jump ends when a wheel lands: its turn in
     * whole turns (less an eighth) gives back flips (counter-clockwise, riding right) or front flips.
     */
    public static void count(float dt, boolean rearOnGround, boolean frontOnGround, float angle) {
        if (!rearOnGround && !frontOnGround) {
            // The first airborne step adds no turn, since lastAngle still holds the angle from the
            // ground.
            if (!flying) {
                flying = true;
                jumpTime = 0f;
                jumpTurn = 0f;
            } else {
                float turn = angle - lastAngle;
                // Wraps each step into -π..π so crossing the ±π seam is not counted as a whole
                // turn. For example, 3.1 to -3.1 gives -6.2, which wraps to 0.083.
                turn -= (float) (Math.PI * 2) * Math.round(turn / (Math.PI * 2));
                jumpTurn += turn;
            }
            jumpTime += dt;
        } else {
            // Hops shorter than MIN_JUMP add neither air time nor flips.
            if (flying && jumpTime >= MIN_JUMP) {
                airTime += jumpTime;
                // Adding an eighth of a turn counts a flip from 7/8 of a turn on. For example, 5.6
                // rad gives (5.6 + 0.785) / 6.283 = 1.02, which is one flip.
                int flips = (int) ((Math.abs(jumpTurn) + Math.PI / 4) / (Math.PI * 2));
                if (jumpTurn > 0) backFlips += flips; else frontFlips += flips;
            }
            flying = false;
            // The step on which one wheel lands also counts as one-wheel time while the other
            // wheel is still up.
            if (rearOnGround && !frontOnGround) frontAir += dt;
            if (frontOnGround && !rearOnGround) rearAir += dt;
        }
        lastAngle = angle;
        // Rounded to tenths for display, so 1.26 s shows as 1.3.
        frontAirSeconds = Math.round(frontAir * 10f) / 10f;
        rearAirSeconds = Math.round(rearAir * 10f) / 10f;
        airSeconds = Math.round(airTime * 10f) / 10f;
        // Coins are recomputed from the totals on every step, so nothing is added twice. Wheel
        // coins are truncated: 2.39 s on one wheel gives 23.
        frontFlipCoins = frontFlips * FLIP_COINS;
        backFlipCoins = backFlips * FLIP_COINS;
        frontAirCoins = (int) (frontAir * WHEEL_COINS_PER_SECOND);
        rearAirCoins = (int) (rearAir * WHEEL_COINS_PER_SECOND);
        airTimeCoins = (int) (airTime * AIR_COINS_PER_SECOND);
    }

    /** Coins of all tricks so far. */
    public static int coins() {
        return frontFlipCoins + backFlipCoins + frontAirCoins + rearAirCoins + airTimeCoins;
    }
}
