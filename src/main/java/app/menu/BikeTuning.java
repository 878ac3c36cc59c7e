/*
 * Holds bike physics parameters in one lazily created instance. getInstance seeds values, then
 * runs the four level setters at level 0, which replace every seeded spring, engine, handle and
 * tire value. Each setter maps a level from 0 to 15 to a factor from 0 to 1 and interpolates
 * linearly, some results scaled by scale as read at call time, so setScale must precede the
 * setters to matter. No code in this class writes the pose, offset or camera fields.
 */
package app.menu;

public final class BikeTuning {

    private static BikeTuning instance;
    /**
     * Read by the setters; below 1 it counts as 1 for stiffness, torque and grip, but travel uses
     * it unclamped.
     */
    private float scale = 1f;

    public float springStiffness = 1f;
    public float springDamping = 1f;
    public float springTravel = 1f;

    public float engineIdle = 1f;
    public float engineRedline = 1f;
    public float engineTorque = 1f;
    public float engineDrag = 10f;
    public float engineCutAngle = 0f; // radians

    public float leftHipAngle = 1.231491f;
    public float rightHipAngle = 1.2160512f;
    public float torsoLean = 0.031912565f;
    public float leftKneeAngle = -1.1233327f;
    public float rightKneeAngle = -1.1233325f;
    public float leftFootAngle = -0.56853664f;
    public float rightFootAngle = -0.5606594f;
    public float leftHandAngle = 0.0063779494f;
    public float rightHandAngle = 0.013940472f;
    public float leftElbowAngle = 0.5473478f;
    public float rightElbowAngle = 0.54726315f;
    public float leftShoulderAngle = 0.03496942f;
    public float rightShoulderAngle = 0.97919106f;
    public float headAngle = 0.9791969f;
    public float leftAnkleAngle = 0.31486472f;
    public float rightAnkleAngle = 0.31482005f;
    public float leftToeAngle = -0.5178909f;
    public float rightToeAngle = -0.5177615f;
    public float leftThighAngle = -1.3962634f;
    public float rightThighAngle = -1.3962634f;
    public float neckAngle = -0.34906584f;
    public float leftCalfAngle = -1.6580628f;
    public float rightCalfAngle = -1.6580628f;
    public float pitchOffset = 0f;
    public float rollOffset = 0f;
    public float yawOffset = 0f;
    public float leftPedalAngle = 1.4835298f;
    public float rightPedalAngle = 1.4835298f;
    public float pedalRestAngle = 0f;
    public float leftGripAngle = 0.6981317f;
    public float rightGripAngle = 0.6981317f;
    public float cameraOffsetX = 0f;
    public float cameraOffsetY = 0f;
    public float cameraOffsetZ = 0f;

    public static BikeTuning getInstance() {
        if (instance == null) {
            instance = new BikeTuning();
            instance.springStiffness = 3.8f;
            instance.springDamping = 2.0f;
            instance.springTravel = -40f;

            instance.engineIdle = 10f;
            instance.engineRedline = 10f;
            instance.engineTorque = 4f;
            instance.engineDrag = 8f;
            instance.engineCutAngle = 0.10471976f;

            instance.handleStiffness = 3f;
            instance.handleDamping = 5f;

            instance.tireBite = 1f;
            instance.tireWidth = 4f;
            instance.frontGrip = 0.3f;
            instance.rearGrip = 0.3f;

            // At scale 1 this gives stiffness 3, damping 4, travel -40, idle and redline 5, torque
            // 4, drag 6, cut angle PI/30, handle 3 and 3, bite 0.5, width 5, grip 0.7.
            instance.setSuspension(0);
            instance.setEngine(0);
            instance.setHandle(0);
            instance.setTire(0);

        }
        return instance;
    }

    public void setSuspension(int level) {
        // Any level outside 0 to 15, negatives included, is treated as 15.
        if (level < 0 || level > 15) level = 15;

        float factor = level / 15f;

        float stiff = 3f + factor * 0.5f;
        // Example: level 15 with scale 2 gives (3 + 0.5) × 2 = 7.
        springStiffness = (stiff * 1f) * Math.max(scale, 1f);

        float damp = 4f - factor * 2f;
        springDamping = damp;

        float travel = -40f - factor * 3f;
        // Example: level 15 with scale 0.5 gives -43 × 0.5 = -21.5.
        springTravel = travel * scale;
    }

    public void setEngine(int level) {
        if (level < 0 || level > 15) level = 15;

        float factor = level / 15f;

        float idle = 5f + factor * 5f;
        engineIdle = idle;
        engineRedline = idle;

        float torque = 4f + factor * 1f;
        // Keeps sqrt(scale) between 1 and 1.1: scale 1.44 gives 1.2, capped to 1.1; scale 0.5
        // gives 1.
        double torqueScale = Math.min(1.100000023841858, Math.max(Math.sqrt(scale), 1.0));
        engineTorque = (float) ((torque * 1f) * torqueScale);

        float drag = 6f - factor * 2f;
        engineDrag = drag;

        float degrees = 30f + factor * 60f;
        // Level 0 gives PI/30, the seeded 0.10471976, and level 15 gives PI/90, so the angle
        // shrinks as level rises.
        engineCutAngle = (float) (Math.PI / degrees);
    }

    public void setHandle(int level) {
        if (level < 0 || level > 15) level = 15;

        float factor = level / 15f;

        float stiff = 3f + factor * 3f;
        handleStiffness = stiff;

        float damp = 3f + factor * 4f;
        handleDamping = damp;
    }

    /**
     * Declared after the methods; getInstance overwrites these initial values through setTire and
     * setHandle.
     */
    public float tireBite = 1f;
    public float tireWidth = 1f;

    public float frontGrip = 1f;
    public float rearGrip = 1f;
    public float handleStiffness = 4f;
    public float handleDamping = 1f;
    public void setTire(int level) {
        if (level < 0 || level > 15) level = 15;

        float factor = level / 15f;

        float bite = 0.5f + factor * 2f; // 0.5 -> 2.5
        tireBite = bite;

        tireWidth = 5f + factor * 2f; // 5 -> 7

        float gripGain = factor * 0.6f;
        // Level 15 at scale 1 gives 0.7 - 0.6 = 0.1; at scale 2 it gives -0.5, which the checks
        // below raise to 0.
        float gripMax = 0.7f - gripGain * Math.max(scale, 1f);
        frontGrip = gripMax;
        rearGrip = gripMax;

        if (frontGrip < 0f) frontGrip = 0f;
        if (rearGrip < 0f) rearGrip = 0f;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        // Only stores the value; computed parameters keep their old values until a setter runs
        // again.
        this.scale = scale;
    }
}
