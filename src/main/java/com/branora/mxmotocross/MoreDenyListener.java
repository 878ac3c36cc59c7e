/*
 * Handler for the more dialog's negative button; clicking only closes the dialog.
 */
package com.branora.mxmotocross;

import android.content.DialogInterface;

final class MoreDenyListener implements DialogInterface.OnClickListener
{
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {

    }
}
