/*
 * Holds one drawer row's title, badge text, icon resource and content type. Title and badge
 * default to empty strings, which NavDrawerAdapter treats as no badge.
 */
package ru.britezo.traktir.waiter.adapters;

public class NavDrawerItem {
    String title = "";
    String badge = "";
    int imgResId = 0;
    int contentType;

    NavDrawerItem() {
    }

    NavDrawerItem(String title, String badge, int imgResId, int contentType) {
        this.title = title;
        this.badge = badge;
        this.imgResId = imgResId;
        this.contentType = contentType;
    }

    public int getContentType() {
        return contentType;
    }
}
