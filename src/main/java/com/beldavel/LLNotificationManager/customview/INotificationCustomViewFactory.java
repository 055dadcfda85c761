/*
 * Builds custom RemoteViews content for a notification; implementations are created through a
 * public no-argument constructor.
 */
package com.beldavel.LLNotificationManager.customview;

import android.content.Context;
import android.widget.RemoteViews;

import com.beldavel.LLNotificationManager.LLLocalNotification;

public interface INotificationCustomViewFactory
{
    RemoteViews create(Context context, LLLocalNotification notification);
}
