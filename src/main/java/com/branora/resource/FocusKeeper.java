/*
 * Keeps keyboard and scroll focus inside a modal MessageDialog while it is the topmost actor on
 * its stage. On any focus-loss event, it cancels the change if the actor gaining focus lies
 * outside the dialog. A null related actor, a non-modal dialog, or a dialog that is off stage or
 * below another actor lets the change through.
 */
package com.branora.resource;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;

final class FocusKeeper extends FocusListener {
	final MessageDialog dialog;

	FocusKeeper(MessageDialog dialog) {
		this.dialog = dialog;
	}

	// while a modal dialog is topmost, keep focus from moving outside of it
	private void focusChanged(FocusEvent event) {
		final MessageDialog dialog = this.dialog;
		Stage stage = dialog.getStage();
		if ((dialog.modal) && (stage != null) && (stage.getRoot().getChildren().size > 0)
				&& (stage.getRoot().getChildren().peek() == dialog)) {
			Actor relatedActor = event.getRelatedActor();
			if ((relatedActor != null) && (!relatedActor.isDescendantOf(dialog)))
				event.cancel();
		}
	}

	@Override
	public final void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
		if (!focused)
			focusChanged(event);
	}

	@Override
	public final void scrollFocusChanged(FocusEvent event, Actor actor, boolean focused) {
		if (!focused)
			focusChanged(event);
	}
}
