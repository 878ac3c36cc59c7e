/*
 * Holds angle limits converted once from degrees to radians; pitch spans -10 to 5 degrees and lean
 * -20 to 5.
 */
package app.menu;

final class AngleConstants {
    static final float minPitchAngle = (float) Math.toRadians(-10);
    static final float maxPitchAngle = (float) Math.toRadians(5);
    static final float maxLeanAngle = (float) Math.toRadians(5);
    static final float levelAngle = (float) Math.toRadians(0);
    static final float minLeanAngle = (float) Math.toRadians(-20);
    static final float minWheelieAngle = (float) Math.toRadians(-20);
}
