/*
 * Holds the app's named colors as packed ARGB ints, parsed once when the class loads. A malformed
 * color string here would make class loading fail. The fields are public, static and not final, so
 * any code can read or reassign them; BitmapUtils.showSnackbar reads white. The two gradient
 * arrays take four of these values each at load time.
 */
package com.elvotra.siju;

import android.graphics.Color;

/**
 * Contains a set of color values that go together.
 */
public class ColorPalette {


   /**
    * Several names hold the same value: accentCyan, brandCyan and cyanAlt are all #11c1ff, and
    * primaryBlue equals primaryBlueAlt. Each is a separate field, so reassigning one leaves the
    * others unchanged.
    */
   public static int accentCyan = Color.parseColor("#11c1ff");
    public static int primaryBlue = Color.parseColor("#039be5");
    public static int lightCyan = Color.parseColor("#98e4ff");
    public static int darkBlue = Color.parseColor("#0494d9");
    public static int midBlue = Color.parseColor("#19a2e7");
    public static int lightGrey = Color.parseColor("#e7e7e7");
    public static int mediumGrey = Color.parseColor("#979797");
    public static int darkText = Color.parseColor("#1e2021");
    public static int brandCyan = Color.parseColor("#11c1ff");
    public static int white = Color.parseColor("#ffffff");
    public static int offWhite = Color.parseColor("#fafafa");
    public static int slateGrey = Color.parseColor("#41484e");
    public static int charcoal = Color.parseColor("#2e3234");
    /**
     * With eight hex digits the first two are alpha, so #00000000 is fully transparent black, like
     * transparentB and transparentC.
     */
    public static int transparentA = Color.parseColor("#00000000");
    public static int nearBlack = Color.parseColor("#161819");
    public static int silver = Color.parseColor("#CCCCCC");
    public static int graphite = Color.parseColor("#2b2e30");
    public static int amber = Color.parseColor("#D5A100");
    public static int red = Color.parseColor("#DB4437");
    public static int orange = Color.parseColor("#EF6C00");
    public static int green = Color.parseColor("#67bf74");
    public static int teal = Color.parseColor("#0097A7");
    public static int googleBlue = Color.parseColor("#4285F4");
    public static int primaryBlueAlt = Color.parseColor("#039be5");
    public static int dimGrey = Color.parseColor("#757575");
    public static int paleGrey = Color.parseColor("#c1c1c1");
    public static int coral = Color.parseColor("#FF392E");
    public static int yellow = Color.parseColor("#FFCC33"); //Yellow
    public static int cyanAlt = Color.parseColor("#11c1ff");
    public static int indigo = Color.parseColor("#6562a7");
    public static int pink = Color.parseColor("#ff3366"); //Pink
    public static int orchid = Color.parseColor("#d667cd");
    public static int skyBlue = Color.parseColor("#0f9ed1"); //Sky Blue
    public static int purple = Color.parseColor("#524f87");
    public static int magenta = Color.parseColor("#c2254c"); //Magenta
    public static int plum = Color.parseColor("#a950a2");
    public static int aqua = Color.parseColor("#46cbfa"); //Aqua
    public static int aquaAlt = Color.parseColor("#46cbfa");
    public static int rose = Color.parseColor("#ff5c84"); //Rose
    public static int lilac = Color.parseColor("#ce83c8");
    public static int frost = Color.parseColor("#F0F0F0");
    public static int transparentB = Color.parseColor("#00000000");
    /**
     * shadow is black with alpha 0x33, about 20 percent opacity.
     */
    public static int shadow = Color.parseColor("#33000000");
    public static int lightGrey2 = Color.parseColor("#FAFAFA");
    /**
     * Go by the values, not the names: pureWhite holds the light grey #bbbbbb, while pureWhiteAlt
     * holds opaque white.
     */
    public static int pureWhite = Color.parseColor("#bbbbbb");
    public static int pureWhiteAlt = Color.parseColor("#FFFFFF");

    /**
     * The labels don't track lightness either: stone is white, ebony is the light grey #e6e6e6 and
     * pearl is the dark grey #4d4d4d. The ash variants Two to Four and iron all share #787878.
     */
    public static int stone = Color.parseColor("#FFFFFF"); //Stone
    public static int ash = Color.parseColor("#BEBEBE"); //Ash
    public static int iron = Color.parseColor("#787878"); //Iron
    public static int smoke = Color.parseColor("#565656"); //Smoke
    public static int fog = Color.parseColor("#f0f0f0"); //Fog
    public static int mist = Color.parseColor("#cacaca"); //Mist
    public static int ebony = Color.parseColor("#e6e6e6"); //Ebony
    public static int pearl = Color.parseColor("#4d4d4d"); //Pearl
    public static int linen = Color.parseColor("#E7E7E7"); //Linen
    public static int paper = Color.parseColor("#f1efef"); //Paper
    public static int ashAlt = Color.parseColor("#F0F0F0"); // Ash Alt
    public static int ashAltTwo = Color.parseColor("#787878"); // Ash Alt 2
    public static int ashAltThree = Color.parseColor("#787878"); // Ash Alt 3
    public static int ashAltFour = Color.parseColor("#787878"); // Ash Alt 4
    public static int gray = Color.parseColor("#808080"); //gray
    public static int grayAlt = Color.parseColor("#979797"); //gray alt
    public static int hotPink = Color.parseColor("#FF61D7");//hot pink
    public static int leafGreen = Color.parseColor("#33CC38");//leaf green
    public static int dimGray = Color.parseColor("#7a7a7a");//gray
    public static int crimson = Color.parseColor("#CC0000");//crimson
    public static int aquaMint = Color.parseColor("#61FFFF");//Mint

    public static int mistAlt = Color.parseColor("#e6e6e6");
    public static int graphiteAlt = Color.parseColor("#2b2e30");
    public static int softWhite = Color.parseColor("#FAFAFA");
    public static int grayDark = Color.parseColor("#666666");
    public static int whiteAlt = Color.parseColor("#FFFFFF");
    /**
     * The arrays copy the values the four fields hold when the class loads, so later reassigning
     * skyBlue or the others does not change them. They must stay after the fields they read.
     */
    public static int[] gradientOne = {skyBlue, purple, magenta, plum};
    public static int[] gradientTwo = {aqua, aquaAlt, rose, lilac};


    /**
     * Contemporary colors.
     */
    public static int goldenYellow = Color.parseColor("#FFCC33");
    /**
     * Several entries repeat earlier values under new names: goldenYellow matches yellow
     * (#FFCC33), vermilion matches coral (#FF392E), and cyanBright matches accentCyan.
     */
    public static int oliveGreen = Color.parseColor("#5DAE00");
    public static int graphiteBright = Color.parseColor("#565656");
    public static int vermilion = Color.parseColor("#FF392E");
    public static int transparentC = Color.parseColor("#00000000");
    public static int cyanBright = Color.parseColor("#11C1FF");
    public static int lavender = Color.parseColor("#9966CC");
    public static int rubyRed = Color.parseColor("#FE0054");
    public static int electricPink = Color.parseColor("#EC1FFF");
    public static int limeGreen = Color.parseColor("#99CC33");
    public static int cyanBrightAlt = Color.parseColor("#11C1FF");
    public static int oceanBlue = Color.parseColor("#0D8DBA");
    public static int plumDark = Color.parseColor("#654486");


    public static int wineRed = Color.parseColor("#B9003D");
    public static int violet = Color.parseColor("#9B15A7");
    public static int moss = Color.parseColor("#658621");
    /**
     * oceanBlueAlt and skyLightAlt repeat oceanBlue and skyLight exactly, but each is its own
     * field.
     */
    public static int oceanBlueAlt = Color.parseColor("#0D8DBA");
    public static int skyLight = Color.parseColor("#80DFFF");
    public static int lilacLight = Color.parseColor("#C3A4E1");
    public static int bubblegum = Color.parseColor("#FE79A4");
    public static int orchidLight = Color.parseColor("#F587FF");
    public static int paleGreen = Color.parseColor("#CEE79D");
    public static int skyLightAlt = Color.parseColor("#80DFFF");


}
