/*
 * Draws a text that rises from its start point and fades out over two seconds. setup stores the
 * batch, font and colour and measures the text once. Each frame, updateAndRender advances the
 * elapsed time, derives alpha and the rise from it, and draws the text centred on its current
 * position, putting the font's previous colour back afterwards. isExpired tells the owner when the
 * text is done, and setup can then reuse the instance; getBottomY gives the text's lower edge for
 * placing texts one below another.
 */
package com.branora.resource;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;

/**
 * Clase para mostrar efecto de UI para textos flotantes
 */
public final class FloatingText {
    /**
     * Scratch colour that keeps the font's colour during a draw so it can be put back; it is
     * static, so all instances share it.
     */
    static Color tmpColor = new Color();
    private SpriteBatch batch;
    private FontRenderer font;
    private float elapsed;
    private String text = "";
    private Vector2 startPos = new Vector2(0, 0);
    private Vector2 currentPos = new Vector2(0, 0);
    private Vector2 bounds = new Vector2(100, 100);
    private Color color;
    private float textHeight;
    private float textWidth;
    private float scale;
    private float lineScale;

    public FloatingText(SpriteBatch batch, FontRenderer font, float scale, String text, float x, float y, Color color) {
        // Defaults set here hold only where setup does not replace them; setup keeps this white
        // copy when it is given a null colour.
        this.color = Color.WHITE.cpy();
        this.textHeight = 0f;
        this.textWidth = 0f;
        this.scale = 1f;
        this.lineScale = 1f;
        setup(batch, font, scale, text, x, y, color);
    }

    public final void updateAndRender(float delta) {
        // Gets the shared font again when none was given or the one held has been disposed, so a
        // draw never uses a freed font.
        if (font == null) {
            font = FontRenderer.getInstance();
        } else if (font.isDisposed()) {
            font = FontRenderer.getInstance();
        }
        elapsed += delta;
        float fadeStart = 0.2f;
        float fadeDuration = 1.8f;
        // Alpha stays at 1 for the first 0.2 s and then falls linearly to 0 at 2.0 s; for example,
        // elapsed 1.1 gives 1 - 0.9/1.8 = 0.5.
        float alpha = 1.0f - (elapsed - fadeStart) / fadeDuration;
        if (alpha < 0f) {
            alpha = 0f;
        } else if (alpha > 1f) {
            alpha = 1f;
        }
        // The rise follows the fade: with alpha 0.5 on a 768-pixel-high screen, the text sits 0.5
        // * 96 = 48 pixels above its start.
        currentPos.y = startPos.y + ((1.0f - alpha) * bounds.y);
        tmpColor.set(font.getColor());
        color.a = alpha;
        font.setColor(color);
        // The position is cut to whole pixels and then shifted back by half the scaled size, which
        // centres the text on the point.
        font.draw(batch, text, (int) (currentPos.x) - ((textWidth * scale) / 2f), (int) (currentPos.y) - ((textHeight * scale) / 2f), scale, 0.25f);
        font.setColor(tmpColor);
    }

    public final void setup(SpriteBatch batch, FontRenderer font, float scale, String text, float x, float y, Color color) {
        this.batch = batch;
        // The text rises by up to an eighth of the screen height
        this.bounds.x = 0;
        // This is integer division, so the bound is a whole number of pixels.
        this.bounds.y = Gdx.graphics.getHeight() / 8;
        this.font = font;
        this.text = text;
        this.scale = scale;
        this.lineScale = scale;
        GlyphLayout fontLayout = font.getLayout(text, scale);
        this.startPos.x = x;
        this.startPos.y = y;
        // The size is stored unscaled, because updateAndRender multiplies it by scale again.
        textHeight = fontLayout.height / this.scale;
        textWidth = fontLayout.width / this.scale;
        currentPos.set(startPos);
        elapsed = 0.0f;
        if (color != null) {
            this.color = color.cpy();
        }
    }

    public final float getBottomY() {
        return this.currentPos.y - ((this.textHeight * 1.5f) * this.lineScale);
    }

    public final boolean isExpired() {
        // Two seconds is the moment alpha reaches 0 (0.2 + 1.8).
        return elapsed >= 2.0f;
    }
}
