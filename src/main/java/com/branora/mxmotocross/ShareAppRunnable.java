/*
 * Opens the system share chooser with a plain-text message: the app name, the share string, a
 * newline and a store listing address built from the package name, with the app name as the
 * subject.
 */
package com.branora.mxmotocross;

import android.content.Context;
import android.content.Intent;

final class ShareAppRunnable implements Runnable
{
    public final void run()
    {
						Context context = activity;
						String title = context.getString(R.string.share_title);
						String url = "http://play.google.com/store/apps/details?id=" + context.getPackageName();
						String text = context.getString(R.string.app_name) + " " + context.getString(R.string.share_string) + "\n" + url;

						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, "" + text);
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
						// createChooser shows the app picker every time instead of using a saved
						// default app.
						context.startActivity(Intent.createChooser(sendIntent, title));
    }

    final MainActivity activity;

    ShareAppRunnable(final MainActivity mainActivity)
    {
        activity = mainActivity;
    }
}
