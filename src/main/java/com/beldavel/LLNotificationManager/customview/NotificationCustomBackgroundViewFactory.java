/*
 * Fills a bundled notification layout with the notification's title and text, each in its own
 * color, plus a background image and an icon found by name among drawable resources. The
 * scheduling code picks this factory when a view icon or background texture name is given without
 * an explicit factory.
 */
package com.beldavel.LLNotificationManager.customview;

import android.content.Context;
import android.content.res.Resources;
import android.widget.RemoteViews;

import com.beldavel.LLNotificationManager.LLLocalNotification;
import com.beldavel.LLNotificationManager.LLNotificationManager;
import com.beldavel.LLNotificationManager.R;

public class NotificationCustomBackgroundViewFactory implements INotificationCustomViewFactory
{
    @Override
    public RemoteViews create(Context context, LLLocalNotification notification)
    {
        //resolve background and icon drawables
        Resources resources = context.getResources();
        // getIdentifier returns 0 for an unknown name, and that 0 is passed unchanged to the image
        // view.
        int backgroundResourceId = resources.getIdentifier(notification.getViewBackgroundTextureName(), LLNotificationManager.DEFAULT_ICON_RES_TYPE, context.getPackageName());
        int imageResourceId = resources.getIdentifier(notification.getViewIconName(), LLNotificationManager.DEFAULT_ICON_RES_TYPE, context.getPackageName());

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.custom_local_notifications_layout);
        remoteViews.setTextViewText(R.id.header_text, notification.getTitle());
        remoteViews.setTextColor(R.id.header_text, notification.getTitleColor());
        remoteViews.setTextViewText(R.id.description_text, notification.getText());
        remoteViews.setTextColor(R.id.description_text, notification.getTextColor());
        remoteViews.setImageViewResource(R.id.background_image, backgroundResourceId);
        remoteViews.setImageViewResource(R.id.icon_image, imageResourceId);

        return remoteViews;
    }
}
