/*
 * Click handler for the rate dialog's neutral button: it stores dontshowrateagain as true so that
 * RatingDialogs.showRateDialog stops offering the dialog.
 */
package com.branora.mxmotocross;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class DontShowAgainListener implements DialogInterface.OnClickListener
{
    public final void onClick(DialogInterface dialog, int which)
    {
        final SharedPreferences.Editor editor = this.editor;
        // A null editor turns the click into a no-op.
        if(editor != null)
        {
            editor.putBoolean("dontshowrateagain", true);
            // commit writes synchronously, so the flag is stored before the next check reads it.
            editor.commit();
        }
    }

    DontShowAgainListener(final SharedPreferences.Editor editor)
    {
        this.editor = editor;
    }

    final SharedPreferences.Editor editor;
}
