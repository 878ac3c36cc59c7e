package com.branora.mxmotocross;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the game's store page, which lists the other games of its maker.
 */
final class MoreOkListener implements DialogInterface.OnClickListener
{
    public final void onClick(DialogInterface dialog, int which)
    {
        // The page is chosen by this app's package name, so it follows whatever package the build
        // installs.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }

    MoreOkListener(final MainActivity mainActivity)
    {
        activity = mainActivity;
    }

    final MainActivity activity;
}
