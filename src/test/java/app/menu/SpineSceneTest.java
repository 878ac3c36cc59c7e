package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.spine.ButtonListener;
import app.spine.SpineWidget;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Json;
import com.branora.resource.GameSetting;
import com.branora.resource.Ui;
import com.esotericsoftware.spine.Slot;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import testsupport.GlWindow;

/**
 * A scene file read and drawn by SpineWidget as MenuScreen builds it: a rotated button that is
 * scaled, moved and faded in by the intro, a text slot, a level bar whose segments sit on their
 * own bones and a volume bar.
 */
public class SpineSceneTest {
    /**
     * Callback and listener events in the order they arrive; the tests compare the whole list.
     */
    private final List<String> calls = new ArrayList<String>();

    private final SpineWidget.SpineCallback callback = new SpineWidget.SpineCallback() {
        public String getText(String key) {
            calls.add("text " + key);
            // Only titlekey has a text; every other key gets null.
            return "titlekey".equals(key) ? "HELLO" : null;
        }

        public long playSound(String name, float volume) {
            calls.add("sound " + name + " " + volume);
            return 0;
        }

        public int getBikeIndex() {
            return 0;
        }

        public boolean isSlotVisible(String name) {
            return true;
        }
    };

    private final ButtonListener listener = new ButtonListener() {
        public boolean onAction(String id) {
            calls.add("action " + id);
            return true;
        }

        public void onFocus(String id) {
            calls.add("focus " + id);
        }

        public void onClick(String id) {
            calls.add("click " + id);
        }
    };

    private SpineWidget newWidget() {
        // bars read the settings, which need the game's UI data
        if (MainGame.ui == null) {
            MainGame.ui = new Json().fromJson(Ui.class, Gdx.files.internal("data/ui.bin"));
        }
        TextureAtlas atlas = new TextureAtlas(Gdx.files.internal("spine/scene.atlas"));
        return new SpineWidget(callback, atlas, new AtlasLoaderA(atlas), "spine/scene.bin", 800, 480, true, true,
            SpineWidget.Anchor.CENTER);
    }

    private static Slot slot(SpineWidget widget, String name) {
        for (Slot slot : widget.skeleton.getSlots()) {
            if (slot.getData().getName().equals(name)) {
                return slot;
            }
        }
        // A missing slot fails the test and names the slot.
        throw new AssertionError(name);
    }

    /** The frame drawn by the widget, bottom row first, 4 bytes a pixel. */
    private static ByteBuffer drawFrame(SpineWidget widget) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        SpriteBatch batch = new SpriteBatch();
        widget.draw(batch, 0);
        ByteBuffer pixels = BufferUtils.newByteBuffer(GlWindow.WIDTH * GlWindow.HEIGHT * 4);
        // Alignment 1 reads the rows back with no padding, matching the WIDTH * 4 row stride that
        // rgb() assumes.
        Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
        Gdx.gl.glReadPixels(0, 0, GlWindow.WIDTH, GlWindow.HEIGHT, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixels);
        batch.dispose();
        return pixels;
    }

    /** r, g, b of a pixel, x from the left and y from the bottom. */
    private static int[] rgb(ByteBuffer pixels, int x, int y) {
        // Row y counts from the bottom. For example, (250, 340) in an 800-wide frame starts at
        // byte (340 * 800 + 250) * 4 = 1089000.
        int i = (y * GlWindow.WIDTH + x) * 4;
        // Java bytes are signed, so each one is masked to 0..255.
        return new int[] {pixels.get(i) & 255, pixels.get(i + 1) & 255, pixels.get(i + 2) & 255};
    }

    private static boolean red(ByteBuffer pixels, int x, int y) {
        int[] c = rgb(pixels, x, y);
        return c[0] > 200 && c[1] < 50 && c[2] < 50;
    }

    @Test
    public void introEndsOnItsLastKeysAndTheButtonIsHitWhereItIsDrawn() throws Exception {
        GlWindow.call(() -> {
            SpineWidget widget = newWidget();
            // One second of updates; the intro must end within it for its last keys to hold.
            for (int i = 0; i < 60; i++) {
                widget.update(1 / 60f);
            }
            // last keys: translate x 50, rotate 15 on top of the setup 30, scale 1, opaque
            Slot button = slot(widget, "button,Play,playkey,C,0,1");
            assertEquals(-150, button.getBone().getX(), 0.001f);
            assertEquals(45, button.getBone().getRotation(), 0.001f);
            assertEquals(1, button.getBone().getScaleX(), 0.001f);
            assertEquals(1, button.getColor().a, 0.001f);
            // the intro's sound event reached the callback with its volume clamped to 1
            assertTrue(calls.toString(), calls.contains("sound whoosh 1.0"));

            ByteBuffer pixels = drawFrame(widget);
            int count = 0, sumX = 0, sumY = 0, minX = GlWindow.WIDTH, minY = GlWindow.HEIGHT;
            for (int y = 0; y < GlWindow.HEIGHT; y++) {
                for (int x = 0; x < GlWindow.WIDTH; x++) {
                    if (red(pixels, x, y)) {
                        count++;
                        sumX += x;
                        sumY += y;
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                    }
                }
            }
            // 160 x 80 turned by 45 degrees around skeleton (400, 240) + bone (-150, 100)
            assertEquals(160 * 80, count, 400);
            int cx = sumX / count, cy = sumY / count;
            // Centre: x = 400 - 150 = 250, y = 240 + 100 = 340.
            assertEquals(250, cx, 2);
            assertEquals(340, cy, 2);
            // touches come in screen coordinates, y down
            assertSame(button, widget.slotAt(cx, GlWindow.HEIGHT - 1 - cy));
            // a corner of the box around the turned button is outside it, drawn and hit alike
            assertFalse(red(pixels, minX + 3, minY + 3));
            assertNull(widget.slotAt(minX + 3, GlWindow.HEIGHT - 1 - (minY + 3)));

            // the text slot draws the callback's text (white) over its hidden region
            assertTrue(calls.contains("text titlekey"));
            int white = 0;
            // A 300 x 60 box centred on (400, 420).
            for (int y = 240 + 180 - 30; y < 240 + 180 + 30; y++) {
                for (int x = 400 - 150; x < 400 + 150; x++) {
                    int[] c = rgb(pixels, x, y);
                    // A bluish pixel here would mean the region itself had been drawn.
                    assertFalse("region of a text slot is not drawn", c[2] > 200 && c[0] < 100);
                    if (c[0] > 200 && c[1] > 200 && c[2] > 200) {
                        white++;
                    }
                }
            }
            assertTrue(white > 50);

            listener.add(widget);
            // Cleared so that only the touch's events are compared.
            calls.clear();
            assertTrue(listener.touchDown(cx, GlWindow.HEIGHT - 1 - cy, 0, 0));
            assertTrue(listener.touchUp(cx, GlWindow.HEIGHT - 1 - cy, 0, 0));
            assertEquals("[focus Play, click Play, action Play]", calls.toString());
            return null;
        });
    }

    @Test
    public void aFixedSizeSceneIsPlacedInItsDesignSizeAndNotTheWindows() throws Exception {
        GlWindow.call(() -> {
            newWidget();
            TextureAtlas atlas = new TextureAtlas(Gdx.files.internal("spine/scene.atlas"));
            SpineWidget widget = new SpineWidget(callback, atlas, new AtlasLoaderA(atlas), "spine/scene.bin", 800, 960);
            // centred in 800 x 960 at zoom 1; fitted to the 800 x 480 window it would be at 240
            assertEquals(480, widget.skeleton.getY(), 0.001f);
            return null;
        });
    }

    @Test
    public void barSegmentsNumberFromTheBottomAndTheVolumeBarShowsTheSteppedVolume() throws Exception {
        GlWindow.call(() -> {
            SpineWidget widget = newWidget();
            // the slots list the level bar top first; segments count from the lowest
            assertEquals(2, slot(widget, "bar,enginebar0").getSlotActor().value, 0);
            assertEquals(1, slot(widget, "bar,enginebar1").getSlotActor().value, 0);
            assertEquals(0, slot(widget, "bar,enginebar2").getSlotActor().value, 0);

            // two steps down from 0.8, as the options menu takes them
            GameSetting settings = GameSetting.getInstance();
            settings.setSoundOn(true);
            float volume = 0.8f;
            // 0.8 - 0.1 - 0.1 ≈ 0.6, so six of the ten segments should be lit.
            volume = MathUtils.clamp(volume - 0.1f, 0f, 1f);
            volume = MathUtils.clamp(volume - 0.1f, 0f, 1f);
            settings.setSoundVolume(volume);
            ByteBuffer pixels = drawFrame(widget);
            int shown = 0;
            for (int i = 0; i < 10; i++) {
                // One sample per segment: 30 pixels apart from x = 150, at y = 60.
                int[] c = rgb(pixels, 400 - 250 + 30 * i, 240 - 180);
                if (c[1] > 200) {
                    // Each lit segment's index equals the count lit so far, so the lit segments
                    // have no gaps from the left.
                    assertEquals("segments fill from the left", i, shown);
                    shown++;
                }
            }
            assertEquals(6, shown);
            return null;
        });
    }

    @Test
    public void listenerReportsTheExitDoneOnlyOnceTheOutAnimationHasPlayed() throws Exception {
        GlWindow.call(() -> {
            SpineWidget widget = newWidget();
            listener.add(widget);
            widget.update(1 / 60f);
            listener.stop();
            assertFalse(listener.isAnimating());
            // Ten frames after stop, the out animation is still playing and the widget is still
            // active.
            for (int i = 0; i < 10; i++) {
                widget.update(1 / 60f);
            }
            assertFalse(listener.isAnimating());
            assertTrue(widget.isActive());
            // By 30 frames after stop the out animation has finished and the button is fully
            // transparent.
            for (int i = 0; i < 20; i++) {
                widget.update(1 / 60f);
            }
            assertTrue(listener.isAnimating());
            assertEquals(0, slot(widget, "button,Play,playkey,C,0,1").getColor().a, 0.001f);
            return null;
        });
    }
}
