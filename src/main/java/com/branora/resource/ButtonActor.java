/*
 * Draws a button as an optional background image, swapped for a pressed image while its click
 * listener reports a press, with a text label over it. The text is measured once in the
 * constructor, and the actor starts at 1.2 times the text size. sizeChanged then sizes both images
 * and works out the text offsets. Every override that moves or rescales the actor also moves both
 * images so they stay under it, and rescaling keeps the centre fixed.
 */
package com.branora.resource;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class ButtonActor extends Actor {
	/**
	 * Either image may be null; each use checks for null before drawing, sizing or moving it.
	 */
	Image normalImage, pressedImage;
	/**
	 * Text offsets from the actor's corner, set in sizeChanged and added at draw time.
	 */
	float textWidth, textHeight, textX = 0, textY = 0;
	float fontScale;
	CharSequence text;
	private Color color, glowColor;
	private boolean disabled = false;
	
	private ClickListener pressListener;

	public ButtonActor(CharSequence text, float fontScale, Image normalImage, Image pressedImage, Color color) {
		
		FontRenderer fr = FontRenderer.get();
		
		this.color = color;
		this.glowColor = null;
		
		this.normalImage = normalImage;
		this.pressedImage = pressedImage;
		this.fontScale = fontScale;
		this.text = text;
		
		GlyphLayout metrics = fr.layout(text, fontScale);
		textWidth = metrics.width;
		textHeight = metrics.height;
		
		// For text measuring 100 by 20, this gives a 120 by 24 actor.
		setSize(textWidth * 1.2f, textHeight * 1.2f);
		setTouchable(Touchable.enabled);
		
		pressListener = new DefaultClickListener();
		addListener(pressListener);
	}
	
	@Override
	public final void draw(Batch batch, float parentAlpha) {
		final float alpha = getColor().a * parentAlpha;
		float x = getX();
		float y = getY();
		
		if (normalImage != null)
			normalImage.setPosition(x, y);
		
		// Disabling only changes which image is drawn here; no listener is removed.
		if (pressListener.isPressed() && !disabled) {
			if (pressedImage != null) {
				pressedImage.setPosition(x, y);
				pressedImage.draw(batch, alpha);
			}
		} else {
			if (normalImage != null)
				normalImage.draw(batch, alpha);
		}
		
		final FontRenderer fr = FontRenderer.get();
		fr.begin(batch);
		x += textX;
		y += textY;
		// Only the horizontal scale enters the text size; the vertical scale is not used for text.
		float scale = fontScale * getScaleX();
		
		if (glowColor != null) {
			// draw the text several times at shifted offsets to build a glow
			for (int i = -3; i <= 3; i++) {
				Color bg;
				if (i == 3 && !pressListener.isPressed())
					bg = color;
				else
					bg = glowColor;
				if (bg == null)
					bg = Color.WHITE;
				float oldA = bg.a;
				bg.a = oldA * alpha;
				fr.drawGlow(batch, text, x + (i*scale / 5), y + (i*scale / 5), scale, bg);
				bg.a = oldA;
			}
		} else {
			// The caller's Color is scaled by alpha in place and then restored, so its alpha does
			// not shrink frame after frame.
			float oldA = color.a;
			color.a = oldA * alpha;
			fr.drawText(batch, text, x, y, scale, color);
			color.a = oldA;
		}
		
		// Resets the batch to its default shader for whatever draws next.
		batch.setShader(null);
	}
	
	@Override
	public final void setBounds(float x, float y, float width, float height) {
		super.setBounds(x, y, width, height);
		if (normalImage != null)
			normalImage.setPosition(x, y);
		if (pressedImage != null)
			pressedImage.setPosition(x, y);
	}
	
	@Override
	public final void setPosition(float x, float y) {
		super.setPosition(x, y);
		if (normalImage != null)
			normalImage.setPosition(x, y);
		if (pressedImage != null)
			pressedImage.setPosition(x, y);
	}

	@Override
	public final void setScale(float scale) {
		setScale(scale, scale);
	}
	
	@Override
	protected final void sizeChanged() {
		float width = getWidth() * getScaleX();
		float height = getHeight() * getScaleY();
		if (normalImage != null)
			normalImage.setSize(width, height);
		if (pressedImage != null)
			pressedImage.setSize(width, height);
		
		// With width 120, text width 100 and scale 1, textX is 10; with height 24 and text height
		// 20, textY is 10 + 12 = 22.
		textX = width/2 - textWidth * getScaleX() / 2;
		textY = textHeight * getScaleX() / 2 + height/2;
	}
	
	@Override
	public final void setScale(float scaleX, float scaleY) {
		// An unchanged scale returns early, so the actor is not re-centred or resized.
		if (scaleX == getScaleX() && scaleY == getScaleY()) return;

		// keep the actor centred on the same point while rescaling
		float width = getWidth() * getScaleX();
		float height = getHeight() * getScaleY();
		float x = getX() + width / 2;
		float y = getY() + height / 2;

		super.setScale(scaleX, scaleY);

		width = getWidth() * getScaleX();
		height = getHeight() * getScaleY();
		x -= width / 2;
		y -= height / 2;

		// Called directly because changing the scale alone does not trigger sizeChanged; it
		// resizes the images and text offsets for the new scale. Scaling a 120 by 24 actor at
		// (0,0) from 1 to 2 moves it to (-60,-12), keeping the centre at (60,12).
		sizeChanged();
		
		super.setPosition(x, y);
		
		if (normalImage != null)
			normalImage.setPosition(x, y);
		if (pressedImage != null)
			pressedImage.setPosition(x, y);
	}

	@Override
	public final void setPosition(float x, float y, int alignment) {
		super.setPosition(x, y, alignment);
		// Moves the images to the aligned point; the scale is kept.
		setPosition(getX(), getY());
	}

	public final boolean isOver(Actor actor, float x, float y) {
		return pressListener.isOver(actor, x, y);
	}

	public final void setDisabled(boolean b) {
		disabled = b;
	}
}
