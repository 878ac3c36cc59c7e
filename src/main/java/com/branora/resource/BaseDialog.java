package com.branora.resource;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Window for the menu dialogs: a background with the title drawn on top through FontRenderer and,
 * while modal, a dim drawable over the whole stage that also takes every touch outside the dialog.
 */
public class BaseDialog extends Table {
	boolean modal;
	/** Set by MessageDialog; the dialogs here never hide on a touch outside. */
	boolean autoHide;
	private boolean movable = true;
	private final String title;
	private final Drawable dim;
	private final FontRenderer font;
	private final float titleScale;
	private final Color titleColor;
	private float padding;
	private final Vector2 tmpPosition = new Vector2(), tmpSize = new Vector2();

	public BaseDialog(String title, Drawable background, Drawable dim, FontRenderer font, float titleScale, Color titleColor) {
		this.title = title;
		this.dim = dim;
		this.font = font;
		this.titleScale = titleScale;
		this.titleColor = titleColor;
		setBackground(background);
		setTouchable(Touchable.enabled);
	}

	/** Pads every side by pad; the top also leaves room for the title. */
	public final void setPadding(float pad) {
		padding = pad;
		pad(pad);
		// Top padding is pad above the title, plus the title height, plus pad below it. For
		// example, pad 10 and a 20-high title give 40.
		padTop(pad * 2 + font.getLayout(title, titleScale).height);
	}

	/** The dialogs are placed by the screen and never dragged; the flag is only kept. */
	public final void setMovable(boolean movable) {
		this.movable = movable;
	}

	@Override
	protected void drawBackground(Batch batch, float parentAlpha, float x, float y) {
		Stage stage = getStage();
		if (modal && dim != null && stage != null) {
			// Stage corners are turned into local coordinates, so the dim covers the whole stage
			// wherever the dialog sits.
			stageToLocalCoordinates(tmpPosition.set(0, 0));
			stageToLocalCoordinates(tmpSize.set(stage.getWidth(), stage.getHeight()));
			Color color = getColor();
			// The dim takes the dialog's tint and fades along with it.
			batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
			dim.draw(batch, x + tmpPosition.x, y + tmpPosition.y, tmpSize.x - tmpPosition.x, tmpSize.y - tmpPosition.y);
		}
		// The dim is drawn first and the background after it, so the dialog itself is not dimmed.
		super.drawBackground(batch, parentAlpha, x, y);
		GlyphLayout layout = font.getLayout(title, titleScale);
		Color color = titleColor.cpy();
		color.a *= getColor().a * parentAlpha;
		font.begin(batch);
		// FontRenderer's y is the top of the text, so the title starts padding below the dialog's
		// top edge, inside the top pad.
		font.drawText(batch, title, x + (getWidth() - layout.width) / 2, y + getHeight() - padding, titleScale, color);
		// Restores the default shader for the children drawn after the background.
		batch.setShader(null);
	}

	@Override
	public Actor hit(float x, float y, boolean touchable) {
		Actor hit = super.hit(x, y, touchable);
		// A modal dialog swallows touches that land outside it.
		if (hit == null && modal && (!touchable || getTouchable() == Touchable.enabled)) return this;
		return hit;
	}
}
