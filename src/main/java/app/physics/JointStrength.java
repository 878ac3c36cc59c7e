package app.physics;

import com.badlogic.gdx.math.Vector2;

import net.dermetfan.gdx.physics.box2d.Breakable;

/**
 * The resistance of a breakable joint: a Breakable.Manager that strains the world destroys the
 * joint when its reaction force or torque goes past these values.
 */
public class JointStrength extends Breakable {
    public JointStrength(Vector2 reactionForceResistance, float reactionForceLength2Resistance, float reactionTorqueResistance) {
        super(reactionForceResistance, reactionForceLength2Resistance, reactionTorqueResistance);
    }

    public float getForceResistance() {
        return getReactionForceLength2Resistance();
    }

    public float getTorqueResistance() {
        return getReactionTorqueResistance();
    }

    public void setBreakHandler(Breakable.Callback callback) {
        setCallback(callback);
    }
}
