/*
 * Serves a fixed catalogue of post categories and their subcategories, which is written into the
 * class as JSON text and turned into Category and SubCategory objects on each request. Every
 * static lookup follows the same path. It builds a Gson instance with a Boolean adapter, parses
 * the text with org.json to pull out the result array, writes that array back to text, and lets
 * Gson bind it into an array of objects. It then filters or searches that array in memory. Nothing
 * parsed is cached, so each call repeats the full parse. The two single-item lookups, getCategory
 * and findSubcategory, return a newly built Otros object when nothing matches rather than
 * returning null.
 */
package com.elvotra.siju.Post;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.elvotra.siju.BooleanDeserializer;
import com.elvotra.siju.nauta.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain data holder for one top-level category. It is also the class that Gson binds each entry
 * of the embedded category list into, using the SerializedName keys on its fields.
 */
public class Category {

    /**
     * No entry in the embedded text has a description key, which is the key Gson would use for
     * this unannotated field, and the constructor never sets it. So it stays null on every
     * instance made in this class, and toString prints it as null.
     */
    public String description;
    /**
     * Bound from the JSON key title, not name. Renaming the key in the list text breaks binding,
     * while renaming this field does not. Titles are copied verbatim, including the trailing space
     * some of them carry, such as "Vehículos " and "Hogar ", so an exact string comparison against
     * a typed label can miss.
     */
    @SerializedName("title")
    public String name;
    /**
     * Gson copies each entry's icon number into this int unchanged, and the fallback objects get
     * R.drawable.ic_siju_icon_categ_otros instead. No check is made on the value here, so a wrong
     * number in the text only shows up where the icon is used.
     */
    @SerializedName("icon")
    public int icon;
    /**
     * Bound from the key id. In the embedded list the category ids run from 1 to 22 with no gaps,
     * and getCategory matches on this field.
     */
    @SerializedName("id")
    public int idCategory;

    /**
     * Called only by the getCategory fallback. Gson does not run it when binding JSON, because the
     * class has no no-argument constructor and Gson then allocates instances through its own path.
     * The parameters come in the order id, name, icon, which differs from the order the fields are
     * declared. They are stored as given, with no null or range checks, and description is left
     * null.
     */
    public Category(int idCategory, String name, int icon) {
        this.name = name;
        this.icon = icon;
        this.idCategory = idCategory;
    }

    // Subcategories of every category, linked to their category through "idCategoria"
    private static String subcategoryJson = "{\n" +
            "\tresult: [{\n" +
            "\t\t\"title\": \"Laptop y tabletas\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 1,\n" +
            "\t\t\"icon\":2131231444\t" +
            "}, {\n" +
            "\t\t\"title\": \"PC de escritorio\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 1,\n" +
            "\t\t\"icon\":2131231441\t" +
            "}, {\n" +
            "\t\t\"title\": \"Discos duros externos/ Internos/SSD\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 1,\n" +
            "\t\t\"icon\":2131231442\t" +
            "}, {\n" +
            "\t\t\"title\": \"Memorias USB\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 1,\n" +
            "\t\t\"icon\":2131231449\t" +
            "}, {\n" +
            "\t\t\"title\": \"Impresoras\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 1,\n" +
            "\t\t\"icon\":2131231443\t" +
            "}, {\n" +
            "\t\t\"title\": \"Partes, piezas / accesorios/ cables\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 1,\n" +
            "\t\t\"icon\":2131231447\t" +
            "}, {\n" +
            "\t\t\"title\": \"Monitores\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 1,\n" +
            "\t\t\"icon\":2131231446\t" +
            "}, {\n" +
            "\t\t\"title\": \"Libros electrónicos\",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 1,\n" +
            "\t\t\"icon\":2131231445\t" +
            "}, {\n" +
            "\t\t\"title\": \"Alarmas y vigilancia\",\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"idCategoria\": 1,\n" +
            "\t\t\"icon\":2131231440\t" +
            "}, {\n" +
            "\t\t\"title\": \"Software\",\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"idCategoria\": 1,\n" +
            "\t\t\"icon\":2131231448\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 11,\n" +
            "\t\t\"idCategoria\": 1,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Celulares\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 2,\n" +
            "\t\t\"icon\":2131231532\t" +
            "}, {\n" +
            "\t\t\"title\": \"Cables y transformadores\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 2,\n" +
            "\t\t\"icon\":2131231537\t" +
            "}, {\n" +
            "\t\t\"title\": \"Carcasas y protectores\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 2,\n" +
            "\t\t\"icon\":2131231534\t" +
            "}, {\n" +
            "\t\t\"title\": \"Smartwatches\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 2,\n" +
            "\t\t\"icon\":2131231535\t" +
            "}, {\n" +
            "\t\t\"title\": \"Accesorios móviles\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 2,\n" +
            "\t\t\"icon\":2131231531\t" +
            "}, {\n" +
            "\t\t\"title\": \"Telefonía doméstica\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 2,\n" +
            "\t\t\"icon\":2131231536\t" +
            "}, {\n" +
            "\t\t\"title\": \"Auriculares y manos libres\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 2,\n" +
            "\t\t\"icon\":2131231533\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 2,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Televisores\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 3,\n" +
            "\t\t\"icon\":2131231567\t" +
            "}, {\n" +
            "\t\t\"title\": \"Soportes y muebles para TV\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 3,\n" +
            "\t\t\"icon\":2131231571\t" +
            "}, {\n" +
            "\t\t\"title\": \"Accesorios de TV\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 3,\n" +
            "\t\t\"icon\":2131231568\t" +
            "}, {\n" +
            "\t\t\"title\": \"Reproductores\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 3,\n" +
            "\t\t\"icon\":2131231570\t" +
            "}, {\n" +
            "\t\t\"title\": \"Proyectores\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 3,\n" +
            "\t\t\"icon\":2131231569\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 3,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Cámaras de fotos\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 4,\n" +
            "\t\t\"icon\":2131231412\t" +
            "}, {\n" +
            "\t\t\"title\": \"Cámaras de video\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 4,\n" +
            "\t\t\"icon\":2131231415\t" +
            "}, {\n" +
            "\t\t\"title\": \"Accesorios\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 4,\n" +
            "\t\t\"icon\":2131231414\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 4,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Altavoces\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 5,\n" +
            "\t\t\"icon\":2131231561\t" +
            "}, {\n" +
            "\t\t\"title\": \"Amplificadores y receptores\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 5,\n" +
            "\t\t\"icon\":2131231562\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ipods/MP3\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 5,\n" +
            "\t\t\"icon\":2131231565\t" +
            "}, {\n" +
            "\t\t\"title\": \"Radios y grabadoras\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 5,\n" +
            "\t\t\"icon\":2131231563\t" +
            "}, {\n" +
            "\t\t\"title\": \"Zona para DJ\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 5,\n" +
            "\t\t\"icon\":2131231566\t" +
            "}, {\n" +
            "\t\t\"title\": \"Instrumentos musicales\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 5,\n" +
            "\t\t\"icon\":2131231564\t" +
            "}, {\n" +
            "\t\t\"title\": \"Accesorios\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 5,\n" +
            "\t\t\"icon\":2131231560\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 5,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Autos \",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 6,\n" +
            "\t\t\"icon\":2131231573\t" +
            "}, {\n" +
            "\t\t\"title\": \"Motos \",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 6,\n" +
            "\t\t\"icon\":2131231575\t" +
            "}, {\n" +
            "\t\t\"title\": \"Bicicletas\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 6,\n" +
            "\t\t\"icon\":2131231574\t" +
            "}, {\n" +
            "\t\t\"title\": \"Piezas/accesorios\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 6,\n" +
            "\t\t\"icon\":2131231576\t" +
            "}, {\n" +
            "\t\t\"title\": \"Alquiler\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 6,\n" +
            "\t\t\"icon\":2131231573\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 6,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Refrigeradores\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231407\t" +
            "}, {\n" +
            "\t\t\"title\": \"Lavavajillas\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231404\t" +
            "}, {\n" +
            "\t\t\"title\": \"Lavadoras\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231402\t" +
            "}, {\n" +
            "\t\t\"title\": \"Lavadoras-secadoras\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231403\t" +
            "}, {\n" +
            "\t\t\"title\": \"Secadoras\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231408\t" +
            "}, {\n" +
            "\t\t\"title\": \"Congeladores\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231400\t" +
            "}, {\n" +
            "\t\t\"title\": \"Vinotecas\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231410\t" +
            "}, {\n" +
            "\t\t\"title\": \"Microondas\",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231405\t" +
            "}, {\n" +
            "\t\t\"title\": \"Cocinas\",\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231398\t" +
            "}, {\n" +
            "\t\t\"title\": \"Cocinas empotradas\",\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231399\t" +
            "}, {\n" +
            "\t\t\"title\": \"Campanas\",\n" +
            "\t\t\"id\": 11,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231397\t" +
            "}, {\n" +
            "\t\t\"title\": \"Batidoras/licuadoras/vasos\",\n" +
            "\t\t\"id\": 12,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231395\t" +
            "}, {\n" +
            "\t\t\"title\": \"Tostadoras\",\n" +
            "\t\t\"id\": 13,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231409\t" +
            "}, {\n" +
            "\t\t\"title\": \"Accesorios\",\n" +
            "\t\t\"id\": 14,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231393\t" +
            "}, {\n" +
            "\t\t\"title\": \"Cafeteras\",\n" +
            "\t\t\"id\": 15,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231396\t" +
            "}, {\n" +
            "\t\t\"title\": \"Exprimidores\",\n" +
            "\t\t\"id\": 16,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231401\t" +
            "}, {\n" +
            "\t\t\"title\": \"Planchas\",\n" +
            "\t\t\"id\": 17,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231406\t" +
            "}, {\n" +
            "\t\t\"title\": \"Aspiradoras\",\n" +
            "\t\t\"id\": 18,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231394\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 19,\n" +
            "\t\t\"idCategoria\": 7,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ventiladores\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 8,\n" +
            "\t\t\"icon\":2131231391\t" +
            "}, {\n" +
            "\t\t\"title\": \"Aires acondicionados de pared\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 8,\n" +
            "\t\t\"icon\":2131231390\t" +
            "}, {\n" +
            "\t\t\"title\": \"Aires acondicionados portátiles\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 8,\n" +
            "\t\t\"icon\":2131231388\t" +
            "}, {\n" +
            "\t\t\"title\": \"Aires acondicionados split\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 8,\n" +
            "\t\t\"icon\":2131231389\t" +
            "}, {\n" +
            "\t\t\"title\": \"Accesorios\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 8,\n" +
            "\t\t\"icon\":2131231387\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 8,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Playstation\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 9,\n" +
            "\t\t\"icon\":2131231581\t" +
            "}, {\n" +
            "\t\t\"title\": \"Nintendo\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 9,\n" +
            "\t\t\"icon\":2131231580\t" +
            "}, {\n" +
            "\t\t\"title\": \"Xbox\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 9,\n" +
            "\t\t\"icon\":2131231582\t" +
            "}, {\n" +
            "\t\t\"title\": \"Mandos y controles\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 9,\n" +
            "\t\t\"icon\":2131231579\t" +
            "}, {\n" +
            "\t\t\"title\": \"Juegos\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 9,\n" +
            "\t\t\"icon\":2131231578\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 9,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Abrigos y chaquetas\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231492\t" +
            "}, {\n" +
            "\t\t\"title\": \"Blusas y tops\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231494\t" +
            "}, {\n" +
            "\t\t\"title\": \"Vestidos y monos\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231502\t" +
            "}, {\n" +
            "\t\t\"title\": \"Faldas\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231497\t" +
            "}, {\n" +
            "\t\t\"title\": \"Pantalones y jeans\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231499\t" +
            "}, {\n" +
            "\t\t\"title\": \"Bermudas y shorts\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231493\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ropa interior\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231501\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ropa deportiva\",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231589\t" +
            "}, {\n" +
            "\t\t\"title\": \"Playa\",\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231503\t" +
            "}, {\n" +
            "\t\t\"title\": \"Calzado\",\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231495\t" +
            "}, {\n" +
            "\t\t\"title\": \"Complementos y accesorios\",\n" +
            "\t\t\"id\": 11,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231496\t" +
            "}, {\n" +
            "\t\t\"title\": \"Relojes\",\n" +
            "\t\t\"id\": 12,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231500\t" +
            "}, {\n" +
            "\t\t\"title\": \"Bisutería y joyería\",\n" +
            "\t\t\"id\": 13,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231498\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 14,\n" +
            "\t\t\"idCategoria\": 10,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Abrigos y chaquetas\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 11,\n" +
            "\t\t\"icon\":2131231481\t" +
            "}, {\n" +
            "\t\t\"title\": \"Camisas\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 11,\n" +
            "\t\t\"icon\":2131231484\t" +
            "}, {\n" +
            "\t\t\"title\": \"Pantalones y jeans\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 11,\n" +
            "\t\t\"icon\":2131231486\t" +
            "}, {\n" +
            "\t\t\"title\": \"Bermudas y shorts\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 11,\n" +
            "\t\t\"icon\":2131231482\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ropa interior\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 11,\n" +
            "\t\t\"icon\":2131231490\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ropa deportiva\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 11,\n" +
            "\t\t\"icon\":2131231489\t" +
            "}, {\n" +
            "\t\t\"title\": \"Playa\",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 11,\n" +
            "\t\t\"icon\":2131231487\t" +
            "}, {\n" +
            "\t\t\"title\": \"Calzado\",\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"idCategoria\": 11,\n" +
            "\t\t\"icon\":2131231483\t" +
            "}, {\n" +
            "\t\t\"title\": \"Complementos y accesorios\",\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"idCategoria\": 11,\n" +
            "\t\t\"icon\":2131231485\t" +
            "}, {\n" +
            "\t\t\"title\": \"Relojes\",\n" +
            "\t\t\"id\": 11,\n" +
            "\t\t\"idCategoria\": 11,\n" +
            "\t\t\"icon\":2131231488\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 12,\n" +
            "\t\t\"idCategoria\": 11,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Abrigos y chaquetas\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231505\t" +
            "}, {\n" +
            "\t\t\"title\": \"Pulóveres de punto y sudaderas\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231513\t" +
            "}, {\n" +
            "\t\t\"title\": \"Blusas y camisas\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231506\t" +
            "}, {\n" +
            "\t\t\"title\": \"Camisetas y conjuntos\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231508\t" +
            "}, {\n" +
            "\t\t\"title\": \"Vestidos y monos\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231517\t" +
            "}, {\n" +
            "\t\t\"title\": \"Pantalones\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231512\t" +
            "}, {\n" +
            "\t\t\"title\": \"Faldas y shorts\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231510\t" +
            "}, {\n" +
            "\t\t\"title\": \"Juguetes \",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231511\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ropa interior\",\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231515\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ropa deportiva\",\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231514\t" +
            "}, {\n" +
            "\t\t\"title\": \"Uniformes\",\n" +
            "\t\t\"id\": 11,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231516\t" +
            "}, {\n" +
            "\t\t\"title\": \"Calzado\",\n" +
            "\t\t\"id\": 12,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231507\t" +
            "}, {\n" +
            "\t\t\"title\": \"Accesorios y complementos\",\n" +
            "\t\t\"id\": 13,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231509\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 14,\n" +
            "\t\t\"idCategoria\": 12,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Abrigos y chaquetas\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231519\t" +
            "}, {\n" +
            "\t\t\"title\": \"Pulóveres de punto y sudaderas\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231527\t" +
            "}, {\n" +
            "\t\t\"title\": \"Camisas\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231522\t" +
            "}, {\n" +
            "\t\t\"title\": \"Pantalones\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231525\t" +
            "}, {\n" +
            "\t\t\"title\": \"Bermudas y shorts\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231520\t" +
            "}, {\n" +
            "\t\t\"title\": \"Juguetes \",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231524\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ropa interior\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231528\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ropa deportiva\",\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231589\t" +
            "}, {\n" +
            "\t\t\"title\": \"Uniformes\",\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231529\t" +
            "}, {\n" +
            "\t\t\"title\": \"Playa\",\n" +
            "\t\t\"id\": 11,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231526\t" +
            "}, {\n" +
            "\t\t\"title\": \"Calzado\",\n" +
            "\t\t\"id\": 12,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231521\t" +
            "}, {\n" +
            "\t\t\"title\": \"Accesorios y complementos\",\n" +
            "\t\t\"id\": 13,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231523\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 14,\n" +
            "\t\t\"idCategoria\": 13,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Colchones y almohadas\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 14,\n" +
            "\t\t\"icon\":2131231379\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ropa de cuna\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 14,\n" +
            "\t\t\"icon\":2131231384\t" +
            "}, {\n" +
            "\t\t\"title\": \"Mobiliario y decoración\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 14,\n" +
            "\t\t\"icon\":2131231383\t" +
            "}, {\n" +
            "\t\t\"title\": \"Seguridad\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 14,\n" +
            "\t\t\"icon\":2131231385\t" +
            "}, {\n" +
            "\t\t\"title\": \"Mochilas portabebés\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 14,\n" +
            "\t\t\"icon\":2131231382\t" +
            "}, {\n" +
            "\t\t\"title\": \"Sillas de paseo\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 14,\n" +
            "\t\t\"icon\":2131231378\t" +
            "}, {\n" +
            "\t\t\"title\": \"Juguetes\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 14,\n" +
            "\t\t\"icon\":2131231381\t" +
            "}, {\n" +
            "\t\t\"title\": \"Productos de higiene\",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 14,\n" +
            "\t\t\"icon\":2131231380\t" +
            "}, {\n" +
            "\t\t\"title\": \"Bañeras y cambiadores\",\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"idCategoria\": 14,\n" +
            "\t\t\"icon\":2131231377\t" +
            "}, {\n" +
            "\t\t\"title\": \"Accesorios de baño\",\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"idCategoria\": 14,\n" +
            "\t\t\"icon\":2131231376\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 11,\n" +
            "\t\t\"idCategoria\": 14,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Comida para perros\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 15,\n" +
            "\t\t\"icon\":2131231474\t" +
            "}, {\n" +
            "\t\t\"title\": \"Snacks y golosinas\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 15,\n" +
            "\t\t\"icon\":2131231476\t" +
            "}, {\n" +
            "\t\t\"title\": \"Antiparasitarios\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 15,\n" +
            "\t\t\"icon\":2131231471\t" +
            "}, {\n" +
            "\t\t\"title\": \"Camas y casetas\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 15,\n" +
            "\t\t\"icon\":2131231472\t" +
            "}, {\n" +
            "\t\t\"title\": \"Collares, arneses y bozales\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 15,\n" +
            "\t\t\"icon\":2131231473\t" +
            "}, {\n" +
            "\t\t\"title\": \"Transportines\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 15,\n" +
            "\t\t\"icon\":2131231479\t" +
            "}, {\n" +
            "\t\t\"title\": \"Juguetes\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 15,\n" +
            "\t\t\"icon\":2131231477\t" +
            "}, {\n" +
            "\t\t\"title\": \"Correas y cadenas\",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 15,\n" +
            "\t\t\"icon\":2131231475\t" +
            "}, {\n" +
            "\t\t\"title\": \"Medicamentos\",\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"idCategoria\": 15,\n" +
            "\t\t\"icon\":2131231478\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"idCategoria\": 15,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Comida para gatos\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 16,\n" +
            "\t\t\"icon\":2131231465\t" +
            "}, {\n" +
            "\t\t\"title\": \"Arena para gatos\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 16,\n" +
            "\t\t\"icon\":2131231462\t" +
            "}, {\n" +
            "\t\t\"title\": \"Golosinas\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 16,\n" +
            "\t\t\"icon\":2131231467\t" +
            "}, {\n" +
            "\t\t\"title\": \"Antiparasitarios\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 16,\n" +
            "\t\t\"icon\":2131231461\t" +
            "}, {\n" +
            "\t\t\"title\": \"Camas y casetas\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 16,\n" +
            "\t\t\"icon\":2131231463\t" +
            "}, {\n" +
            "\t\t\"title\": \"Collares y arneses\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 16,\n" +
            "\t\t\"icon\":2131231464\t" +
            "}, {\n" +
            "\t\t\"title\": \"Transportines\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 16,\n" +
            "\t\t\"icon\":2131231470\t" +
            "}, {\n" +
            "\t\t\"title\": \"Juguetes\",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 16,\n" +
            "\t\t\"icon\":2131231468\t" +
            "}, {\n" +
            "\t\t\"title\": \"Correas y cadenas\",\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"idCategoria\": 16,\n" +
            "\t\t\"icon\":2131231466\t" +
            "}, {\n" +
            "\t\t\"title\": \"Medicamentos\",\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"idCategoria\": 16,\n" +
            "\t\t\"icon\":2131231469\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 11,\n" +
            "\t\t\"idCategoria\": 16,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Comida \",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 17,\n" +
            "\t\t\"icon\":2131231454\t" +
            "}, {\n" +
            "\t\t\"title\": \"Golosinas\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 17,\n" +
            "\t\t\"icon\":2131231455\t" +
            "}, {\n" +
            "\t\t\"title\": \"Antiparasitarios\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 17,\n" +
            "\t\t\"icon\":2131231452\t" +
            "}, {\n" +
            "\t\t\"title\": \"Camas y casetas\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 17,\n" +
            "\t\t\"icon\":2131231456\t" +
            "}, {\n" +
            "\t\t\"title\": \"Collares, arneses y bozales\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 17,\n" +
            "\t\t\"icon\":2131231453\t" +
            "}, {\n" +
            "\t\t\"title\": \"Transportines\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 17,\n" +
            "\t\t\"icon\":2131231459\t" +
            "}, {\n" +
            "\t\t\"title\": \"Juguetes\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 17,\n" +
            "\t\t\"icon\":2131231457\t" +
            "}, {\n" +
            "\t\t\"title\": \"Correas y cadenas\",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 17,\n" +
            "\t\t\"icon\":2131231453\t" +
            "}, {\n" +
            "\t\t\"title\": \"Medicamentos\",\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"idCategoria\": 17,\n" +
            "\t\t\"icon\":2131231458\t" +
            "}, {\n" +
            "\t\t\"title\": \"Otros\",\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"idCategoria\": 17,\n" +
            "\t\t\"icon\":2131231538\t" +
            "}, {\n" +
            "\t\t\"title\": \"Armarios\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231417\t" +
            "}, {\n" +
            "\t\t\"title\": \"Estanterías y libreros\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231429\t" +
            "}, {\n" +
            "\t\t\"title\": \"Cómodas y zapateros\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231421\t" +
            "}, {\n" +
            "\t\t\"title\": \"Sillas y taburetes\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231433\t" +
            "}, {\n" +
            "\t\t\"title\": \"Sofás y sillones\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231434\t" +
            "}, {\n" +
            "\t\t\"title\": \"Percheros \",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231431\t" +
            "}, {\n" +
            "\t\t\"title\": \"Alfombras, cortinas y otros\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231423\t" +
            "}, {\n" +
            "\t\t\"title\": \"Lámparas y flexos\",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231428\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ventiladores de techo\",\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231438\t" +
            "}, {\n" +
            "\t\t\"title\": \"Bases\",\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231419\t" +
            "}, {\n" +
            "\t\t\"title\": \"Complementos\",\n" +
            "\t\t\"id\": 11,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231422\t" +
            "}, {\n" +
            "\t\t\"title\": \"Cabeceros, camas y mesitas\",\n" +
            "\t\t\"id\": 12,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231420\t" +
            "}, {\n" +
            "\t\t\"title\": \"Sábanas, fundas y ropa de cama\",\n" +
            "\t\t\"id\": 13,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231432\t" +
            "}, {\n" +
            "\t\t\"title\": \"Toallas\",\n" +
            "\t\t\"id\": 14,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231436\t" +
            "}, {\n" +
            "\t\t\"title\": \"Accesorios de baño y ducha\",\n" +
            "\t\t\"id\": 15,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231418\t" +
            "}, {\n" +
            "\t\t\"title\": \"Vajillas, tazas\",\n" +
            "\t\t\"id\": 17,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231435\t" +
            "}, {\n" +
            "\t\t\"title\": \"Cristalería\",\n" +
            "\t\t\"id\": 18,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231424\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ollas, sartenes y cafeteras\",\n" +
            "\t\t\"id\": 19,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231430\t" +
            "}, {\n" +
            "\t\t\"title\": \"Fuentes y moldes\",\n" +
            "\t\t\"id\": 20,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231425\t" +
            "}, {\n" +
            "\t\t\"title\": \"Utensilios de cocina\",\n" +
            "\t\t\"id\": 21,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231437\t" +
            "}, {\n" +
            "\t\t\"title\": \"Textiles de cocina\",\n" +
            "\t\t\"id\": 22,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231426\t" +
            "}, {\n" +
            "\t\t\"title\": \"Juegos completos de muebles\",\n" +
            "\t\t\"id\": 23,\n" +
            "\t\t\"idCategoria\": 18,\n" +
            "\t\t\"icon\":2131231427\t" +
            "}, {\n" +
            "\t\t\"title\": \"Casa\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 19,\n" +
            "\t\t\"icon\":2131231587\t" +
            "}, {\n" +
            "\t\t\"title\": \"Apartamento\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 19,\n" +
            "\t\t\"icon\":2131231586\t" +
            "}, {\n" +
            "\t\t\"title\": \"Terreno\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 19,\n" +
            "\t\t\"icon\":2131231588\t" +
            "}, {\n" +
            "\t\t\"title\": \"Alquiler para cubanos\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 19,\n" +
            "\t\t\"icon\":2131231584\t" +
            "}, {\n" +
            "\t\t\"title\": \"Alquiler para extranjeros\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 19,\n" +
            "\t\t\"icon\":2131231585\t" +
            "}, {\n" +
            "\t\t\"title\": \"Ofertas de empleo\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 20,\n" +
            "\t\t\"icon\":2131231411\t" +
            "}, {\n" +
            "\t\t\"title\": \"Clases/Cursos\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231544\t" +
            "}, {\n" +
            "\t\t\"title\": \"Gimnasio/Masajes/Entrenador\",\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231551\t" +
            "}, {\n" +
            "\t\t\"title\": \"Relojero/Joyero\",\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231557\t" +
            "}, {\n" +
            "\t\t\"title\": \"Música/Animación/Shows\",\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231540\t" +
            "}, {\n" +
            "\t\t\"title\": \"Diseño/Decoración\",\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231547\t" +
            "}, {\n" +
            "\t\t\"title\": \"Peluquería/Barbería/ Belleza\",\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231541\t" +
            "}, {\n" +
            "\t\t\"title\": \"Reparación electrónica\",\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231549\t" +
            "}, {\n" +
            "\t\t\"title\": \"Construcción y mantenimiento \",\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231545\t" +
            "}, {\n" +
            "\t\t\"title\": \"Restaurador\",\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231558\t" +
            "}, {\n" +
            "\t\t\"title\": \"Fotos/Videos\",\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231550\t" +
            "}, {\n" +
            "\t\t\"title\": \"Limpieza/Domésticos\",\n" +
            "\t\t\"id\": 11,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231548\t" +
            "}, {\n" +
            "\t\t\"title\": \"Películas/Series/Videos\",\n" +
            "\t\t\"id\": 12,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231554\t" +
            "}, {\n" +
            "\t\t\"title\": \"Informática/Programación \",\n" +
            "\t\t\"id\": 13,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231552\t" +
            "}, {\n" +
            "\t\t\"title\": \"Plomero\",\n" +
            "\t\t\"id\": 14,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231556\t" +
            "}, {\n" +
            "\t\t\"title\": \"Pintor\",\n" +
            "\t\t\"id\": 15,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231555\t" +
            "}, {\n" +
            "\t\t\"title\": \"Cumpleaños\",\n" +
            "\t\t\"id\": 16,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231546\t" +
            "}, {\n" +
            "\t\t\"title\": \"Bodas\",\n" +
            "\t\t\"id\": 17,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231542\t" +
            "}, {\n" +
            "\t\t\"title\": \"Mecánico\",\n" +
            "\t\t\"id\": 18,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231553\t" +
            "}, {\n" +
            "\t\t\"title\": \"Chapista\",\n" +
            "\t\t\"id\": 19,\n" +
            "\t\t\"idCategoria\": 21,\n" +
            "\t\t\"icon\":2131231543\t" +
            "}, {\n" +
            "\t\t\"title\": \"Antigüedades\",\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"idCategoria\": 22,\n" +
            "\t\t\"icon\":2131231374\t" +
            "}]\n" +
            "}";

    /**
     * Returns the subcategories whose categoryId equals idCategory, in the order they appear in
     * subcategoryJson. It parses the whole text, binds every entry (over two hundred) to
     * SubCategory, then copies the matches into a new ArrayList, so each list it returns is fresh
     * and modifiable. An id with no entries, such as 0 or 23, gives an empty list, not null. For
     * example, if SubCategory fills categoryId from each entry's idCategoria, then idCategory 2
     * yields eight entries, from Celulares with id 1 through Otros with id 8.
     */
    public static List<SubCategory> getSubcategories(int idCategory) {
        // Starts as an empty, mutable list, and it is what the method returns when parsing fails.
        // A JSONException can only come from the org.json steps, which run before this variable is
        // reassigned, so in that case the returned list is always empty.
        List<SubCategory> list = new ArrayList<>();

        // A new builder is made on every call, and nothing is kept between calls, so each lookup
        // pays the full cost of building Gson and parsing the text again.
        GsonBuilder gsonb = new GsonBuilder();

        // The adapter is registered for the boxed Boolean type only. It can affect only
        // Boolean-typed fields of SubCategory; int and String fields are still handled by Gson's
        // built-in handling.
        gsonb.registerTypeAdapter(Boolean.class, new BooleanDeserializer());

        // A Gson instance is fixed once created, so every adapter must be registered on the
        // builder before this call; anything added to the builder afterwards would not reach this
        // instance.
        Gson gson = gsonb.create();
        // Only JSONException from the org.json steps is caught here. A JsonSyntaxException thrown
        // during Gson binding is unchecked and propagates to the caller.
        try {
            // org.json parses the text first, and its tokenizer accepts the unquoted result key at
            // the top level. getJSONArray then throws JSONException if that key is missing or does
            // not hold an array, which sends control to the catch block.
            JSONArray  jsonHeros = new JSONObject(subcategoryJson)
                    .getJSONArray("result");
            // The array is written back out as standard JSON text so that Gson can bind it
            // directly into a SubCategory array, and Arrays.asList then wraps that array in a
            // fixed-size list without copying it. If the array is empty, the assignment is skipped
            // and list keeps its empty ArrayList, so the loop below does nothing.
            if(jsonHeros.length() > 0)
                list= Arrays.asList(gson.fromJson(jsonHeros.toString(), SubCategory[].class));
            // A separate ArrayList collects the matches because the list from Arrays.asList is
            // fixed-size and cannot have elements removed. Copying into a new list also gives
            // callers a result they can add to or remove from.
            List<SubCategory> subcategories = new ArrayList<>();
            // A linear pass over every parsed entry in file order. There is no index by category,
            // so each call visits every entry whatever idCategory is.
            for(int i = 0; i < list.size(); i++){
                // Only categoryId is compared. The id values in the text restart at 1 under every
                // idCategoria, so a subcategory id alone would match one entry from nearly every
                // category.
                if(list.get(i).categoryId == idCategory){
                    // Matches keep their relative order from the text. For most categories this
                    // means the Otros entry comes last, as it is written last in the list for 17
                    // of the 22 category ids.
                    subcategories.add(list.get(i));
                }
            }
            // This return sits inside the try, so the return after the catch block is reached only
            // when a JSONException was thrown.
            return subcategories;
        } catch (JSONException e) {
            // The exception is only printed. The caller gets an empty list and cannot tell a parse
            // failure apart from a category that has no subcategories.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Finds the entry whose category and subcategory ids both match, scanning in file order and
     * returning the first hit. Both ids are needed because subcategory ids restart at 1 in every
     * category. When nothing matches, or the text fails to parse, it returns a new SubCategory
     * built from idSubcat, -1, the label Otros and the ic_siju_icon_categ_otros drawable, so a
     * normal return never gives null. Example, if SubCategory binds id and idCategoria into id and
     * categoryId: (3, 4) returns the Accesorios entry of category 4, while (16, 18) falls back,
     * because category 18 jumps from id 15 to 17.
     */
    public static SubCategory findSubcategory(int idSubcat, int idCat) {
        // An empty placeholder. Unlike in getSubcategories it is never returned, because every
        // path ends either in a match or in the fallback object.
        List<SubCategory> list = new ArrayList<>();

        GsonBuilder gsonb = new GsonBuilder();

        // The same Boolean adapter setup as in getSubcategories. Both methods bind the same text
        // into the same SubCategory type, so a change to one setup should be made in the other to
        // keep their results consistent.
        gsonb.registerTypeAdapter(Boolean.class, new BooleanDeserializer());

        Gson gson = gsonb.create();
        // As in getSubcategories, only JSONException is caught; a JsonSyntaxException from Gson
        // escapes this method.
        try {
            // The whole subcategory text is parsed again on every call, so a caller resolving many
            // posts in a loop repeats this work for each one.
            JSONArray  jsonHeros = new JSONObject(subcategoryJson)
                    .getJSONArray("result");
            // An empty array leaves list empty, the loop is skipped, and the method falls straight
            // through to the fallback.
            if(jsonHeros.length() > 0)
                list= Arrays.asList(gson.fromJson(jsonHeros.toString(), SubCategory[].class));

            // Stops at the first match, so if the text ever held two entries with the same pair of
            // ids, only the one written earlier could be found.
            for(int i = 0; i < list.size(); i++){
                // Both ids must match. The text has gaps inside some categories, such as no id 5
                // under idCategoria 11 and no id 8 under 13, and pairs like those end in the
                // fallback.
                if(list.get(i).categoryId == idCat
                        && list.get(i).id == idSubcat){
                    return list.get(i);
                }
            }
        } catch (JSONException e) {
            // The failure is only printed and execution goes on to the fallback, so a parse error
            // looks to the caller exactly like an unknown pair of ids.
            e.printStackTrace();
        }
        // The first argument passes on the requested idSubcat and the second is -1, so the
        // fallback carries the caller's subcategory id even though no entry with that pair exists.
        // Code that checks the returned ids against the list must allow for this.
        return new SubCategory(idSubcat, -1, "Otros", R.drawable.ic_siju_icon_categ_otros);
    }

    /**
     * Each row holds four strings: a numeric id, a label, and two drawable resource ids turned
     * into text with String.valueOf. To use the last two as resource ids, they have to be parsed
     * back into int.
     */
    private static final String[][] filterOptions = {
            {"1", "incluye transporte",
                    String.valueOf(R.drawable.ic_siju_icon_transp_on),
                    String.valueOf(R.drawable.ic_siju_icon_transp_off)},
            {"2", "es nuevo",
                    String.valueOf(R.drawable.siju_icon_new_nuevo),
                    String.valueOf(R.drawable.siju_icon_new_viejo)}
    };

    /**
     * Builds the full list of top-level categories from the embedded text, in the order written,
     * with ids 1 to 22. The list it normally returns comes straight from Arrays.asList, so it is
     * fixed-size: add or remove throws UnsupportedOperationException, while set works and writes
     * through to the backing array. On a JSONException it returns an empty ArrayList instead, so a
     * caller gets a list of a different kind on failure and should not depend on either behaviour.
     */
    public static List<Category> getCategories() {
        // Returned as it is when parsing fails or the array is empty, giving callers an empty list
        // instead of null.
        List<Category> list = new ArrayList<>();

        GsonBuilder gsonb = new GsonBuilder();

        // The Boolean adapter applies only to Boolean-typed fields. The bound fields of Category
        // are one String and two ints, which Gson handles with its built-in handling.
        gsonb.registerTypeAdapter(Boolean.class, new BooleanDeserializer());

        Gson gson = gsonb.create();
        // Only JSONException is caught here; a binding error from Gson propagates to the caller.
        try {
            // The same category list is written out again in getCategory. An edit to one copy must
            // be made in the other, or getCategory will find entries that getCategories does not
            // list, or the reverse. The result key is unquoted, which org.json accepts. Each
            // entry's title, id and icon map onto name, idCategory and icon through the
            // SerializedName annotations.
            JSONArray  jsonHeros = new JSONObject("{ result : [\n" +
                    "\t{\n" +
                    "\t\t\"title\": \"Informática\",\n" +
                    "\t\t\"id\": 1, \n" +
                    "\t\t\"icon\":2131231439\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Móviles\",\n" +
                    "\t\t\"id\": 2,\n" +
                    "\t\t\"icon\":2131231530\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"TV\",\n" +
                    "\t\t\"id\": 3,\n" +
                    "\t\t\"icon\":2131231567\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Foto-Video\",\n" +
                    "\t\t\"id\": 4,\n" +
                    "\t\t\"icon\":2131231413\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Sonido\",\n" +
                    "\t\t\"id\": 5,\n" +
                    "\t\t\"icon\":2131231559\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Vehículos \",\n" +
                    "\t\t\"id\": 6,\n" +
                    "\t\t\"icon\":2131231572\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Electrodomésticos\",\n" +
                    "\t\t\"id\": 7,\n" +
                    "\t\t\"icon\":2131231392\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Climatización\",\n" +
                    "\t\t\"id\": 8,\n" +
                    "\t\t\"icon\":2131231386\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Videojuegos\",\n" +
                    "\t\t\"id\": 9,\n" +
                    "\t\t\"icon\":2131231577\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Moda/Mujer\",\n" +
                    "\t\t\"id\": 10,\n" +
                    "\t\t\"icon\":2131231491\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Moda/Hombre\",\n" +
                    "\t\t\"id\": 11,\n" +
                    "\t\t\"icon\":2131231480\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Moda/Niña\",\n" +
                    "\t\t\"id\": 12,\n" +
                    "\t\t\"icon\":2131231504\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Moda/Niño\",\n" +
                    "\t\t\"id\": 13,\n" +
                    "\t\t\"icon\":2131231518\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Bebé\",\n" +
                    "\t\t\"id\": 14,\n" +
                    "\t\t\"icon\":2131231375\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Mascotas/Perros \",\n" +
                    "\t\t\"id\": 15,\n" +
                    "\t\t\"icon\":2131231460\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Mascotas/Gatos\",\n" +
                    "\t\t\"id\": 16,\n" +
                    "\t\t\"icon\":2131231450\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Mascotas/Otras\",\n" +
                    "\t\t\"id\": 17,\n" +
                    "\t\t\"icon\":2131231451\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Hogar \",\n" +
                    "\t\t\"id\": 18,\n" +
                    "\t\t\"icon\":2131231416\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Vivienda\",\n" +
                    "\t\t\"id\": 19,\n" +
                    "\t\t\"icon\":2131231583\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Empleos\",\n" +
                    "\t\t\"id\": 20,\n" +
                    "\t\t\"icon\":2131231411\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Servicios\",\n" +
                    "\t\t\"id\": 21,\n" +
                    "\t\t\"icon\":2131231539\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Antigüedades\",\n" +
                    "\t\t\"id\": 22,\n" +
                    "\t\t\"icon\":2131231374\t" +
                    "}]\n" +
                    "}")
                    .getJSONArray("result");
            // An empty array skips binding and leaves the empty ArrayList. Otherwise the array
            // Gson built is wrapped by Arrays.asList without copying.
            if(jsonHeros.length() > 0)
               list= Arrays.asList(gson.fromJson(jsonHeros.toString(), Category[].class));
            // The normal exit. The return after the catch block runs only after a JSONException.
            return list;
        } catch (JSONException e) {
            // The exception is printed and swallowed, so callers receive an empty list and no sign
            // of the error.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the first Category whose idCategory equals the argument. When none matches or
     * parsing fails, it returns a new Category built from the given id, the name Otros and the
     * ic_siju_icon_categ_otros drawable, so a normal return never gives null. Example: 5 returns
     * the Sonido entry, while 0 or 23 return the fallback carrying that same id. Each call builds
     * new objects, and the class does not override equals, so two calls with the same id give
     * instances that are unequal under both == and equals.
     */
    public static Category getCategory(int idCategory) {
        // Never returned. It only serves as the source for the loop when the parsed array is
        // empty, in which case the loop is skipped and the fallback is used.
        List<Category> list = new ArrayList<>();

        GsonBuilder gsonb = new GsonBuilder();

        gsonb.registerTypeAdapter(Boolean.class, new BooleanDeserializer());

        Gson gson = gsonb.create();
        try {
            // The same category text as in getCategories, parsed again on each call. The lookup
            // below can find only the ids written here.
            JSONArray  jsonHeros = new JSONObject("{ result : [\n" +
                    "\t{\n" +
                    "\t\t\"title\": \"Informática\",\n" +
                    "\t\t\"id\": 1, \n" +
                    "\t\t\"icon\":2131231439\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Móviles\",\n" +
                    "\t\t\"id\": 2,\n" +
                    "\t\t\"icon\":2131231530\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"TV\",\n" +
                    "\t\t\"id\": 3,\n" +
                    "\t\t\"icon\":2131231567\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Foto-Video\",\n" +
                    "\t\t\"id\": 4,\n" +
                    "\t\t\"icon\":2131231413\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Sonido\",\n" +
                    "\t\t\"id\": 5,\n" +
                    "\t\t\"icon\":2131231559\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Vehículos \",\n" +
                    "\t\t\"id\": 6,\n" +
                    "\t\t\"icon\":2131231572\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Electrodomésticos\",\n" +
                    "\t\t\"id\": 7,\n" +
                    "\t\t\"icon\":2131231392\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Climatización\",\n" +
                    "\t\t\"id\": 8,\n" +
                    "\t\t\"icon\":2131231386\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Videojuegos\",\n" +
                    "\t\t\"id\": 9,\n" +
                    "\t\t\"icon\":2131231577\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Moda/Mujer\",\n" +
                    "\t\t\"id\": 10,\n" +
                    "\t\t\"icon\":2131231491\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Moda/Hombre\",\n" +
                    "\t\t\"id\": 11,\n" +
                    "\t\t\"icon\":2131231480\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Moda/Niña\",\n" +
                    "\t\t\"id\": 12,\n" +
                    "\t\t\"icon\":2131231504\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Moda/Niño\",\n" +
                    "\t\t\"id\": 13,\n" +
                    "\t\t\"icon\":2131231518\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Bebé\",\n" +
                    "\t\t\"id\": 14,\n" +
                    "\t\t\"icon\":2131231375\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Mascotas/Perros \",\n" +
                    "\t\t\"id\": 15,\n" +
                    "\t\t\"icon\":2131231460\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Mascotas/Gatos\",\n" +
                    "\t\t\"id\": 16,\n" +
                    "\t\t\"icon\":2131231450\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Mascotas/Otras\",\n" +
                    "\t\t\"id\": 17,\n" +
                    "\t\t\"icon\":2131231451\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Hogar \",\n" +
                    "\t\t\"id\": 18,\n" +
                    "\t\t\"icon\":2131231416\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Vivienda\",\n" +
                    "\t\t\"id\": 19,\n" +
                    "\t\t\"icon\":2131231583\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Empleos\",\n" +
                    "\t\t\"id\": 20,\n" +
                    "\t\t\"icon\":2131231411\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Servicios\",\n" +
                    "\t\t\"id\": 21,\n" +
                    "\t\t\"icon\":2131231539\t" +
                    "}, {\n" +
                    "\t\t\"title\": \"Antigüedades\",\n" +
                    "\t\t\"id\": 22,\n" +
                    "\t\t\"icon\":2131231374\t" +
                    "}]\n" +
                    "}")
                    .getJSONArray("result");
            // As in getCategories, an empty array leaves list empty, so the loop is skipped and
            // the method ends in the fallback.
            if(jsonHeros.length() > 0)
                list= Arrays.asList(gson.fromJson(jsonHeros.toString(), Category[].class));

            // A linear scan of the 22 parsed entries in the order they are written. It returns at
            // the first match, so if an id were ever duplicated, the later entry would never be
            // returned.
            for (int i = 0; i< list.size(); i++){
                // Compares the id bound from the JSON key id, not the entry's position in the
                // list, so reordering entries in the text does not change which entry an id
                // returns.
                if(list.get(i).idCategory == idCategory){
                    return list.get(i);
                }
            }
        } catch (JSONException e) {
            // The exception is only printed and control falls through to the fallback, so a parse
            // error cannot be told apart from an unknown id.
            e.printStackTrace();
        }
        // The fallback keeps the requested id but sets the name and icon to the Otros values, so
        // any id outside 1 to 22 is shown as Otros with that drawable.
        return new Category(idCategory, "Otros", R.drawable.ic_siju_icon_categ_otros);
    }

    @Override
    public String toString() {
        // Joins a fixed prefix with name, idCategory and description for debug output, and leaves
        // out icon. A null name or description prints as null, because string concatenation turns
        // a null reference into that text. For getCategory(3) the output shows name='TV',
        // idCategory='3' and description='null' after the prefix.
        return "X00011110111{" +
                "name='" + name + "'" +
                "idCategory='" + idCategory + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
