/*
 * Modal dialog with a header table of message lines and spacers above a row of option buttons.
 * show saves keyboard focus held outside the dialog, then centres the dialog and fades it in.
 * Clicking an option or pressing a bound key passes that option's value to result and calls hide.
 * hide blocks touches during a 0.3 second fade-out and then removes the dialog, and setParent
 * restores the saved focus on removal.
 */
package com.branora.resource;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.ObjectMap;

public class MessageDialog extends BaseDialog {
	Table optionTable, headerTable;
	/**
	 * Maps each option button to the value addButton was given; OptionClickListener looks results
	 * up here.
	 */
	ObjectMap<Actor, Object> resultMap = new ObjectMap<>();
	Actor savedFocus;
	/**
	 * Added as a capture listener only while hiding, so taps during the fade-out reach no child.
	 */
	InputListener touchBlocker = new TouchBlocker();

	public MessageDialog(String title, Drawable dialogBackground, Drawable dim, FontRenderer fr, float size, Color color) {
		super(title, dialogBackground, dim, fr, size, color);
		modal = true;
		defaults().space(6);
		add(headerTable = new Table()).expand().fill();
		row();
		add(optionTable = new Table());
		this.headerTable.defaults().space(6);
		this.optionTable.defaults().space(6);

		addListener(new FocusKeeper(this));
		this.autoHide = false;
	}

	/**
	 * value is what is passed to result when this option is clicked. Width and height apply only
	 * when they are positive.
	 */
	public final void addButton(String message, Boolean value, float size, Image buttonNo, Image buttonYes, Color color, float width, float height) {
		final ButtonActor niceButton = new ButtonActor(message, size, buttonNo, buttonYes, color);
		if (width > 0f) niceButton.setWidth(width);
		if (height > 0f) niceButton.setHeight(height);
		niceButton.addListener(new OptionClickListener(this, niceButton));
		this.optionTable.add(niceButton);
		this.resultMap.put(niceButton, value);
	}
	
	public final void addSpacer(float size) {
		this.headerTable.add().size(size);
		this.headerTable.row();
	}
	
	public final void show(Stage stage) {
        // Cancels any running fade and removes the touch blocker, so a dialog shown again in the
        // middle of hiding is visible and accepts touches.
        clearActions();
        removeCaptureListener(touchBlocker);
        savedFocus = null;
        Actor actor = stage.getKeyboardFocus();
        // Only focus held outside the dialog is saved; it is handed back when the dialog is
        // removed.
        if (actor != null && !actor.isDescendantOf(this)) savedFocus = actor;

        actor = stage.getScrollFocus();
        if (actor != null && !actor.isDescendantOf(this)) stage.setScrollFocus(null);

        pack();
        // A 300 by 200 dialog on an 800 by 480 stage lands at (250, 140).
        setPosition(Math.round((stage.getWidth() - getWidth()) / 2),
                Math.round((stage.getHeight() - getHeight()) / 2));
        stage.addActor(this);
        stage.setKeyboardFocus(this);
        stage.setScrollFocus(this);

        getColor().a = 0;
        addAction(Actions.fadeIn(0.3f, Interpolation.fade));
	}

	public final void setMessage(String text, float scale, float minWidth) {
		String[] split = text.split("\n");
		// Text longer than one character gets one row per line, so Save?\nYes makes two rows;
		// shorter text is added whole. Any line narrower than minWidth is widened to minWidth.
		if (text.length() > 1)
			for (int i = 0; i < split.length; i++) {
				ScalableWidget m = new ScalableWidget(split[i], scale, Color.WHITE.cpy(), 0);
				if (minWidth > m.getWidth())
					m.setSize(Math.max(minWidth, m.prefWidth), Math.max(0, m.prefHeight));
				this.headerTable.add(m);
				this.headerTable.row();
			}
		else {
			ScalableWidget m = new ScalableWidget(text, scale, Color.WHITE.cpy(), 0);
			if (minWidth > m.getWidth())
				m.setSize(Math.max(minWidth, m.prefWidth), Math.max(0, m.prefHeight));
			this.headerTable.add(m);
		    this.headerTable.row();
		}
	}

	public final void hide() {
        addCaptureListener(touchBlocker);
        // Removing the actor at the end of the sequence calls setParent with null, which restores
        // focus.
        addAction(Actions.sequence(Actions.fadeOut(0.3f, Interpolation.fade), Actions.removeListener(touchBlocker, true), Actions.removeActor()));
	}
	
	@Override
	protected final void setParent(Group parent) {
        super.setParent(parent);
        if (parent == null) {
            Stage stage = getStage();
            if (stage != null) {
                // A saved actor that has since left the stage is dropped, so focus goes to null
                // instead.
                if (savedFocus != null && savedFocus.getStage() == null) savedFocus = null;
                Actor actor = stage.getKeyboardFocus();
                // Focus is handed back only when it is empty or still inside the dialog, so focus
                // that moved elsewhere in the meantime is kept.
                if (actor == null || actor.isDescendantOf(this)) stage.setKeyboardFocus(savedFocus);
                actor = stage.getScrollFocus();
                if (actor == null || actor.isDescendantOf(this)) stage.setScrollFocus(null);
            }
        }
    }

	public final void bindKey(int keycode, Boolean result) {
        addListener(new KeyChoiceListener(this, keycode, result));
	}
	
	/** Receives the value bound to the chosen option or key; subclasses override this. */
    protected void result(Object object) {
        throw null;
    }

}
