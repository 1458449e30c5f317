/*
 * Reads the app's chat, gift, GIF, dark-style and profile-layout switches and the distance format
 * from resources once, in the constructor, and exposes them through getters. The values are fixed
 * for the life of the instance, so a resource change is seen only by a new Settings.
 */
package com.alvira.datingapp;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's view configuration, read from resources (bools.xml, integers.xml).
 */
public class Settings {
    private final boolean chatButtonIncluded;
    private final boolean chatShowProfileImage;
    private final boolean giftActive;
    private final boolean gifActive;
    private final boolean darkStyle;
    private final int profileLayout;
    private final String distanceFormat;

    public Settings(Context context) {
        // Every id read below must exist in the resources, because a missing one makes the
        // Resources getter throw NotFoundException and no Settings is built.
        Resources res = context.getResources();
        chatButtonIncluded = res.getBoolean(R.bool.chat_button_included);
        chatShowProfileImage = res.getBoolean(R.bool.chat_show_profile_image);
        giftActive = res.getBoolean(R.bool.gift_active);
        gifActive = res.getBoolean(R.bool.gif_active);
        darkStyle = res.getBoolean(R.bool.dark_style);
        profileLayout = res.getInteger(R.integer.profile_layout);
        distanceFormat = res.getString(R.string.distance_format);
    }

    public boolean chatButtonIncluded() {
        return chatButtonIncluded;
    }

    /**
     * This getter is not read from resources and always returns the same drawable.
     */
    public int getCoinIcon() {
        return R.drawable.ic_coin;
    }

    public boolean chatShowProfileImage() {
        return chatShowProfileImage;
    }

    public boolean giftActive() {
        return giftActive;
    }

    public boolean gifActive() {
        return gifActive;
    }

    public boolean isDarkStyle() {
        return darkStyle;
    }

    /** 2 for the tabbed profile, 3 for the image grid. */
    public int getProfileLayout() {
        return profileLayout;
    }

    public String getDistanceFormat() {
        return distanceFormat;
    }
}
