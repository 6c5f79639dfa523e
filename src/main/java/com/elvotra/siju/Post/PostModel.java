/*
 * Represents one post in three forms at once: a Sugar ORM record stored in the Post table, a Gson
 * target for server JSON, and a Parcelable passed between screens. The two fields marked with the
 * ORM Ignore annotation, serverId and postTime, carry only server data. writeToParcel folds them
 * into date and serverPostId when those are empty. The helper methods turn the numeric status into
 * a label and a colour for list cards, and pick the image source for thumbnails.
 */
package com.elvotra.siju.Post;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.elvotra.siju.ColorPalette;
import com.elvotra.siju.constants.ProvinceLookup;
import com.elvotra.siju.nauta.R;

import java.util.ArrayList;
import java.util.List;

@com.orm.dsl.Table(name = "Post")
public class PostModel extends com.orm.SugarRecord implements Parcelable {

    /**
     * Untyped Creator whose createFromParcel and newArray delegate to the typed helpers, which
     * rebuild posts through the private Parcel constructor.
     */
    public static final Parcelable.Creator<PostModel> CREATOR = new Creator() {
        public PostModel createPost(Parcel in) {
            return new PostModel(in);
        }

        public PostModel[] createPosts(int size) {
            return new PostModel[size];
        }

        public Object createFromParcel(Parcel source) {
            return this.createPost(source);
        }

        public Object[] newArray(int size) {
            return this.createPosts(size);
        }
    };
    /**
     * Has no explicit JSON name; PostListAdapter shows a status label instead of the price line
     * when it is true.
     */
    @com.orm.dsl.Column(name = "isMe")
    public boolean isMe;
    /**
     * Not stored in the database; read from the server's _id object and exposed through
     * getServerId.
     */
    @com.orm.dsl.Ignore
    @com.google.gson.annotations.SerializedName("_id")
    public MongoId serverId;
    /**
     * Also not stored; writeToParcel uses it only when date is null or 0.
     */
    @com.orm.dsl.Ignore
    @com.google.gson.annotations.SerializedName("timePost")
    public MongoLong postTime;
    @com.orm.dsl.Column(name = "name")
    @com.google.gson.annotations.SerializedName("title")
    public String title;
    @com.orm.dsl.Column(name = "codUnique")
    @com.google.gson.annotations.SerializedName("codUnique")
    public String uniqueCode;
    @com.orm.dsl.Column(name = "description")
    @com.google.gson.annotations.SerializedName("description")
    public String description;
    @com.orm.dsl.Column(name = "idCategory")
    @com.google.gson.annotations.SerializedName("cat")
    public int categoryId;
    @com.orm.dsl.Column(name = "idSubCategory")
    @com.google.gson.annotations.SerializedName("sub")
    public int subCategoryId;
    @com.orm.dsl.Column(name = "price")
    @com.google.gson.annotations.SerializedName("price")
    public float price;
    @com.orm.dsl.Column(name = "idCurrency")
    @com.google.gson.annotations.SerializedName("curr")
    public int currencyId;
    @com.orm.dsl.Column(name = "nameOwner")
    @com.google.gson.annotations.SerializedName("name")
    public String ownerName;
    @com.orm.dsl.Column(name = "emailOwner")
    @com.google.gson.annotations.SerializedName("mail")
    public String ownerEmail;
    /**
     * Kept as an int flag; the long constructor and update store true as 1 and false as 0.
     */
    @com.orm.dsl.Column(name = "isNew")
    @com.google.gson.annotations.SerializedName("isNew")
    public int isNew;
    @com.orm.dsl.Column(name = "isTransport")
    @com.google.gson.annotations.SerializedName("transport")
    public int isTransport;
    /**
     * Local timestamp with no explicit JSON name; it may be null, which writeToParcel treats like
     * 0.
     */
    @com.orm.dsl.Column(name = "date")
    public Long date;
    @com.orm.dsl.Column(name = "idPostServer")
    public String serverPostId;
    @com.orm.dsl.Column(name = "cover")
    @com.google.gson.annotations.SerializedName("cover")
    public String cover;
    /**
     * Numeric state read by getStatusText, getStatusColor and the list adapter; the long
     * constructor sets it to 6.
     */
    @com.orm.dsl.Column(name = "status")
    public int status;
    @com.orm.dsl.Column(name = "image1")
    @com.google.gson.annotations.SerializedName("img1")
    public String image1;
    @com.orm.dsl.Column(name = "image2")
    @com.google.gson.annotations.SerializedName("img2")
    public String image2;
    @com.orm.dsl.Column(name = "image3")
    @com.google.gson.annotations.SerializedName("img3")
    public String image3;
    @com.orm.dsl.Column(name = "views")
    @com.google.gson.annotations.SerializedName("views")
    public int views;
    @com.orm.dsl.Column(name = "isFavorite")
    public boolean isFavorite;
    @com.orm.dsl.Column(name = "iReport")
    public boolean isReported;
    @com.orm.dsl.Column(name = "provincia")
    @com.google.gson.annotations.SerializedName("provincia")
    public int provinceId;
    @com.orm.dsl.Column(name = "iReportDescription")
    public String reportDescription;

    public PostModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one method without the other shifts every later value.
     */
    private PostModel(Parcel in) {
        // An id written as 0 for an unsaved record comes back as 0, not null.
        this.setId(in.readLong());
        this.isMe = in.readByte() != 0;
        this.title = in.readString();
        this.uniqueCode = in.readString();
        this.description = in.readString();
        this.categoryId = in.readInt();
        this.subCategoryId = in.readInt();
        this.price = in.readFloat();
        this.currencyId = in.readInt();
        this.ownerName = in.readString();
        this.ownerEmail = in.readString();
        this.isNew = in.readInt();
        this.isTransport = in.readInt();
        // Receives the date or, if it was empty, the server post time, so a parcelled copy can
        // carry a date even when the sender had none.
        this.date = in.readLong();
        // Likewise holds the server oid when serverPostId was null; serverId and postTime
        // themselves are not parcelled and stay null here.
        this.serverPostId = in.readString();
        this.cover = in.readString();
        this.status = in.readInt();
        this.image1 = in.readString();
        this.image2 = in.readString();
        this.image3 = in.readString();
        this.views = in.readInt();
        this.isFavorite = in.readByte() != 0;
        this.isReported = in.readByte() != 0;
        this.provinceId = in.readInt();
        this.reportDescription = in.readString();
    }

    /**
     * isNew and isTransport arrive as booleans and are stored as 1 or 0. The status starts at 6,
     * and the images, favourite and report fields keep their defaults.
     */
    public PostModel(String title, String uniqueCode, boolean isMe, String description, int categoryId, int subcategoryId, float price, int currencyId, String ownerName, String ownerEmail, boolean isNew, boolean isTransport, long date, String cover, int views, String serverPostId, int provinceId) {
        this.title = title;
        this.uniqueCode = uniqueCode;
        this.isMe = isMe;
        this.description = description;
        this.categoryId = categoryId;
        this.subCategoryId = subcategoryId;
        this.price = price;
        this.currencyId = currencyId;
        this.ownerName = ownerName;
        this.ownerEmail = ownerEmail;
        this.isNew = isNew ? 1 : 0;
        this.isTransport = isTransport ? 1 : 0;
        this.date = date;
        this.status = 6;
        this.cover = cover;
        this.views = views;
        this.serverPostId = serverPostId;
        this.provinceId = provinceId;
    }

    /**
     * Always returns three entries in slot order, with empty strings for null slots, so callers
     * can index 0 to 2 without null checks.
     */
    public List<String> getImages() {
        List<String> images = new ArrayList<String>();
        images.add(this.image1 == null ? "" : this.image1);
        images.add(this.image2 == null ? "" : this.image2);
        images.add(this.image3 == null ? "" : this.image3);
        return images;
    }

    public void loadImage(Context context, ImageView imageView) {
        DrawableTypeRequest req;
        // image1 wins when it is longer than 2 characters, the same threshold hasImages uses.
        // Otherwise a non-empty cover is decoded from Base64 with default flags and loaded as raw
        // bytes. With neither, a drawable resource is loaded instead.
        if (this.image1 != null && this.image1.length() > 2) {
            req = Glide.with(context).load(this.image1);
        } else if (this.cover != null && !this.cover.isEmpty()) {
            // Base64.decode throws IllegalArgumentException when cover is not valid Base64.
            byte[] decodedString = Base64.decode(this.cover, 0);
            req = Glide.with(context).load(decodedString);
        } else {
            req = Glide.with(context).load(Integer.valueOf(R.drawable.ic_siju_icon_categ_foto_500px));
        }

        // All three sources are cropped to fill the view the same way.
        req.centerCrop().into(imageView);
    }

    /**
     * Unlike the constructor, this leaves uniqueCode, status, provinceId, the images, and the
     * favourite and report fields untouched, and date may be null.
     */
    public void update(String title, boolean isMe, String description, int categoryId, int subcategoryId, float price, int currencyId, String ownerName, String ownerEmail, boolean isNew, boolean isTransport, Long date, String cover, int views, String serverPostId) {
        this.title = title;
        this.isMe = isMe;
        this.description = description;
        this.categoryId = categoryId;
        this.subCategoryId = subcategoryId;
        this.price = price;
        this.currencyId = currencyId;
        this.ownerName = ownerName;
        this.ownerEmail = ownerEmail;
        this.isNew = isNew ? 1 : 0;
        this.isTransport = isTransport ? 1 : 0;
        this.date = date;
        this.cover = cover;
        this.views = views;
        this.serverPostId = serverPostId;
    }

    /**
     * Statuses 1 and 2 share a label, and any value outside 1 to 7 falls to the default label.
     */
    public String getStatusText() {
        switch (this.status) {
            case 1:
            case 2:
                return "PROCESANDO";
            case 3:
                return "APROBADO";
            case 4:
                return "DENEGADO";
            case 5:
                return "CANCELADO";
            case 6:
                return "BORRADOR";
            case 7:
                return "CANCELANDO";
            default:
                return "ERROR";

        }
    }

    public String getProvinceName() {
        return ProvinceLookup.provinceName(this.provinceId);
    }

    /**
     * Status 1, status 7 and any unknown value all get the default teal colour, so status 7 shares
     * the colour of status 1.
     */
    public int getStatusColor() {
        switch (this.status) {
            case 2:
                return ColorPalette.goldenYellow;
            case 3:
                return ColorPalette.transparentC;
            case 4:
                return ColorPalette.vermilion;
            case 5:
                return ColorPalette.graphiteBright;
            case 6:
                return ColorPalette.oliveGreen;
            case 1:
            default:
                return ColorPalette.teal;

        }
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public long getPostTimeValue() {
        // Returns 0 when postTime or its value is missing; a stored 0 also yields 0.
        return postTime != null && postTime.value != null && postTime.value != 0 ? postTime.value : 0;
    }

    public String getServerId() {
        // Returns an empty string when either the wrapper or its oid is null, never null.
        return serverId == null ? "" :  serverId.oid == null ? "" : serverId.oid;
    }

    /**
     * True if any of the three image slots holds more than 2 characters; shorter values count as
     * empty.
     */
    public boolean hasImages() {
        if (this.image1 != null && this.image1.length() > 2) {
            return true;
        }

        if (this.image2 != null && this.image2.length() > 2) {
            return true;
        }

        return this.image3 != null && this.image3.length() > 2;
    }

    @Override
    public String toString() {
        // Debug text listing the record's fields, including server-only ones. Null fields print as
        // the word null, except missing server wrappers, which print empty.
        return "X00011111101{id='" + this.getId() + '\'' +
                "name='" + this.title + '\'' +
                "idPostServer='" + this.serverPostId + '\'' +
                "idServer='" + (serverId == null ? "" : serverId.oid)  + '\'' +
                "price='" + this.price + '\'' +
                "date='" + this.date + '\'' +
                "datePost='" + (this.postTime == null ? "" : this.postTime.value) + '\'' +
                "isNew='" + this.isNew + '\'' +
                "isTransport='" + this.isTransport + '\'' +
                "unique='" + this.uniqueCode + '\'' +
                ",nameOwner='" + this.ownerName + '\'' +
                ",emailOwner='" + this.ownerEmail + '\'' +
                ",idCategory='" + this.categoryId + '\'' +
                ",idSubCategory='" + this.subCategoryId + '\'' +
                ",isFavorite='" + this.isFavorite + '\'' +
                ",description='" + this.description + '\'' +
                ",isMe='" + this.isMe + '\'' +
                "iReportDescription='" + this.reportDescription + '\'' +
                "provincia='" + this.provinceId + '\'' +
                "cover='" + this.cover + '\'' +
                "image1='" + this.image1 + '\n' +
                "image2='" + this.image2 + '\n' +
                "image3='" + this.image3 + '\n' +
                '}';
    }

    public void writeToParcel(Parcel dest, int flags) {
        // An unsaved record has a null id, which is written as 0.
        dest.writeLong(this.getId() == null ? 0 : this.getId());
        dest.writeByte((byte) (this.isMe ? 1 : 0));
        dest.writeString(this.title);
        dest.writeString(this.uniqueCode);
        dest.writeString(this.description);
        dest.writeInt(this.categoryId);
        dest.writeInt(this.subCategoryId);
        dest.writeFloat(this.price);
        dest.writeInt(this.currencyId);
        dest.writeString(this.ownerName);
        dest.writeString(this.ownerEmail);
        dest.writeInt(this.isNew);
        dest.writeInt(this.isTransport);
        // Missing local values fall back to the ones received from the server
        dest.writeLong(this.date == null || this.date == 0 ? getPostTimeValue() : this.date);
        dest.writeString(this.serverPostId == null ? getServerId() : this.serverPostId);
        dest.writeString(this.cover);
        dest.writeInt(this.status);
        dest.writeString(this.image1);
        dest.writeString(this.image2);
        dest.writeString(this.image3);
        dest.writeInt(this.views);
        dest.writeByte((byte) (this.isFavorite ? 1 : 0));
        dest.writeByte((byte) (this.isReported ? 1 : 0));
        dest.writeInt(this.provinceId);
        dest.writeString(this.reportDescription);
    }
}
