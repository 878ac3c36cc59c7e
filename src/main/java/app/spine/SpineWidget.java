/*
 * Loads a Spine skeleton from plain, cached or scrambled JSON and turns each region slot's
 * comma-separated name into a slot actor. That actor marks the slot as text-only, particle, level
 * bar, volume bar, spinning, visibility-gated or touchable. The constructor parses the slots,
 * numbers bar segments by position and then calls reset, which sizes the camera through resize,
 * queues the intro and main animations and restarts particles. Each frame a caller runs update to
 * advance and apply the animation, then draw, which walks the draw order and recurses into nested
 * skeletons. Animation events start or pause particles, play sounds and change timeScale, while
 * fadeOut plays an exit track that complete turns into deactivation. slotAt and hitTest map screen
 * touches through the camera onto slot rectangles, using scratch objects shared by all instances.
 */
package app.spine;

import util.AssetChecker;


import game.physics.ByteScrambler;
import game.physics.ParticleFx;

import app.menu.MenuIds;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.BlendMode;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.Slot;
import com.esotericsoftware.spine.attachments.AtlasAttachmentLoader;
import com.esotericsoftware.spine.attachments.Attachment;
import com.esotericsoftware.spine.attachments.MeshAttachment;
import com.esotericsoftware.spine.attachments.RegionAttachment;
import com.esotericsoftware.spine.attachments.SkeletonAttachment;
import com.esotericsoftware.spine.attachments.SkinnedMeshAttachment;
import com.branora.resource.GameSetting;
import com.branora.resource.FontRenderer;
import com.branora.resource.Localizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SpineWidget extends AnimationState.AnimationStateAdapter {
   /**
    * When true, resize forces zoom 1 and a viewport of exactly designWidth by designHeight; only
    * the six-argument constructor sets it, after the full constructor has finished.
    */
   boolean fixedSize = false;

   /**
    * Entries line up by index with slotAnchors, for example "_TL" at index 9 with TOP_LEFT and
    * "_B" at index 7 with BOTTOM, so both arrays keep the same length of 15.
    */
   public static final String[] atlasSuffixes;
   static {
      atlasSuffixes = new String[] {"", "_Bg", "_C", "_L", "_R", "_CStage", "_RStage", "_B", "_T", "_TL", "_TR", "_TRStage", "_F", "_BL", "_BR"};
   }

   /**
    * Hooks into the caller: getText resolves a text key when a slot has no fixed text, playSound
    * handles "sound" events, getBikeIndex selects whose upgrade levels fill level bars, and
    * isSlotVisible gates slots of type 2, 7 and 9.
    */
   public interface SpineCallback {
      public String getText(String key);
      public long playSound(String name, float volume);
      public int getBikeIndex();
      public boolean isSlotVisible(String name);
   }

   /**
    * Each constant holds x and y in -1..1, where -1 is the left or bottom side, 0 the middle and 1
    * the right or top; resize turns the chosen offset into the skeleton position.
    */
   public static enum Anchor {
      CENTER(0.0F, 0.0F),
      BOTTOM_LEFT(-1.0F, -1.0F),
      LEFT(-1.0F, 0.0F),
      TOP_LEFT(-1.0F, 1.0F),
      TOP(0.0F, 1.0F),
      TOP_RIGHT(1.0F, 1.0F),
      RIGHT(1.0F, 0.0F),
      BOTTOM_RIGHT(1.0F, -1.0F),
      BOTTOM(0.0F, -1.0F);

      /**
       * getOffset hands out this instance itself, so changing the returned vector would move every
       * widget that uses the constant.
       */
      private Vector2 offset;

      private Anchor(float x, float y) {
         this.offset = new Vector2(x, y);
      }

      public Vector2 getOffset() {
         return this.offset;
      }
   }

   public static final Anchor[] slotAnchors;
   static {
      slotAnchors = new Anchor[] {Anchor.CENTER, Anchor.CENTER, Anchor.CENTER, Anchor.LEFT, Anchor.RIGHT, Anchor.CENTER, Anchor.RIGHT, Anchor.BOTTOM, Anchor.TOP, Anchor.TOP_LEFT, Anchor.TOP_RIGHT, Anchor.TOP_RIGHT, Anchor.CENTER, Anchor.BOTTOM_LEFT, Anchor.BOTTOM_RIGHT}; 
   } 

   /**
    * Global multiplier on every slot's text size, on top of the per-slot value; changing it
    * affects all widgets.
    */
   public static float textScale = 0.8F;

   /**
    * Starts as noopCallback and is then set from the constructor argument; setCallback can swap it
    * later, and drawSlots calls it for text, level bars and visibility checks.
    */
   private SpineCallback callback;
   static final SpineCallback noopCallback;
   /**
    * Cleared once the exit animation completes, or at once by fadeOut when there is no exit
    * animation; while false, update stops advancing and slotAt and getSelectableSlots return null.
    */
   private boolean active;
   /**
    * Set by fadeOut so that complete knows a finishing track ends the widget.
    */
   private boolean exiting;
   /**
    * Only set through markDone and read through isDone; nothing else in this class acts on it.
    */
   private boolean finished;
   Anchor anchor;
   /**
    * Layout size the skeleton was authored for; resize divides it by the screen size to get the
    * camera zoom.
    */
   protected float designWidth;
   protected float designHeight;
   protected OrthographicCamera camera;
   /**
    * fitWidth and fitHeight together choose the zoom rule in resize.
    */
   private boolean fitWidth;
   private boolean fitHeight;
   /**
    * Level bar segments collected by the constructor; the numbering pass removes each slot as it
    * numbers it, so the array is empty once construction ends.
    */
   private Array<Slot> barSlots;
   /**
    * Distinct level bar names with their digits stripped, in the order they were first found.
    */
   private Array<String> barNames;
   /**
    * Volume bar segments, collected and emptied the same way as barSlots.
    */
   private Array<Slot> soundSlots;
   private Array<String> soundNames;
   /**
    * Optional map from file name to decoded JSON text; when it holds an entry, the file is not
    * read at all.
    */
   public static ObjectMap<String, String> jsonCache;

   /**
    * Scratch point shared by all instances; every hit test overwrites it with the unprojected
    * touch.
    */
   private static Vector3 touchPoint = new Vector3();
   public Skeleton skeleton;
   public AnimationState animState;
   private Polygon outline = new Polygon();
   private Color lightColor = new Color(0.64705884F, 0.6156863F, 0.76862746F, 1.0F);
   private Color darkColor = new Color(0.3529412F, 0.32156864F, 0.47843137F, 1.0F);
   private Color flashColor = new Color();
   /**
    * Scales delta only for particle drawing and spinner rotation; the AnimationState keeps its own
    * time scale of 1. reset sets it back to 1 and "timescale" events raise or lower it.
    */
   float timeScale;
   /**
    * Particle effects keyed by slot name, created on the first effect that loads; it stays null
    * when no particle file is found.
    */
   private ObjectMap<String, ParticleFx> particleEffects;
   /**
    * Scratch polygon and eight-float corner buffer shared by every instance for hit tests; each
    * test overwrites both.
    */
   static Polygon hitPolygon;
   static float[] vertexBuffer;

   /**
    * Reused list returned by getSelectableSlots; each call clears and refills it, so a list the
    * caller kept from an earlier call changes with it.
    */
   ArrayList<Slot> cachedSlots;

   /**
    * Builds a widget with the CENTER anchor and no fitting, then sets fixedSize and resizes again,
    * so zoom becomes 1 and the viewport is exactly designWidth by designHeight.
    */
   public SpineWidget(
      SpineCallback callback,
      TextureAtlas atlas,
      AtlasAttachmentLoader atlasLoader,
      String name,
      float designWidth,
      float designHeight
   ) {
      this(callback, atlas, atlasLoader, name, designWidth, designHeight, false, false, Anchor.CENTER);
      this.fixedSize = true;
      // The constructor's reset sized the camera before fixedSize was set.
      this.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
   }

   public void setCallback(SpineCallback callback) {
       this.callback = callback;
   }

  /**
   * Track start and end need no handling; only event and complete act on animation state changes.
   */
  @Override
  public void start(int track) {
  }

  @Override
  public void end(int track) {
  }

  /**
   * Draws one skeleton's slots in draw order. Positions come from the skeleton passed in, so the
   * same method serves nested skeletons. Particle slots, region slots with their text and nested
   * skeletons are each handled in turn, and a mesh attachment stops drawing with an exception. The
   * blend function is switched only when it differs from that of the previous region drawn.
   */
  private void drawSlots(Batch batch, Skeleton skeleton, float delta) {
    // Starting from null makes the first region drawn always set the batch blend function.
    BlendMode blend = null;
    Array<Slot> drawOrder = skeleton.getDrawOrder();
    
      int n = drawOrder.size;
      for (int i = 0; i < n; i++) {
        Slot slot = drawOrder.get(i);
        Attachment attachment = slot.getAttachment();
        String name = slot.getData().getName();
        if (name == null) {
          name = attachment.getName();
        }

        // Slots that got no slot actor at load, because their setup attachment was not a region or
        // they had no name, are drawn as plain regions.
        SlotActor sa = slot.getSlotActor();
        if (sa != null && sa.type == 4 && sa.particle != null && attachment instanceof RegionAttachment) {
          // --- Particle subsystem
          ParticleFx ps = sa.particle;
          RegionAttachment regionAttachment = (RegionAttachment) attachment;

          // calculate emission position
          float temp;
          float x = regionAttachment.getX();
          float y = regionAttachment.getY();

          // Rotates the attachment offset by the bone's world rotation before scaling it and
          // adding the bone's world position; for example, offset (10, 0) at 90 degrees becomes
          // (0, 10).
          float rotation = slot.getBone().getWorldRotation();
          if (rotation != 0) {
            float cos = MathUtils.cosDeg(rotation);
            float sin = MathUtils.sinDeg(rotation);
            temp = x * cos - y * sin;
            y = x * sin + y * cos;
            x = temp;
          }
          rotation += regionAttachment.getRotation();

          // These are the bone's local scales, not its world scales, so the scale of a parent bone
          // does not reach the effect.
          float skeletonScaleX = slot.getBone().getScaleX();
          float skeletonScaleY = slot.getBone().getScaleY();

          // the smaller of the bone scales is used as the particle scale

          float x1 = x * skeletonScaleX + (skeleton.getX() + slot.getBone().getWorldX());
          float y1 = y * skeletonScaleY + (skeleton.getY() + slot.getBone().getWorldY());

          ps.setPosition(x1, y1);
          ps.setRotation(rotation);
          ps.setScale(Math.min(skeletonScaleX, skeletonScaleY));

          // The frame delta reaches the effect only after being scaled by timeScale.
          ps.draw(batch, delta * timeScale);
          
        } else if (attachment instanceof RegionAttachment) {
          // type 3 slots only show their text, not the region itself
          boolean active = true;
          if (sa != null) {
              if (sa.type == 3) {
                 active = false;
              } else if (sa.type == 5) {
                 // Picks the upgrade level that matches the barType the constructor gave this
                 // segment from its bar name; any other barType leaves level 0, which hides every
                 // segment of the bar.
                 int level = 0;
                 if (sa.barType == BarSetting.code(1)) {
                    level = GameSetting.getInstance().getEngineLevel(callback.getBikeIndex());
                 } else if (sa.barType == BarSetting.code(2)) {
                    level = GameSetting.getInstance().getHandleLevel(callback.getBikeIndex());
                 } else if (sa.barType == BarSetting.code(4)) {
                    level = GameSetting.getInstance().getTiresLevel(callback.getBikeIndex());
                 } else if (sa.barType == BarSetting.code(3)) {
                    level = GameSetting.getInstance().getSuspensionLevel(callback.getBikeIndex());
                 } else {
                    level = 0;
                 }

                 // Segments are numbered from 0 at the bottom, so level 3 shows segments 0, 1 and
                 // 2; the continue also skips any text on a hidden segment.
                 if (sa.value >= level) {
                    continue;
                 }
              } else if (sa.type == 2 || sa.type == 9 || sa.type == 7) {
                 // Visibility is asked by the slot actor's own name, and a hidden slot skips its
                 // text as well as its region.
                 if (!this.callback.isSlotVisible(sa.name)) {
                    continue;
                 }
              } else if (sa.type == 8) {
                  // Level 0 also applies when barType matches neither volume code, which hides all
                  // segments.
                  int soundLevel = 0;
                  if (sa.barType == BarSetting.code(6)) {
                     float volume = GameSetting.getInstance().getSoundVolume();
                     // Example: a volume of 0.6 becomes level 6, which shows segments 0 to 5. It is
                     // rounded, as 0.1 steps leave volumes such as 0.59999996.
                     soundLevel = Math.round(volume * 10);
                  } else if (sa.barType == BarSetting.code(5)) {
                     float volume = GameSetting.getInstance().getMusicVolume();
                     soundLevel = Math.round(volume * 10);
                  }
                  
                  if (sa.value >= soundLevel) {
                     continue;
                  }
              }
          }

          if (active) {
            RegionAttachment regionAttachment = (RegionAttachment) attachment;

            // sa.value is the spin in degrees per unit of delta, e.g. value 90 with delta 0.5 and
            // timeScale 1 adds 45 degrees. The angle is stored on the attachment, so it keeps
            // adding up across frames, and updateOffset recomputes the corner offsets that
            // updateWorldVertices reads.
            if (sa != null && sa.type == 6) {
              if (this.timeScale != 0) {
                regionAttachment.setRotation(regionAttachment.getRotation() + (sa.value * delta * this.timeScale));
                regionAttachment.updateOffset();
              }
            }
            // false builds the vertex colours without premultiplied alpha, matching
            // getSource(false) below.
            regionAttachment.updateWorldVertices(slot, false);

            float[] vertices = regionAttachment.getWorldVertices();

            BlendMode slotBlend = slot.getData().getBlendMode();
            if (slotBlend != blend) {
              blend = slotBlend;
              batch.setBlendFunction(slotBlend.getSource(false), slotBlend.getDest());
            }

              // The 20 floats are the four corners, each stored as x, y, packed colour, u and v.
              batch.draw(regionAttachment.getRegion().getTexture(), vertices, 0, 20);
          }

          // Text is drawn even when the region was hidden as type 3. A fixed text field takes
          // priority over asking the callback with the key, and the noop callback returns the key
          // unchanged as the text.
          if (sa != null && sa.textKey != null) {
            String text = sa.text;

            if (text == null) {
               text = callback.getText(sa.textKey);
            }

            if (text != null && !"".equals(text)) {
               FontRenderer fr = FontRenderer.getInstance();
               // sa.value doubles as the text size for text slots; value 1.5 with textScale 0.8
               // gives 1.2, before the bone scale is applied.
               float fontScale = sa.value * textScale;
               int position = sa.align;
               int fontType = sa.fontType;

                RegionAttachment regionAttachment = (RegionAttachment) slot.getAttachment();

                fr.setColor(slot.getColor(), fontType);
          
          float x = regionAttachment.getX();
          float y = regionAttachment.getY();

          // Same offset rotation as in the particle branch; x1 and y1 end up as the region's
          // centre in world space.
          float rotation = slot.getBone().getWorldRotation();
          if (rotation != 0) {
            float cos = MathUtils.cosDeg(rotation);
            float sin = MathUtils.sinDeg(rotation);
            float temp = x * cos - y * sin;
            y = x * sin + y * cos;
            x = temp;
          }
          rotation += regionAttachment.getRotation();

          float skeletonScaleX = slot.getBone().getScaleX();
          float skeletonScaleY = slot.getBone().getScaleY();

          // text is placed relative to this widget's own skeleton
          float x1 = x * skeletonScaleX + (this.skeleton.getX() + slot.getBone().getWorldX());
          float y1 = y * skeletonScaleY + (this.skeleton.getY() + slot.getBone().getWorldY());
         // fw and fh are half the drawn width and height, used to push the text out to the
         // region's edges.
         float hw = regionAttachment.getWidth() / 2;
         float fw = Math.abs(regionAttachment.getScaleX() * hw * skeletonScaleX);

         float hh = regionAttachment.getHeight() / 2;
         float fh = Math.abs(regionAttachment.getScaleY() * hh * skeletonScaleY);
         
                // The layout is measured at size 1 and multiplied by scale by hand in each branch
                // below.
                GlyphLayout layout = fr.getLayout(fontType, 1.0F, text);

                       float x2 = 0;
         float y2 = 0;
         float scale = Math.min(skeletonScaleX, skeletonScaleY) * fontScale;
         
         // A zero or negative size, from the slot value or a bone scale, draws no text for this
         // slot.
         if (scale <= 0) {
            continue;
         }
         
         // Codes 1 to 5 (L, R, T, B, C) are placed here; codes 6 to 9 and unset codes fall to the
         // last branch and start at the centre point. For example, with centre (100, 50), a 40 by
         // 10 layout and scale 0.5, C gives x2 = 100 - 10 = 90 and y2 = 50 + 2.5 = 52.5.
         if (position == 1) {
                 x2 = x1 - fw;
                 y2 = y1 + (layout.height * scale) / 2.0F;
               } else if (position == 2) {
                  x2 = x1 + fw - (layout.width * scale);
                  y2 = y1 + (layout.height * scale) / 2.0F;
               } else if (position == 4) {
                  x2 = x1 - (layout.width * scale) / 2.0F; 
                  y2 = y1 + fh;
               } else if (position == 5) {
                  x2 = x1 - (layout.width * scale) / 2.0F; 
                  y2 = layout.height * scale + (y1 - fh); 
               } else if (position == 3) {
                  x2 = x1 - (layout.width * scale) / 2.0F; 
                  y2 = y1 + (layout.height * scale) / 2.0F;
               } else {
                 x2 = x1;
                 y2 = y1;
               }

                // The margin grows with the camera zoom, e.g. zoom 2 gives 0.5.
                float margin = camera.zoom * 0.25f;
                if (rotation == 0) {
                   fr.applyShader(batch);
                   fr.drawText(batch, text, x2 , y2, scale, margin, fontType);
                } else {
                   // Rotated text is drawn in a frame turned by rotation and moved to the region
                   // centre, so the aligned position is passed relative to that centre as x2 - x1
                   // and y2 - y1. Rotation by 0 afterwards puts the matrix back to identity.
                   batch.getTransformMatrix().setToRotation(0, 0, 1, rotation);
                   batch.getTransformMatrix().trn(x1, y1, 0);

                   fr.applyShader(batch);
                   fr.drawText(batch, text, x2 - x1, y2 - y1, scale, margin, fontType);

                   batch.getTransformMatrix().setToRotation(0, 0, 1, 0);
                }

                // Puts back the batch's default shader after the font's shader, before the next
                // slot draws.
                batch.setShader(null);
            }
          }
        } else if (!(attachment instanceof MeshAttachment) && !(attachment instanceof SkinnedMeshAttachment)) {
          // The nested skeleton is moved to the parent bone's world position and given the bone's
          // world scale and rotation on top of its own root pose. It is drawn recursively, then
          // its position is set to 0 and its root bone restored, so each frame starts from the
          // same pose. Example: root scale 1 under a bone with world scale 2 gets 2 + 1 - 1 = 2.
          if (attachment instanceof SkeletonAttachment) {
            Skeleton attachmentSkeleton = ((SkeletonAttachment) attachment).getSkeleton();
            if (attachmentSkeleton != null) {
              Bone parentBone = slot.getBone();
              Bone rootBone = attachmentSkeleton.getRootBone();
              float oldScaleX = rootBone.getScaleX();
              float oldScaleY = rootBone.getScaleY();
              float oldRotation = rootBone.getRotation();
              attachmentSkeleton.setPosition(parentBone.getWorldX() + skeleton.getX(), parentBone.getWorldY() + skeleton.getY());
              rootBone.setScaleX(parentBone.getWorldScaleX() + 1.0F - oldScaleX);
              rootBone.setScaleY(parentBone.getWorldScaleY() + 1.0F - oldScaleY);
              rootBone.setRotation(oldRotation + parentBone.getWorldRotation());
              attachmentSkeleton.updateWorldTransform();
              drawSlots(batch, attachmentSkeleton, delta);
              attachmentSkeleton.setX(0.0F);
              attachmentSkeleton.setY(0.0F);
              rootBone.setScaleX(oldScaleX);
              rootBone.setScaleY(oldScaleY);
              rootBone.setRotation(oldRotation);
            }
          }
        } else {
                // Any mesh attachment met in the draw order throws on every frame that reaches it,
                // so skeletons drawn here may only carry region and skeleton attachments.
                throw new RuntimeException("PolygonSpriteBatch is required to render meshes.");
        }
      }
  }
  
  /**
   * Tells whether screen point (x, y) lies inside the slot's region rectangle. The rectangle takes
   * the attachment's offset and rotation first, then the bone's world position, world rotation and
   * local scale. camera.unproject converts the point, so y counts from the top of the screen, as
   * libGDX input reports it. The test uses the shared scratch objects.
   */
  public static boolean hitTest(Slot slot, OrthographicCamera camera, Skeleton skeleton, int x, int y) {
    if (camera == null) { return false; }
    if (skeleton == null) { return false; }
    
    touchPoint.set(x, y, 0.0F);
    camera.unproject(touchPoint);

    if (!(slot.getAttachment() instanceof RegionAttachment)) {
        return false;
    }

    RegionAttachment regionAttachment = (RegionAttachment)slot.getAttachment();
    float originX = skeleton.getX() + slot.getBone().getWorldX();
    float originY = skeleton.getY() + slot.getBone().getWorldY();
    float rotation = slot.getBone().getWorldRotation();
    float scaleX = slot.getBone().getScaleX();
    float scaleY = slot.getBone().getScaleY();
    float w = regionAttachment.getWidth() / 2;
    float x1 = regionAttachment.getScaleX() * w;
    float h = regionAttachment.getHeight() / 2;
    float y1 = regionAttachment.getScaleY() * h;
   
    // corners of the attachment rectangle, centred on the origin
    vertexBuffer[0] = -x1;
    vertexBuffer[1] = -y1;
    vertexBuffer[2] = -x1;
    vertexBuffer[3] = y1;
    vertexBuffer[4] = x1;
    vertexBuffer[5] = y1;
    vertexBuffer[6] = x1;
    vertexBuffer[7] = -y1;
   
    // Clears any scale, position or rotation left by an earlier test before the attachment step.
    hitPolygon.setVertices(vertexBuffer);
    hitPolygon.setScale(1, 1);
    hitPolygon.setPosition(0, 0);
    hitPolygon.setRotation(0.0F);
    
    // Bakes the attachment's own rotation about its centre and its offset into the corners, so
    // that the bone transform below turns everything about the bone instead; for example, a 20 by
    // 10 region rotated by 90 becomes 10 by 20 before it is moved.
    if (regionAttachment.getRotation() != 0 || regionAttachment.getX() != 0 || regionAttachment.getY() != 0) {
       float[] transformed;
       hitPolygon.setPosition(regionAttachment.getX(), regionAttachment.getY());
       hitPolygon.setRotation(regionAttachment.getRotation());
       transformed = hitPolygon.getTransformedVertices();
       for (int i = 0; i < vertexBuffer.length; i += 1) {
           vertexBuffer[i] = transformed[i];
       }
       hitPolygon.setVertices(vertexBuffer);
    }
    
    // Second transform: bone world position and rotation with the bone's local scale; contains
    // then tests the point against the fully transformed corners.
    hitPolygon.setPosition(originX, originY);
    hitPolygon.setRotation(rotation);
    hitPolygon.setScale(scaleX, scaleY);
    if (hitPolygon.contains(touchPoint.x, touchPoint.y)) {
       return true;
    }
    
    return false;
  }

  /**
   * Returns the type 7 slots in skeleton slot order, or null while inactive; the list is the
   * reused cachedSlots.
   */
  public List<Slot> getSelectableSlots() {
    if (!active) {
        return null;
    }

    if (cachedSlots == null) {
        cachedSlots = new ArrayList<>();
    } else {
        cachedSlots.clear();
    }

    for (Slot slot: skeleton.getSlots()) {
      if (slot.getSlotActor() == null || slot.getSlotActor().type != 7) {
          continue;
      }
      cachedSlots.add(slot);
    }
    return cachedSlots;
  }

  /**
   * Returns the first slot, in skeleton slot order rather than draw order, of type 2 or 7 whose
   * rectangle contains the screen point. It uses the same geometry as hitTest and returns null
   * while inactive or when nothing is hit.
   */
  public Slot slotAt(int x, int y) {
    if (!active) {
        return null;
    }

    touchPoint.set(x, y, 0.0F);
    camera.unproject(touchPoint);

    for (Slot slot: skeleton.getSlots()) {
      if (!(slot.getAttachment() instanceof RegionAttachment)) {
          continue;
      }
      RegionAttachment regionAttachment = (RegionAttachment)slot.getAttachment();
      if (slot.getSlotActor() == null || (slot.getSlotActor().type != 2 && slot.getSlotActor().type != 7)) {
          continue;
      }
      float originX = skeleton.getX() + slot.getBone().getWorldX();
      float originY = skeleton.getY() + slot.getBone().getWorldY();
      float rotation = slot.getBone().getWorldRotation();
      float scaleX = slot.getBone().getScaleX();
      float scaleY = slot.getBone().getScaleY();
      float w = regionAttachment.getWidth() / 2;
      float x1 = regionAttachment.getScaleX() * w;
      float h = regionAttachment.getHeight() / 2;
      float y1 = regionAttachment.getScaleY() * h;

      // A zero-width or zero-height region can never be hit, so it is skipped before the scratch
      // polygon is touched.
      if (x1 == 0 || y1 == 0) {
         continue;
      }   
      // corners of the attachment rectangle, centred on the origin
      vertexBuffer[0] = -x1;
      vertexBuffer[1] = -y1;
      vertexBuffer[2] = -x1;
      vertexBuffer[3] = y1;
      vertexBuffer[4] = x1;
      vertexBuffer[5] = y1;
      vertexBuffer[6] = x1;
      vertexBuffer[7] = -y1;
      
      hitPolygon.setVertices(vertexBuffer);
      hitPolygon.setScale(1, 1);
      hitPolygon.setPosition(0, 0);
      hitPolygon.setRotation(0.0F);
      
      if (regionAttachment.getRotation() != 0 || regionAttachment.getX() != 0 || regionAttachment.getY() != 0) {
         float[] transformed;
         hitPolygon.setPosition(regionAttachment.getX(), regionAttachment.getY());
         hitPolygon.setRotation(regionAttachment.getRotation());
         transformed = hitPolygon.getTransformedVertices();
         for (int i = 0; i < vertexBuffer.length; i += 1) {
             vertexBuffer[i] = transformed[i];
         }
         hitPolygon.setVertices(vertexBuffer);
      }
      
      hitPolygon.setPosition(originX, originY);
      hitPolygon.setRotation(rotation);
      hitPolygon.setScale(scaleX, scaleY);
      if (hitPolygon.contains(touchPoint.x, touchPoint.y)) {
         return slot;
      }
   }
   return null;
  }

  @Override
  public void event(int trackIndex, Event event) {
    String e = event.getString();
    String name = event.getData().getName();
    // A particle event whose string names a known effect takes a positive float as its speed and
    // starts the effect on a positive int or pauses it on a negative int. It returns here whether
    // or not the effect exists, so an int of 0 only changes the speed.
    if (MenuIds.slotType(4).equals(name) && particleEffects != null && e != null) {
       ParticleFx pfx = particleEffects.get(e);
       if (pfx != null) {
          if (event.getFloat() > 0) {
             pfx.setSpeed(event.getFloat());
          }
          if (event.getInt() > 0) {
              pfx.start();
              return;
          } else if (event.getInt() < 0) {
              pfx.pause();
              return;
          }  
       }

       return;
    }

    if ("sound".equals(name) && callback != null) {
       float volume = event.getFloat();
       // The volume is clamped to 0..1, so a float of 1.4 plays at 1 and a negative one plays at
       // 0.
       volume = MathUtils.clamp(volume, 0, 1);
       callback.playSound(e, volume);
    } else if ("timescale".equals(name)) {

       float scale = event.getFloat();
       // Values of zero or less are ignored, so an event cannot stop spinners; reset returns the
       // scale to 1.
       if (scale > 0) {
          this.timeScale = scale;
       }
    }
  }

  /**
   * Stops the effect of every type 4 slot, using the slot's own effect first and falling back to
   * the map entry under the slot's name.
   */
  private void stopParticles() {
      for (Slot slot: skeleton.getSlots()) {
         SlotActor sa = slot.getSlotActor();
         if (sa == null || sa.type != 4) {
             continue;
         }
         ParticleFx effect = null;
         if (sa.particle != null) {
           effect = sa.particle;
         } else {
           if (particleEffects == null) {
              continue;
           }
           effect = particleEffects.get(sa.name);
         }
         if (effect == null) {
            continue;
         }

         effect.stop();
      }
  }

  @Override
  public void complete(int trackIndex, int loopCount) {
    if (this.exiting) {
          this.active = false;
          this.stopParticles();
    }

    // track 10 carries the exit animation
    if (trackIndex == 10) {
       this.exiting = false;
    }
  }

  /**
   * Computes bone world transforms from the pose that update applied, loads this widget's camera
   * into the batch and draws between its own begin and end, so the batch must not already be
   * drawing. The batch keeps this camera's projection afterwards.
   */
  public void draw(SpriteBatch batch, float delta) {
    skeleton.updateWorldTransform();
    batch.getProjectionMatrix().set(camera.combined);
    batch.begin();

    drawSlots(batch, skeleton, delta);
    batch.end();
  }

  /**
   * Reads the skeleton data from the cache, a plain .json file or a scrambled file, and builds the
   * skeleton and its animation state with this widget as the listener. It then parses every region
   * slot's name into a slot actor, loads particle effects and numbers bar segments by position.
   * Last it calls reset.
   */
  public SpineWidget(
      SpineCallback callback,
      TextureAtlas atlas,
      AtlasAttachmentLoader atlasLoader,
      String name,
      float designWidth,
      float designHeight,
      boolean fitWidth,
      boolean fitHeight,
      Anchor slotAnchor
   ) {
      // These defaults are overwritten by the arguments just below, apart from active, exiting,
      // finished, timeScale and fixedSize.
      this.callback = noopCallback;
      this.active = true;
      this.exiting = false;
      this.finished = false;
      this.anchor = Anchor.BOTTOM_RIGHT;
      this.designWidth = 1334.0F;
      this.designHeight = 750.0F;
      this.timeScale = 1f;
      this.fixedSize = false;

      this.callback = callback;
      this.anchor = slotAnchor;
      this.designWidth = designWidth;
      this.designHeight = designHeight;
      this.fitWidth = fitWidth;
      this.fitHeight = fitHeight;
      this.camera = new OrthographicCamera();
      // Without sizes, setToOrtho takes the current screen size as the viewport.
      this.camera.setToOrtho(false);
      SkeletonJson skeletonJson = new SkeletonJson(atlasLoader);

      skeletonJson.setScale(1.0F);
      SkeletonData skeletonData;

      // On a cache hit no file is read, but the file name still supplies the skeleton name.
      String json = jsonCache != null ? jsonCache.get(name, null) : null;
      if (json == null) {
         if (name.endsWith(".json")) {
            skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal(name));   
         } else {
            // non-json skeleton files are stored scrambled
            String skeletonName = Gdx.files.internal(name).nameWithoutExtension();
            byte[] data = Gdx.files.internal(name).readBytes();
            
            // decode writes its output into the clone, which has the input's length.
            byte[] eDeflated = data.clone();
            byte[] key = ByteScrambler.key.getBytes();
            ByteScrambler.decode(data, eDeflated, key);
            // The bytes are turned into text with the platform's default charset.
            json = new String(eDeflated);
            skeletonData = skeletonJson.readSkeletonData(skeletonName, json);   
         }
      } else {
         
         String skeletonName = Gdx.files.internal(name).nameWithoutExtension();
         skeletonData = skeletonJson.readSkeletonData(skeletonName, json);
      }

      this.skeleton = new Skeleton(skeletonData);
      // Poses the bones, so the bars below are numbered by their world positions.
      this.skeleton.updateWorldTransform();
      // Provisional position; reset runs resize, which moves the skeleton to its anchor.
      this.skeleton
            .setPosition(this.camera.viewportWidth * this.camera.zoom / 2.0F, this.camera.viewportHeight * this.camera.zoom / 2.0F);
      AnimationStateData stateData = new AnimationStateData(skeletonData);
      this.animState = new AnimationState(stateData);
      this.animState.setTimeScale(1.0F);
      this.animState.addListener(this);

      // Only slots whose setup attachment is a region get a slot actor; the rest keep none, so
      // slotAt and getSelectableSlots never return them.
      for (Slot slot: this.skeleton.getSlots()) {
         if (!(slot.getAttachment() instanceof RegionAttachment)) {
             continue;
         }
         RegionAttachment regionAttachment = (RegionAttachment)slot.getAttachment();
         String slotName = slot.getData().getName();
         if (slotName == null) {
            slotName = regionAttachment.getName();
         }
         if (slotName == null) {
            continue;
         }
         
         // slot names are "type,name,textKey,align,fontType,value"
         SlotActor sa = null;
         // A name without commas gives one field, which sets the type only if it is a type word,
         // and then becomes the whole name below.
         String values[] = slotName.split(",");
         if (values != null) {
             sa = new SlotActor();
             for (int i = 0; i < values.length; i++) {
                String s = values[i];
                // A first field that matches no type word leaves the type unset.
                if (i == 0) {
                      if (MenuIds.slotType(2).equalsIgnoreCase(s)) {
                         sa.type = 2;
                      } else if (MenuIds.slotType(3).equalsIgnoreCase(s)) {
                         sa.type = 3;
                      } else if (MenuIds.slotType(4).equalsIgnoreCase(s)) {
                         sa.type = 4;
                      } else if (MenuIds.slotType(5).equalsIgnoreCase(s)) {
                        sa.type = 5;
                     } else if (MenuIds.slotType(6).equalsIgnoreCase(s)) {
                      sa.type = 6;
                     } else if (MenuIds.slotType(7).equalsIgnoreCase(s)) {
                      sa.type = 7;
                     } else if (MenuIds.slotType(8).equalsIgnoreCase(s)) {
                      sa.type = 8;
                     } else if (MenuIds.slotType(9).equalsIgnoreCase(s)) {
                        sa.type = 9;
                     }
                } else if (i == 1) {
                    sa.name = s; 
                } else if (i == 2) {
                      // The third field goes through the Localizer at load time, so textKey holds
                      // its result; drawSlots passes that to the callback, and particle slots use
                      // it as the effect file name.
                      sa.textKey = Localizer.getInstance().get(s);
                } else if (i == 3) {
                      // Unknown words fall back to 3 (centre), while a missing field leaves align
                      // unset. BL maps to 8 and BR to 9. For particle slots, align 1 means the
                      // effect starts at load and on reset.
                      if ("L".equalsIgnoreCase(s)) {
                         sa.align = 1;
                      } else if ("R".equalsIgnoreCase(s)) {
                         sa.align = 2;
                      } else if ("C".equalsIgnoreCase(s)) {
                         sa.align = 3;
                      } else if ("T".equalsIgnoreCase(s)) {
                         sa.align = 4;
                      } else if ("B".equalsIgnoreCase(s)) {
                         sa.align = 5;
                      } else if ("TL".equalsIgnoreCase(s)) {
                         sa.align = 6;
                      } else if ("TR".equalsIgnoreCase(s)) {
                         sa.align = 7;
                      } else if ("BR".equalsIgnoreCase(s)) {
                         sa.align = 9;
                      } else if ("BL".equalsIgnoreCase(s)) {
                         sa.align = 8;
                      } else {
                         sa.align = 3;
                      }
                } else if (i ==  4) {
                    try {
                       if (s != null) {
                          sa.fontType = Integer.parseInt(s); 
                       }                             
                    } catch(Exception e) {
                       // malformed numbers are ignored
                    }                    
                } else if (i == 5) {
                    try {
                       if (s != null) {
                          // What the value means depends on the type: text size, spin speed or
                          // particle scale. For bar segments it is overwritten with the segment
                          // index below.
                          sa.value = Float.parseFloat(s);
                       }
                    } catch(Exception e) {
                       // malformed numbers are ignored
                    }
                }
             }

             // With a single field the name is the full slot name, so a lone type word serves as
             // both type and name.
             if (values.length <= 1) {
               sa.name = slotName;
             }
          }               

         // Every actor gets this widget's camera and skeleton.
         sa.camera = this.camera;
         sa.skeleton = this.skeleton;
         slot.setSlotActor(sa);

         if (sa.type == 5 && slot.getAttachment() instanceof RegionAttachment) {
            if (sa.name != null) {
               // Digits are removed so that numbered segments share one bar name; "enginebar3"
               // becomes "enginebar".
               sa.name = sa.name.replaceAll("[0-9]", "");

               if (this.barSlots == null) {
                  this.barSlots = new Array<Slot>();
               }

               if (this.barNames == null) {
                  this.barNames = new Array<String>();
               }

               this.barSlots.add(slot);

               // contains with false compares with equals, so each bar name is listed once.
               if (!this.barNames.contains(sa.name, false)) {
                  this.barNames.add(sa.name);
               }
            }
         } else if (sa.type == 8 && slot.getAttachment() instanceof RegionAttachment) {
            if (sa.name != null) {
               sa.name = sa.name.replaceAll("[0-9]", "");

               if (this.soundSlots == null) {
                  this.soundSlots = new Array<Slot>();
               }

               if (this.soundNames == null) {
                 this.soundNames = new Array<String>();
               }

               this.soundSlots.add(slot);

               if (!this.soundNames.contains(sa.name, false)) {
                  this.soundNames.add(sa.name);
               }
           }
         }

         // The effect file is data/particles/ plus the text field, scaled by the value. A missing
         // file leaves the slot with no effect, and drawSlots then draws it as a plain region. A
         // later slot with the same name replaces the earlier map entry.
         if (sa.type == 4) {
            ParticleFx p = new ParticleFx();
            String particlePath = "data/particles/" + sa.textKey;

            if (AssetChecker.exists(particlePath)) {
               p.load(Gdx.files.internal(particlePath), atlas, null);
               p.scaleEffect(sa.value);
               p.setSpeed(1f);
               if (sa.align == 1) {
                  p.start();
               }
               if (this.particleEffects == null) {
                  this.particleEffects = new ObjectMap<>();
               }

               sa.particle = p; 
               this.particleEffects.put(sa.name, p);
            }             
         }
      }

      // number the segments of each level bar from bottom to top
      if (this.barSlots != null && this.barNames != null) {
         Iterator<String> nameIterator = this.barNames.iterator();

         while(nameIterator.hasNext()) {
            String barName = nameIterator.next();
            // Names other than the four known ones keep barType -1.
            int barType = -1;
            if (barName.equals("enginebar")) {
               barType = BarSetting.code(1);
            } else if (barName.equals("handlebar")) {
               barType = BarSetting.code(2);
            } else if (barName.equals("springbar")) {
               barType = BarSetting.code(3);
            } else if (barName.equals("tirebar")) {
               barType = BarSetting.code(4);
            }

            int index = 0;
            // Selection by height: each pass takes the lowest remaining segment of this bar and
            // gives it the next index; segments at y 40, 10 and 25 get 2, 0 and 1. The loop ends
            // when no segment of this name remains.
            while(this.barSlots.size > 0) {
              Slot lowest = null;
              float lastY = Float.MAX_VALUE;

              for (int j = 0; j < this.barSlots.size; ++j) {
                  Slot barSlot = this.barSlots.get(j);
                  if (barName.equals(barSlot.getSlotActor().name)) {
                     float y = barSlot.getBone().getWorldY();
                     float offsetY = ((RegionAttachment)barSlot.getAttachment()).getY();
                     // Height is the bone's world Y plus the attachment offset times the bone's
                     // local scale, ignoring rotation; this needs the world transform computed
                     // earlier in the constructor.
                     y = y + offsetY * barSlot.getBone().getScaleY();
                     if (lastY > y) {
                        lowest = barSlot;
                        lastY = y;
                     }
                  }
               }

               if (lowest == null) {
                  break;
               }

               this.barSlots.removeValue(lowest, false);
               lowest.getSlotActor().value = index;
               lowest.getSlotActor().barType = barType;
               ++index;
            }
        }
      }

      // number the segments of each volume bar from left to right
      if (this.soundSlots != null && this.soundNames != null) {
         Iterator<String> nameIterator = this.soundNames.iterator();

         while(nameIterator.hasNext()) {
            String barName = nameIterator.next();
            // Names other than the two known ones keep barType -1.
            int barType = -1;
            if (barName.equals("soundbar")) {
               barType = BarSetting.code(6);
            } else if (barName.equals("musicbar")) {
               barType = BarSetting.code(5);
            }


            int index = 0;
            // Same selection as the level bars, but along x, so segments are numbered from left to
            // right.
            while(this.soundSlots.size > 0) {
              Slot lowest = null;
              float lastX = Float.MAX_VALUE;

              for (int j = 0; j < this.soundSlots.size; ++j) {
                  Slot barSlot = this.soundSlots.get(j);
                  if (barName.equals(barSlot.getSlotActor().name)) {
                     float x = barSlot.getBone().getWorldX();
                     float offsetX = ((RegionAttachment)barSlot.getAttachment()).getX();
                     x = x + offsetX * barSlot.getBone().getScaleX();
                     if (lastX > x) {
                        lowest = barSlot;
                        lastX = x;
                     }
                  }
               }

               if (lowest == null) {
                  break;
               }

               this.soundSlots.removeValue(lowest, false);
               lowest.getSlotActor().value = index;
               lowest.getSlotActor().barType = barType;
               ++index;
            }
        }
      }

      // reset finishes construction: camera size, anchor position, animations and particle state.
      this.reset();
   }

   public boolean isActive() {
       return this.active;
   }

   public boolean isDone() {
      return this.finished;
   }

   public void markDone() {
      this.finished = true;
   }

   /**
    * Brings the widget back to its start. It sets timeScale to 1, sizes the camera from the
    * current screen size, makes the widget active again, queues the animations on track 0 and
    * returns slots to their setup state.
    */
   public void reset() {
      this.timeScale = 1.f;
      this.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
      this.active = true;
      this.exiting = false;

      this.animState.clearTracks();
      Animation inAnimation = this.animState.getData().getSkeletonData().findAnimation("inanimation");
      // With an intro, "animation" loops after it; without one, "animation" plays once and stops.
      if (inAnimation != null) {
          this.animState.setAnimation(0, inAnimation, false);
          Animation livingAnimation =
             this.animState.getData().getSkeletonData().findAnimation("animation");
          if (livingAnimation != null) {
             this.animState.addAnimation(0, "animation", true, 0.0F);
          }
      } else {
          Animation livingAnimation =
                  this.animState.getData().getSkeletonData().findAnimation("animation");
          if (livingAnimation != null) {
              this.animState.addAnimation(0, "animation", false, 0.0F);
          }
      }

      for (Slot slot: skeleton.getSlots()) {
         SlotActor sa = slot.getSlotActor();
         if (sa == null) {
            continue;
         }

         // Only slots with a slot actor are touched: their pressed and selected flags are cleared
         // and their colour goes back to the setup colour.
         slot.down = false;
         slot.selected = false;
            slot.getColor().set(slot.getData().getColor());

            if (sa.type == 4) {
               ParticleFx ps = null;

               if (sa.particle != null) {
                 ps = sa.particle;
               } else {
                 if (this.particleEffects == null) {
                    // continue skips only this slot, not the rest of the reset.
                    continue; 
                 }
                 ps = this.particleEffects.get(sa.name);
               }

               if (ps != null) {
                  ps.setSpeed(1f);
                  ps.setScale(1f);

                  // align 1 marks effects that run from the start; all other effects are paused
                  // until an event starts them.
                  if (sa.align == 1) {
                     ps.start();
                  } else {
                     ps.pause();
                  }
               }
            }
      }

      // Recomputes world transforms so hit tests made right after reset see the setup pose.
      this.skeleton.updateWorldTransform();
   }

   /**
    * Clears all tracks and plays "outanimation" on track 10, after which complete deactivates the
    * widget. Without that animation the widget is deactivated at once. The cleared animations only
    * come back through reset.
    */
   public void fadeOut() {
      this.exiting = true;
      this.animState.clearTracks();
      Animation animation = this.animState.getData().getSkeletonData().findAnimation("outanimation");
      if (animation != null) {
         this.animState.setAnimation(10, animation, false);
      } else {
         this.active = false;
         this.exiting = false;
         this.stopParticles();
      }
   }

   /**
    * Ignores zero or negative sizes. Zoom is world units per pixel: fitting both sides takes the
    * larger ratio, and fitting neither takes the smaller one. Example: a 1334 by 750 design on a
    * 2668 by 1000 screen has ratios 0.5 and 0.75, so both fits give 0.75 (a 2001 by 750 visible
    * area) and neither gives 0.5 (1334 by 500).
    */
   public void resize(int width, int height) {
      if (width > 0 && height > 0) {
         if (this.camera != null) {
            if (this.fitWidth && this.fitHeight) {
               this.camera.zoom = Math.max(this.designHeight / height, this.designWidth / width);
            } else if (this.fitWidth) {
               this.camera.zoom = this.designWidth / width;
            } else if (this.fitHeight) {
               this.camera.zoom = this.designHeight / height;
            } else {
               this.camera.zoom = Math.min(this.designHeight / height, this.designWidth / width);
            }

            // fixedSize discards the zoom chosen above and uses the design size as the viewport,
            // whatever the screen size.
            if (fixedSize) {
               this.camera.zoom = 1.0F;
               this.camera.setToOrtho(false, designWidth, designHeight);
            } else {
               // setToOrtho without sizes reads the screen size from Gdx.graphics, so width and
               // height here only feed the zoom.
               this.camera.setToOrtho(false);
            }
         }

         // Each axis is placed at zoom * viewport * (offset + 1) / 2 - design * offset / 2. With
         // zoom 0.75, viewport width 2668 and design width 1334, x is 667 for LEFT, 1000.5 for
         // CENTER and 1334 for RIGHT.
         if (this.skeleton != null) {
            this.skeleton
               .setPosition(
                  this.camera.zoom
                        * this.camera.viewportWidth
                        * (this.anchor.getOffset().x + 1.0F)
                        / 2.0F
                     - this.designWidth * this.anchor.getOffset().x / 2.0F,
                  this.camera.zoom
                        * this.camera.viewportHeight
                        * (this.anchor.getOffset().y + 1.0F)
                        / 2.0F
                     - this.designHeight * this.anchor.getOffset().y / 2.0F
               );
         }
      }
   }

   /**
    * Advances animation time by delta and applies the pose to the bones only while active; draw
    * computes world transforms afterwards. Once inactive the skeleton keeps its last pose.
    */
   public void update(float delta) {
      if (this.active) {
         this.animState.update(delta);
         this.animState.apply(this.skeleton);
         return;
      } else {
        return;
      }
   }

   static {
      noopCallback = new SpineWidget.SpineCallback() {
         public String getText(String name) {
            return name;
         }

         public long playSound(String name, float volume) {
            return -1L;
         }

         public int getBikeIndex() {
            return 0;
         }

         public boolean isSlotVisible(String name) {
             return true;
         }
      };

      hitPolygon = new Polygon();

      vertexBuffer = new float[8];
   }
}
