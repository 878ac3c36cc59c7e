/*
 * Refreshes the activity reached through an UpdateHost and first reloads its loader, skipping all
 * of it when the activity is null or destroyed.
 */
package com.branora.mxmotocross;

final class SafeUpdateRunnable implements Runnable
{
    public final void run()
    {
        if (owner.activity == null ? false : !owner.activity.isDestroyed())
        {
            if (owner.activity.loader != null)
            {
                // Locking on the loader makes load wait for any other code that holds the same
                // lock.
                synchronized (owner.activity.loader)
                {
                    owner.activity.loader.load();
                }
            }
            // refresh runs even when there is no loader.
            owner.activity.refresh();
        }
    }
    
    SafeUpdateRunnable(final MainActivity.UpdateHost host)
    {
        owner = host;
    }

    final MainActivity.UpdateHost owner;

}
