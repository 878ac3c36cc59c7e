package com.branora.mxmotocross;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Rating opens the store page and, like DontShowAgainListener, stores the "don't show again"
 * choice, so the dialog does not come back.
 */
final class RateOkListener implements DialogInterface.OnClickListener
{
    public final void onClick(DialogInterface dialog, int which)
    {
        // Without an editor the choice is not stored, but the store page still opens.
        if (editor != null)
        {
            editor.putBoolean("dontshowrateagain", true);
            // commit writes synchronously, so the choice is saved before the store takes over.
            editor.commit();
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }

    RateOkListener(final MainActivity mainActivity, final SharedPreferences.Editor editor)
    {
        activity = mainActivity;
        this.editor = editor;
    }

    final MainActivity activity;
    final SharedPreferences.Editor editor;
}
