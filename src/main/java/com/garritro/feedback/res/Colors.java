package com.garritro.feedback.res;

public class Colors {
    /**
     * Cliched basic colors
     */
    public static final String white = "#FFFFFF";
    public static final String yellow = "#FFFF00";
    public static final String fuchsia = "#FF00FF";
    public static final String red = "#FF0000";
    public static final String silver = "#C0C0C0";
    public static final String gray = "#808080";
    public static final String olive = "#808000";
    public static final String purple = "#800080";
    public static final String maroon = "#800000";
    public static final String aqua = "#00FFFF";
    public static final String lime = "#00FF00";
    public static final String teal = "#008080";
    public static final String green = "#008000";
    public static final String blue = "#0000FF";
    public static final String navy = "#000080";
    public static final String black = "#000000";

    /**
     * Eight digits read as #AARRGGBB. Alpha 0xAA is 170 of 255, about 67% opaque.
     */
    public static final String transparent = "#00000000";
    public static final String transparentBlack = "#AA000000";
    public static final String transparentGray = "#AA808080";

    public static final String grayLight = "#CCC";
    public static final String grayLighter = "#F2F2F2";
    public static final String grayDark = "#252525";

    /**
     * Special colors for GarriTro
     */
    public static final String retroRed = "#E0615E";
    public static final String retroRedLight = "#E47673";
    public static final String retroRedDark = "#DB4542";
    public static final String retroRedDisabled = "#F5C1AB";
    public static final String retroGreenDark = "#65993B";

    public static int grayOut( int color ) {
        // Each byte's low bit is cleared, as in darken, so alpha's low bit can't shift into red.
        return ( color & 0xFEFEFEFE ) >> 1;
    }
    public static int darken( int color ) {
        // The mask clears each byte's low bit so the shift moves nothing into the byte below. The
        // signed shift keeps opaque alpha at 0xFF, so 0xFFE0615E becomes 0xFF70302F.
        return ( color & 0xFEFEFEFE ) >> 1;
    }
    public static int lighten( int color ) {
        // The mask clears each byte's top bit so the shift carries nothing into the byte above. A
        // byte whose top bit was set would overflow, so it is set to 0xFF; opaque alpha stays 0xFF.
        return ( ( color & 0x7F7F7F7F ) << 1 ) | ( ( ( color & 0x80808080 ) >>> 7 ) * 0xFF );
    }
}
