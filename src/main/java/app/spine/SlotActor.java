package app.spine;

import game.physics.ParticleFx;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.esotericsoftware.spine.Skeleton;

/**
 * What a SpineWidget reads from one slot's name "type,name,textKey,align,fontType,value", plus the
 * slot's particle effect, camera and skeleton.
 */
public class SlotActor {
   /** 2 button, 3 text, 4 particle, 5 level bar segment, 6 rotating, 7 selectable button, 8 volume bar segment, 9 toggled region; 0 plain. */
   public int type;
   /** Action id of a button, group name of a bar (digits stripped), effect name of a particle. */
   public String name;
   /** Localized key of the text drawn on the slot; null draws none. Particle slots: the effect file. */
   public String textKey;
   /** Text that wins over the callback's lookup of textKey. */
   public String text;
   /** 1 L, 2 R, 3 C, 4 T, 5 B, 6 TL, 7 TR, 8 BL, 9 BR. Particle slots: 1 starts the effect at once. */
   public int align;
   /**
    * Handed to FontRenderer, which draws every font type with the same single font.
    */
   public int fontType;
   /** Text or particle scale, degrees per second for rotating slots, segment index for bars. */
   public float value;
   /** BarSetting.code of the setting a bar shows; -1 for none. */
   public int barType = -1;
   public ParticleFx particle;
   public OrthographicCamera camera;
   public Skeleton skeleton;
}
