/*
 * Packs an ARGB color into one final int and offers component accessors, conversion to and from
 * Android color ints, and derived colors. The set and add helpers return new instances, and
 * brighter and darker scale the RGB components by 0.7 while keeping alpha.
 */
package com.prirotia.holyrics.model.pojo;

import android.graphics.Color;

public class ColorV2 {

    /**
     * Layout: alpha in bits 24-31, red in 16-23, green in 8-15, blue in 0-7.
     */
    private final int value;
    /**
     * Lazily filled cache for getAndroidColor; it stays valid because value is final.
     */
    private Integer androidColor;

    private static final double FACTOR = 0.7;

    public ColorV2(int r, int g, int b) {
        this(r, g, b, 255);
    }

    public ColorV2(int r, int g, int b, int a) {
        // Components are masked before packing, but the range check below still throws for any
        // value outside 0..255: (255, 0, 0) packs to 0xFFFF0000, while a red of 256 throws.
        value = ((a & 0xFF) << 24)
                | ((r & 0xFF) << 16)
                | ((g & 0xFF) << 8)
                | ((b & 0xFF));
        testColorValueRange(r, g, b, a);
    }

    /**
     * Alpha is forced to 255, and rgb supplies red, green and blue with no range check.
     */
    public ColorV2(int rgb) {
        value = 0xff000000 | rgb;
    }

    /**
     * With hasalpha the int is used as given, so its top byte is the alpha.
     */
    public ColorV2(int rgb, boolean hasalpha) {
        if (hasalpha) {
            value = rgb;
        } else {
            value = 0xff000000 | rgb;
        }
    }

    /**
     * Unpacks an Android ARGB int and passes the components in constructor order: red, green,
     * blue, alpha.
     */
    public static ColorV2 fromAndroidColor(int c) {
        return new ColorV2(
                (c >> 16) & 0xFF,
                (c >> 8) & 0xFF,
                (c >> 0) & 0xFF,
                (c >> 24) & 0xFF
        );
    }

    public int getAndroidColor() {
        Integer c = androidColor;
        if (c == null) {
            c = Color.argb(getAlpha(), getRed(), getGreen(), getBlue());
            androidColor = c;
        }
        return c;
    }

    /**
     * Collects every out-of-range component into one message before throwing
     * IllegalArgumentException.
     */
    private static void testColorValueRange(int r, int g, int b, int a) {
        boolean rangeError = false;
        String badComponentString = "";

        if (a < 0 || a > 255) {
            rangeError = true;
            badComponentString = badComponentString + " Alpha";
        }
        if (r < 0 || r > 255) {
            rangeError = true;
            badComponentString = badComponentString + " Red";
        }
        if (g < 0 || g > 255) {
            rangeError = true;
            badComponentString = badComponentString + " Green";
        }
        if (b < 0 || b > 255) {
            rangeError = true;
            badComponentString = badComponentString + " Blue";
        }
        if (rangeError == true) {
            throw new IllegalArgumentException("Color parameter outside of expected range:" + badComponentString);
        }
    }

    public int getRGB() {
        return value;
    }

    public int getRed() {
        return (getRGB() >> 16) & 0xFF;
    }

    public int getGreen() {
        return (getRGB() >> 8) & 0xFF;
    }

    public int getBlue() {
        return (getRGB() >> 0) & 0xFF;
    }

    public int getAlpha() {
        return (getRGB() >> 24) & 0xff;
    }

    private int[] getRGBArr() {
        return new int[]{getRed(), getGreen(), getBlue(), getAlpha()};
    }

    /**
     * Goes through the checking constructor, so setRed(300) throws rather than clamping.
     */
    private  ColorV2 set(int index, int value) {
        int[] arr = getRGBArr();
        arr[index] = value;
        return new ColorV2(arr[0], arr[1], arr[2], arr[3]);
    }

    public  ColorV2 setRed(int red) {
        return set(0, red);
    }

    public  ColorV2 setGreen(int green) {
        return set(1, green);
    }

    public  ColorV2 setBlue(int blue) {
        return set(2, blue);
    }

    public  ColorV2 setAlpha(int alpha) {
        return set(3, alpha);
    }

    /**
     * Clamps the sum with range: adding 100 to a red of 200 gives 255, and adding -50 to 20 gives
     * 0.
     */
    private  ColorV2 add(int index, int value) {
        int[] arr = getRGBArr();
        arr[index] = range(arr[index] + value);
        return new ColorV2(arr[0], arr[1], arr[2], arr[3]);
    }

    public  ColorV2 addRed(int red) {
        return add(0, red);
    }

    public  ColorV2 addGreen(int green) {
        return add(1, green);
    }

    public  ColorV2 addBlue(int blue) {
        return add(2, blue);
    }

    public  ColorV2 addAlpha(int alpha) {
        return add(3, alpha);
    }

    public  ColorV2 addRGB(int red, int green, int blue) {
        int[] arr = getRGBArr();
        red = range(arr[0] + red);
        green = range(arr[1] + green);
        blue = range(arr[2] + blue);
        return new ColorV2(red, green, blue, arr[3]);
    }

    public  ColorV2 addRGBA(int red, int green, int blue, int alpha) {
        int[] arr = getRGBArr();
        red = range(arr[0] + red);
        green = range(arr[1] + green);
        blue = range(arr[2] + blue);
        alpha = range(arr[3] + alpha);
        return new ColorV2(red, green, blue, alpha);
    }

    /**
     * Pure black becomes (3, 3, 3), and components of 1 or 2 are raised to 3 first, because
     * dividing by 0.7 and truncating would leave them unchanged: 2 / 0.7 = 2.857 truncates to 2,
     * while 3 / 0.7 gives 4.
     */
    public  ColorV2 brighter() {
        int r = getRed();
        int g = getGreen();
        int b = getBlue();
        int alpha = getAlpha();
        if (r == 0 && g == 0 && b == 0) {
            return new ColorV2(3, 3, 3, alpha);
        } else {
            if (r > 0 && r < 3) {
                r = 3;
            }

            if (g > 0 && g < 3) {
                g = 3;
            }

            if (b > 0 && b < 3) {
                b = 3;
            }

            // Each component is divided by FACTOR and capped at 255, so 100 becomes 142 and 200
            // becomes 255.
            return new ColorV2(Math.min((int) (r / FACTOR), 255),
                    Math.min((int) (g / FACTOR), 255),
                    Math.min((int) (b / FACTOR), 255),
                    alpha);
        }
    }

    /**
     * Multiplies each RGB component by FACTOR and truncates, so 100 becomes 70; alpha is kept.
     */
    public  ColorV2 darker() {
        return new ColorV2(Math.max((int) (getRed() * FACTOR), 0),
                Math.max((int) (getGreen() * FACTOR), 0),
                Math.max((int) (getBlue() * FACTOR), 0),
                getAlpha());
    }

    private static int range(int v) {
        if (v < 0) {
            v = 0;
        } else if (v > 255) {
            v = 255;
        }
        return v;
    }

}
