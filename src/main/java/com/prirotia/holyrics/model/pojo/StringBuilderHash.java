/*
 * Builds a text key by appending values to a wrapped StringBuilder, where each overload writes its
 * type in a fixed textual form. IStrHash objects write themselves by calling fillStrHash with this
 * builder. Long, float and double values go through ToStringCache, arrays are written as bracketed
 * lists separated by ", ", and a null is written as the four letters null. toString returns the
 * accumulated text.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.util.ToStringCache;
import com.prirotia.holyrics.util.geom.Point;

public class StringBuilderHash {

    private final StringBuilder sb;

    public StringBuilderHash(int size) {
        // Capacity is at least 16, so a zero or negative size still gives a usable buffer instead
        // of an exception.
        sb = new StringBuilder(Math.max(size, 16));
    }

    /**
     * Writes the same text StringBuilder produces for a null reference.
     */
    private void appendNull() {
        sb.append('n');
        sb.append('u');
        sb.append('l');
        sb.append('l');
    }

    public StringBuilderHash append(String str) {
        sb.append(str);
        return this;
    }

    public StringBuilderHash append(IStrHash str) {
        str.fillStrHash(this);
        return this;
    }

    public StringBuilderHash append(boolean str) {
        sb.append(str);
        return this;
    }

    public StringBuilderHash append(char str) {
        sb.append(str);
        return this;
    }

    public StringBuilderHash append(int str) {
        if (str == 0) {
            sb.append('0');
        } else {
            sb.append(str);
        }
        return this;
    }

    public StringBuilderHash append(long str) {
        sb.append(ToStringCache.get(str));
        return this;
    }

    public StringBuilderHash append(float str) {
        sb.append(ToStringCache.get(str));
        return this;
    }

    public StringBuilderHash append(double str) {
        sb.append(ToStringCache.get(str));
        return this;
    }

    /**
     * Follows the Arrays.toString layout: elements separated by ", " inside brackets, and "[]" for
     * an empty array. The loop exits from inside once the last index, iMax, has been written.
     */
    public StringBuilderHash append(double[] str) {
        if (str == null) {
            appendNull();
            return this;
        }
        int iMax = str.length - 1;
        if (iMax == -1) {
            sb.append('[');
            sb.append(']');
            return this;
        }

        sb.append('[');
        for (int i = 0; ; i++) {
            sb.append(ToStringCache.get(str[i]));
            if (i == iMax) {
                sb.append(']');
                return this;
            }
            sb.append(',');
            sb.append(' ');
        }
    }

    /**
     * Same layout as the double[] overload; for example, {3, 7} becomes "[3, 7]".
     */
    public StringBuilderHash append(int[] str) {
        if (str == null) {
            appendNull();
            return this;
        }
        int iMax = str.length - 1;
        if (iMax == -1) {
            sb.append('[');
            sb.append(']');
            return this;
        }

        sb.append('[');
        int i = 0;
        for (;;) {
            sb.append(str[i]);
            if (i == iMax) {
                sb.append(']');
                return this;
            }
            i++;
            sb.append(',');
            sb.append(' ');
        }
    }

    /**
     * Writes the text of java.awt.Point's toString; for example, x=3, y=4 becomes
     * "java.awt.Point[x=3,y=4]". str must not be null, since its fields are read directly.
     */
    public StringBuilderHash append(Point str) {
        sb.append("java.awt.Point[x=");
        sb.append(str.x);
        sb.append(',');
        sb.append('y');
        sb.append('=');
        sb.append(str.y);
        sb.append(']');
        return this;
    }

    /**
     * A value that is not IStrHash, including null, goes through StringBuilder.append(Object),
     * which writes "null" for null.
     */
    public StringBuilderHash appendObj(Object str) {
        if (str instanceof IStrHash) {
            ((IStrHash) str).fillStrHash(this);
        } else {
            sb.append(str);
        }
        return this;
    }

    public StringBuilderHash appendB(final Boolean str) {
        if (str == null) {
            appendNull();
        } else {
            sb.append(str.booleanValue());
        }
        return this;
    }

    /**
     * Elements are written back to back with no brackets or separators; for example, {"a", null}
     * gives "anull". If an element's toString throws, the exception is swallowed and that element
     * contributes nothing.
     */
    public StringBuilderHash appendArr(final Object[] str) {
        if (str == null) {
            appendNull();
            return this;
        }
        for (final Object o : str) {
            try {
                if (o == null) {
                    appendNull();
                } else {
                    sb.append(o);
                }
            } catch (Exception ignore) {
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }

}
