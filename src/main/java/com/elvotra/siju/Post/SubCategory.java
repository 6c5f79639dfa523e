/*
 * Data holder for one subcategory, filled by Gson through its @SerializedName keys or built with
 * the constructor; icon holds a drawable resource id that SubCategoryDialog loads.
 */
package com.elvotra.siju.Post;

import com.google.gson.annotations.SerializedName;

public class SubCategory {

    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    /**
     * Gson maps this by its field name; the constructor leaves it null.
     */
    public String description;

    @SerializedName("icon")
    public int icon;

    @SerializedName("idCategoria")
    public int categoryId;

    public SubCategory(int id,int category_id, String name, int icon) {
        this.id = id;
        this.title = name;
        this.icon = icon;
        this.categoryId = category_id;
    }


    @Override
    public String toString() {
        return "X00011110111{" +
                "name='" + title + '\'' +
                ", idSubCategory='" + id + '\'' +
                ", description='" + description + '\'' +
                ", idCategory='" + categoryId + '\'' +
                '}';
    }
}
