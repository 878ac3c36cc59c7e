package com.branora.resource;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Draws the game's texts with libGDX's built-in font, one font for every font type, at the scale
 * given per call (1 is the font's own size). x, y is the top left of the text. The text shader is
 * put on the batch by begin/applyShader and taken off by the caller with setShader(null); the
 * margin (smoothing) arguments have no effect on this bitmap font.
 */
public final class FontRenderer {
    private static FontRenderer instance;

    private final BitmapFont font;
    private final GlyphLayout layout = new GlyphLayout();
    private final ShaderProgram shader;
    private boolean disposed;

    private FontRenderer() {
        font = new BitmapFont();
        // Fractional positions let scaled, moving text glide instead of snapping to whole pixels.
        font.setUseIntegerPositions(false);
        // Linear filtering keeps glyphs smooth when scaled away from 1.
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        shader = SpriteBatch.createDefaultShader();
    }

    /** Disposes the current renderer; the next getInstance makes a new one. */
    public static void init() {
        // The old font and shader are freed. Anyone still holding the old instance can detect this
        // through isDisposed.
        if (instance != null) {
            instance.font.dispose();
            instance.shader.dispose();
            instance.disposed = true;
            instance = null;
        }
    }

    public static FontRenderer getInstance() {
        if (instance == null) {
            instance = new FontRenderer();
        }
        return instance;
    }

    public static FontRenderer get() {
        return getInstance();
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** Puts the text shader on the batch. */
    public void applyShader(Batch batch) {
        batch.setShader(shader);
    }

    public void begin(Batch batch) {
        applyShader(batch);
    }

    public void setBatch(SpriteBatch batch) {
        applyShader(batch);
    }

    public Color getColor() {
        return font.getColor();
    }

    public void setColor(Color color) {
        font.setColor(color);
    }

    /**
     * fontType is ignored; one font serves every type.
     */
    public void setColor(Color color, int fontType) {
        font.setColor(color);
    }

    /** The size of text at scale; the layout is shared, so read it before the next call. */
    public GlyphLayout layout(CharSequence text, float scale) {
        // BitmapFont rejects a scale of 0, so an empty 0 by 0 layout is returned instead.
        if (scale == 0) {
            layout.reset();
        } else {
            // The scale is set on the shared font data on every call, so no call relies on a scale
            // left behind by another.
            font.getData().setScale(scale);
            layout.setText(font, text);
        }
        return layout;
    }

    public GlyphLayout getLayout(String text, float scale) {
        return layout(text, scale);
    }

    public GlyphLayout getLayout(int fontType, float scale, String text) {
        return layout(text, scale);
    }

    /** Draws in the current colour. */
    public void draw(Batch batch, CharSequence text, float x, float y, float scale, float margin) {
        // A scale of 0 draws nothing, matching the empty size layout gives for it.
        if (scale != 0) {
            font.getData().setScale(scale);
            font.draw(batch, text, x, y);
        }
    }

    public void drawText(Batch batch, CharSequence text, float x, float y, float scale, float margin, int fontType) {
        draw(batch, text, x, y, scale, margin);
    }

    public void drawText(Batch batch, CharSequence text, float x, float y, float scale, Color color) {
        // The colour stays set afterwards, so a later draw in the current colour uses it.
        font.setColor(color);
        draw(batch, text, x, y, scale, 0.25F);
    }

    public void draw(Batch batch, CharSequence text, float x, float y, float scale, Color color) {
        drawText(batch, text, x, y, scale, color);
    }

    /** One pass of a glow; callers draw several, shifted. */
    public void drawGlow(Batch batch, CharSequence text, float x, float y, float scale, Color color) {
        drawText(batch, text, x, y, scale, color);
    }
}
