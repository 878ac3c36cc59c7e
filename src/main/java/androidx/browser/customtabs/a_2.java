package androidx.browser.customtabs;

/**
 * Trick counts of the current race (this project's own code): the race screen counts them each
 * step, the stage-complete panel shows them and the coins they earned.
 */
public final class a_2 {
    /** Front flips and back flips. */
    public static int a, b;
    /** Seconds with only the front wheel up (c), only the rear wheel up (d), both up (e); tenths. */
    public static float c, d, e;
    /** Coins for front flips, back flips, front air, rear air and air time. */
    public static int f, g, h, i, j;

    static final int FLIP_COINS = 50;
    static final int WHEEL_COINS_PER_SECOND = 10;
    static final int AIR_COINS_PER_SECOND = 5;
    /** A jump counts once both wheels stayed off the ground this long. */
    static final float MIN_JUMP = 0.3f;

    private static float frontAir, rearAir, airTime, jumpTime, jumpTurn, lastAngle;
    private static boolean flying;

    public static void reset() {
        a = b = f = g = h = i = j = 0;
        c = d = e = 0f;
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
            if (!flying) {
                flying = true;
                jumpTime = 0f;
                jumpTurn = 0f;
            } else {
                float turn = angle - lastAngle;
                turn -= (float) (Math.PI * 2) * Math.round(turn / (Math.PI * 2));
                jumpTurn += turn;
            }
            jumpTime += dt;
        } else {
            if (flying && jumpTime >= MIN_JUMP) {
                airTime += jumpTime;
                int flips = (int) ((Math.abs(jumpTurn) + Math.PI / 4) / (Math.PI * 2));
                if (jumpTurn > 0) b += flips; else a += flips;
            }
            flying = false;
            if (rearOnGround && !frontOnGround) frontAir += dt;
            if (frontOnGround && !rearOnGround) rearAir += dt;
        }
        lastAngle = angle;
        c = Math.round(frontAir * 10f) / 10f;
        d = Math.round(rearAir * 10f) / 10f;
        e = Math.round(airTime * 10f) / 10f;
        f = a * FLIP_COINS;
        g = b * FLIP_COINS;
        h = (int) (frontAir * WHEEL_COINS_PER_SECOND);
        i = (int) (rearAir * WHEEL_COINS_PER_SECOND);
        j = (int) (airTime * AIR_COINS_PER_SECOND);
    }

    /** Coins of all tricks so far. */
    public static int coins() {
        return f + g + h + i + j;
    }
}
