/*
 * Handles a dialog's negative button by moving on to the next message. Each click builds a
 * MessagePoller from the holder's context and preferences, asks it for the next message, then
 * cancels the dialog.
 */
package com.cylafen.transit.alert;

import android.content.DialogInterface;

import com.cylafen.transit.message.MessagePoller;

    public final class NegativeDismissListener
        implements DialogInterface.OnClickListener
{

    final AlertHolder holder;

    public NegativeDismissListener(AlertHolder alertholder)
    {
        holder = alertholder;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        MessagePoller messagepoller = new MessagePoller(holder.context, holder.preferences);
        messagepoller.fetchNextMessage();
        dialoginterface.cancel();
    }
}
