package ui;

import android.app.Dialog;

/**
 * Shows the dialogs the activity builds.
 */
public final class DialogPresenter
{
    public static void show(Dialog dialog)
    {
        // Call it on the activity's UI thread, like any Android view work.
        dialog.show();
    }
}
