/*
 * Answers a MessageDialog when its bound key goes down: it passes the stored value to result, then
 * hides the dialog. Returning false leaves the key event unhandled, so other listeners still see
 * it.
 */
package com.branora.resource;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class KeyChoiceListener extends InputListener {
	final int keyCode;
	final Object value;
	final MessageDialog dialog;

	@Override
	public final boolean keyDown(InputEvent event, int keycode) {
		if (this.keyCode == keycode) {
			this.dialog.result(this.value);
			this.dialog.hide();
		}
		return false;
	}

	KeyChoiceListener(MessageDialog dialog, int keyCode, Boolean value) {
		this.dialog = dialog;
		this.keyCode = keyCode;
		this.value = value;
	}
}
