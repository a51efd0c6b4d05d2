package com.dradelia.theplug.slidemenuitems;

/**
 * Keeps track of the title, subtitle, and the icon of a
 * navigation item in the slide menu.
 */
public class NavItem {

    /**
     * These fields are final and package-private, set once by the constructor and read directly.
     */
    final String mTitle;
    final String mSubtitle;
    final int mIcon;

    public NavItem(String title, String subtitle, int icon){
        mTitle = title;
        mSubtitle = subtitle;
        mIcon = icon;
    }
}
