package game.physics;

import net.dermetfan.gdx.physics.box2d.Breakable;

/**
 * Callback of the bridges' breakable joints: lets every strained joint break and be destroyed.
 */
final class JointBreakHandler extends Breakable.Callback.Adapter {
}
