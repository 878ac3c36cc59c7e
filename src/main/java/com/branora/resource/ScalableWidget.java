package com.branora.resource;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

/**
 * One line of text drawn with FontRenderer whose size follows setScale, so carousel captions
 * shrink with their page; the text is centred in the widget.
 */
public class ScalableWidget extends Widget {
	public float prefWidth, prefHeight;
	private final String text;
	private final float fontScale;
	private final Color color;
	private final Color drawColor = new Color();
	private final int fontType;
	private float scale = 1f;

	public ScalableWidget(String text, float fontScale, Color color, int fontType) {
		this.text = text;
		this.fontScale = fontScale;
		this.color = color;
		this.fontType = fontType;
		setScale(1f);
	}

	/** Rescales the font and resizes the widget to the new text size. */
	@Override
	public void setScale(float scale) {
		// Overrides Actor's scale without calling super. The actor stays unscaled and only the
		// font size changes, so the widget's size is the size actually drawn.
		this.scale = scale;
		// Read at once, because FontRenderer shares one layout between calls.
		GlyphLayout layout = FontRenderer.getInstance().getLayout(fontType, fontScale * scale, text);
		prefWidth = layout.width;
		prefHeight = layout.height;
		setSize(prefWidth, prefHeight);
		// Makes the parent lay out again with the new preferred size.
		invalidateHierarchy();
	}

	@Override
	public float getPrefWidth() {
		return prefWidth;
	}

	@Override
	public float getPrefHeight() {
		return prefHeight;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		validate();
		FontRenderer font = FontRenderer.getInstance();
		drawColor.set(color);
		drawColor.a *= getColor().a * parentAlpha;
		font.begin(batch);
		// y is the top of the text. For example, height 40 and text 20 put the top at y + 30,
		// which centres it vertically.
		font.drawText(batch, text, getX() + (getWidth() - prefWidth) / 2, getY() + (getHeight() + prefHeight) / 2, fontScale * scale, drawColor);
		batch.setShader(null);
	}
}
