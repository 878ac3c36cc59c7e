package app.spine;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.Slot;

import java.util.ArrayList;
import java.util.List;

/**
 * Input for a screen's SpineWidgets: a press on a button slot calls onFocus, releasing it over the
 * same slot calls onClick and then onAction with the slot's name. Also plays and stops the
 * widgets' animations together.
 */
public abstract class ButtonListener implements InputProcessor {
   private final List<SpineWidget> widgets = new ArrayList<SpineWidget>();
   private Slot pressed;
   private SpineWidget pressedWidget;
   private final Color pressedColor = new Color();

   public abstract boolean onAction(String id);

   public void onFocus(String id) {
   }

   public void onClick(String id) {
   }

   public void add(SpineWidget widget) {
      widgets.add(widget);
   }

   public void clear() {
      widgets.clear();
      // With the press dropped, a later touchUp neither restores nor clicks a slot of a removed
      // widget.
      pressed = null;
   }

   public List<SpineWidget> getWidgets() {
      return widgets;
   }

   /** Plays the animation once on track 0 of every widget that has it; false if none has. */
   public boolean play(String animationName) {
      boolean played = false;
      for (SpineWidget widget : widgets) {
         Animation animation = widget.animState.getData().getSkeletonData().findAnimation(animationName);
         if (animation != null) {
            // Not looping. This replaces whatever track 0 was playing.
            widget.animState.setAnimation(0, animation, false);
            played = true;
         }
      }
      return played;
   }

   /** Starts every widget's exit animation. */
   public void stop() {
      for (SpineWidget widget : widgets) {
         widget.fadeOut();
      }
   }

   /** True once every widget has finished its exit animation (no widget is active any more). */
   public boolean isAnimating() {
      for (SpineWidget widget : widgets) {
         if (widget.isActive()) {
            return false;
         }
      }
      return true;
   }

   public boolean touchDown(int screenX, int screenY, int pointer, int button) {
      // the widget drawn last is on top, so it is asked first
      for (int i = widgets.size() - 1; i >= 0; i--) {
         Slot slot = widgets.get(i).slotAt(screenX, screenY);
         if (slot != null) {
            pressed = slot;
            pressedWidget = widgets.get(i);
            slot.down = true;
            // The colour is saved before being darkened to 70%, with alpha kept, so touchUp can
            // restore it exactly.
            pressedColor.set(slot.getColor());
            slot.getColor().mul(0.7F, 0.7F, 0.7F, 1.0F);
            // Only the topmost hit slot is pressed; widgets below it are not asked.
            onFocus(slot.getSlotActor().name);
            return true;
         }
      }
      return false;
   }

   public boolean touchUp(int screenX, int screenY, int pointer, int button) {
      Slot slot = pressed;
      if (slot == null) {
         return false;
      }
      // Cleared first, so further touchUps are ignored until the next press.
      pressed = null;
      slot.down = false;
      slot.getColor().set(pressedColor);
      // Click and action fire only when released over the same slot of the same widget. Sliding
      // off cancels them, but the release is still consumed.
      if (pressedWidget.slotAt(screenX, screenY) == slot) {
         onClick(slot.getSlotActor().name);
         onAction(slot.getSlotActor().name);
      }
      return true;
   }

   public boolean touchDragged(int screenX, int screenY, int pointer) {
      // Drags are consumed while a slot is held, so nothing underneath reacts to them.
      return pressed != null;
   }

   public boolean keyDown(int keycode) {
      return false;
   }

   public boolean keyUp(int keycode) {
      return false;
   }

   public boolean keyTyped(char character) {
      return false;
   }

   public boolean mouseMoved(int screenX, int screenY) {
      return false;
   }

   public boolean scrolled(float amountX, float amountY) {
      return false;
   }

   /** Not part of this libGDX's InputProcessor; screens that share the listener override it. */
   public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
      return false;
   }
}
