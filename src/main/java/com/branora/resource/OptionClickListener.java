/*
 * Picks a dialog option when a touch that began on the button is released over it: the button's
 * mapped value goes to the dialog's result, and then the dialog hides. A release elsewhere only
 * clears the pressed flag.
 */
package com.branora.resource;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class OptionClickListener extends InputListener {
	final ButtonActor option;
	final MessageDialog dialog;
	boolean pressed = false;

	OptionClickListener(MessageDialog dialog, ButtonActor option) {
		this.dialog = dialog;
		this.option = option;
	}

	@Override
	public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		if (!this.pressed)
			return;
		Actor actor = this.option;
		if (this.option.isOver(event.getListenerActor(), x, y)) {
			MessageDialog dialog = this.dialog;
			if (!dialog.resultMap.containsKey(actor))
				return;
			// walk up to the direct child of the option table
			for (; actor.getParent() != dialog.optionTable; actor = actor.getParent())
				;
			// The loop above normally stops at once, since addButton puts each button straight
			// into the option table.
			dialog.result(dialog.resultMap.get(actor));
			dialog.hide();
		}
		this.pressed = false;
	}

	@Override
	public final boolean touchDown(InputEvent event, float x, float y, int pointer,
			int button) {
		this.pressed = true;
		// Returning true makes the stage send this pointer's touchUp to this listener.
		return true;
	}

	@Override
	public final void touchDragged(InputEvent event, float x, float y, int pointer) {
	}
}
