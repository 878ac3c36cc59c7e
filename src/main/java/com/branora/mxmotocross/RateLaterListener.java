/*
 * Handler for the rate dialog's later button; it records nothing, so the prompt can return.
 */
package com.branora.mxmotocross;

import android.content.DialogInterface;

final class RateLaterListener implements DialogInterface.OnClickListener
{
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
    }
}
