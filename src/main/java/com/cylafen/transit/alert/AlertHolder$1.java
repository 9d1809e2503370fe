package com.cylafen.transit.alert;

import android.content.DialogInterface;

import com.cylafen.transit.message.MessagePoller;

    public final class AlertHolder$1
        implements android.content.DialogInterface.OnClickListener
{

    final AlertHolder holder;

    public AlertHolder$1(AlertHolder alertholder)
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
