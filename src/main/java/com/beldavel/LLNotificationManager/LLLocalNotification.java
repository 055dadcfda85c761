/*
 * Holds the content of a local notification and converts it to and from an Android Bundle so it
 * can be carried as extras and rebuilt later. The package-private constructor builds a fresh
 * notification and derives its id; convertToBundle writes the fields under fixed string keys, and
 * create reads them back through a private empty constructor. The custom view factory travels as a
 * class name and is resolved by reflection only when getCustomViewFactoryClass is called. A round
 * trip does not preserve every field exactly: externalId is not written, and missing strings come
 * back as empty strings.
 */
package com.beldavel.LLNotificationManager;

import android.os.Bundle;

import com.beldavel.LLNotificationManager.customview.INotificationCustomViewFactory;

import java.util.Date;

public class LLLocalNotification {
    private String notificationIconName;
    private String viewIconName;
    private String viewBackgroundTextureName;
    private String title;
    private String appBundleId;
    private String text;
    private String externalId;
    private int id;
    private int titleColor;
    private int textColor;
    private String key;
    private String customViewFactoryClass;

    /**
     * These keys are shared by convertToBundle and create; a key changed on one side only makes
     * create return the default for that field.
     */
    static final private String NOTIFICATION_KEY = "com.beldavel.LLNotificationManager.EXTRA_KEY";
    static final private String NOTIFICATION_ID = "com.beldavel.LLNotificationManager.EXTRA_ID";
    static final private String NOTIFICATION_APP_BUNDLE_ID = "com.beldavel.LLNotificationManager.EXTRA_APP_BUNDLE_ID";
    static final private String NOTIFICATION_ICON = "com.beldavel.LLNotificationManager.EXTRA_NOTIFICATION_ICON";
    static final private String VIEW_ICON = "com.beldavel.LLNotificationManager.EXTRA_VIEW_ICON";
    static final private String VIEW_BACKGROUND_TEXTURE = "com.beldavel.LLNotificationManager.EXTRA_VIEW_BACKGROUND_TEXTURE";
    static final private String NOTIFICATION_TITLE = "com.beldavel.LLNotificationManager.EXTRA_TITLE";
    static final private String NOTIFICATION_TEXT = "com.beldavel.LLNotificationManager.EXTRA_TEXT";
    static final private String NOTIFICATION_TITLE_COLOR = "com.beldavel.LLNotificationManager.EXTRA_TITLE_COLOR";
    static final private String NOTIFICATION_TEXT_COLOR = "com.beldavel.LLNotificationManager.EXTRA_TEXT_COLOR";
    static final private String NOTIFICATION_CUSTOM_VIEW_FACTORY_CLASS = "com.beldavel.LLNotificationManager.CUSTOM_VIEW_FACTORY_CLASS";

    public String getNotificationIconName() {
        return notificationIconName;
    }

    public String getViewIconName() {
        return viewIconName;
    }

    public String getViewBackgroundTextureName() {
        return viewBackgroundTextureName;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getTextColor() {
        return textColor;
    }

    String getKey() {
        return key;
    }

    int getId() {
        return id;
    }

    String getExternalId() {
        return externalId;
    }

    String getAppBundleId() {
        return appBundleId;
    }

    /**
     * Resolves the stored name on each call; an unknown name throws ClassNotFoundException and a
     * class not implementing INotificationCustomViewFactory throws ClassCastException, both left
     * to the caller. After create with no stored factory the name is an empty string, so callers
     * should expect ClassNotFoundException then.
     */
    Class<? extends INotificationCustomViewFactory> getCustomViewFactoryClass() throws ClassNotFoundException, ClassCastException {
        return Class.forName(customViewFactoryClass).asSubclass(INotificationCustomViewFactory.class);
    }

    <T extends INotificationCustomViewFactory> void setCustomViewFactoryClass(Class<T> customViewFactoryClass) {
        // Only the name is kept, so the factory can be stored in a Bundle as a string and loaded
        // again by name.
        this.customViewFactoryClass = customViewFactoryClass.getName();
    }

    LLLocalNotification(String key, String externalId, String notificationIconName, String viewIconName,
                      String viewBackgroundTextureName, String title, int titleColor, String text, int textColor, Date date, String appBundleId){
        this.key = key;
        this.externalId = externalId;
        this.notificationIconName = notificationIconName;
        this.viewIconName = viewIconName;
        this.viewBackgroundTextureName = viewBackgroundTextureName;
        this.title = title;
        this.titleColor = titleColor;
        this.text = text;
        this.textColor = textColor;
        this.appBundleId = appBundleId;
        // The id is the String hashCode of externalId joined to the date's toString, so the same
        // externalId at the same time gives the same id, while two different times give different
        // ids barring hash collisions. A null externalId becomes the text "null" in the join,
        // while a null date throws.
        id = (externalId + date.toString()).hashCode();
    }

    /**
     * Used only by create, which fills every field itself.
     */
    private LLLocalNotification(){

    }

    Bundle convertToBundle(){
        Bundle bundle = new Bundle();
        bundle.putString(NOTIFICATION_KEY, getKey());
        bundle.putInt(NOTIFICATION_ID, getId());
        bundle.putString(NOTIFICATION_APP_BUNDLE_ID, appBundleId);
        bundle.putString(NOTIFICATION_ICON, getNotificationIconName());
        bundle.putString(VIEW_ICON, getViewIconName());
        bundle.putString(NOTIFICATION_TEXT, getText());
        bundle.putString(NOTIFICATION_TITLE, getTitle());
        bundle.putInt(NOTIFICATION_TITLE_COLOR, getTitleColor());
        bundle.putInt(NOTIFICATION_TEXT_COLOR, getTextColor());

        // The two optional fields are written only when set; create substitutes an empty string
        // for either when absent.
        if (viewBackgroundTextureName != null) {
            bundle.putString(VIEW_BACKGROUND_TEXTURE, viewBackgroundTextureName);
        }
        if (customViewFactoryClass != null) {
            bundle.putString(NOTIFICATION_CUSTOM_VIEW_FACTORY_CLASS, customViewFactoryClass);
        }

        return bundle;
    }

    static LLLocalNotification create(Bundle bundle){
        LLLocalNotification notification = new LLLocalNotification();
        notification.key = bundle.getString(NOTIFICATION_KEY, "");
        // A missing id reads back as 0.
        notification.id = bundle.getInt(NOTIFICATION_ID, 0);
        notification.notificationIconName = bundle.getString(NOTIFICATION_ICON, "");
        notification.viewIconName = bundle.getString(VIEW_ICON, "");
        notification.viewBackgroundTextureName = bundle.getString(VIEW_BACKGROUND_TEXTURE, "");
        notification.title = bundle.getString(NOTIFICATION_TITLE, "");
        notification.titleColor = bundle.getInt(NOTIFICATION_TITLE_COLOR, 0);
        notification.text = bundle.getString(NOTIFICATION_TEXT, "");
        notification.textColor = bundle.getInt(NOTIFICATION_TEXT_COLOR, 0);
        // No default here, so a bundle without this key yields a null appBundleId, unlike the
        // other strings.
        notification.appBundleId = bundle.getString(NOTIFICATION_APP_BUNDLE_ID);
        // externalId is never written by convertToBundle, so a rebuilt notification always has an
        // empty externalId, and its id comes from the bundle rather than being recomputed.
        notification.externalId = "";
        notification.customViewFactoryClass = bundle.getString(NOTIFICATION_CUSTOM_VIEW_FACTORY_CLASS, "");
        return notification;
    }
}
