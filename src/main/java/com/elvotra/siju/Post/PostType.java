package com.elvotra.siju.Post;

/**
 * One row of Subscription's type table (types 1 to 5, 0 for unknown): the short title and the
 * description shown in the type list, the longer text shown once the type is chosen, the icon and
 * the circle drawable behind it.
 */
public class PostType {

    public final int typeId;
    public final String title;
    public final String description;
    public final String largeLabel;
    public final int iconRes;
    public final int backgroundRes;

    public PostType(int typeId, String title, String description, String largeLabel, int iconRes, int backgroundRes) {
        this.typeId = typeId;
        this.title = title;
        this.description = description;
        this.largeLabel = largeLabel;
        this.iconRes = iconRes;
        this.backgroundRes = backgroundRes;
    }
}
