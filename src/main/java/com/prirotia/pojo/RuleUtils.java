/*
 * Comparison helpers behind the Rule constants. Numbers in the first operand compare numerically
 * against the parsed second operand, and anything else, or a parse failure, falls back to text.
 * The negated rules just invert their positive partner, and the ordering rules share compare.
 */
package com.prirotia.pojo;

import com.prirotia.holyrics.util.StringUtils;

import java.util.Objects;

class RuleUtils {

    /**
     * For Integer, Long, Double or Float, the second operand's text is trimmed and parsed to that
     * same type. Example: Integer 10 against " 9" gives a positive result.
     */
    public static int compare(Object obj1, Object obj2, boolean caseSensitive) {
        String value1 = String.valueOf(obj2);
        try {
            if (obj1 instanceof Integer) {
                return Integer.compare((Integer) obj1, Integer.parseInt(value1.trim()));
            }
            if (obj1 instanceof Long) {
                return Long.compare((Long) obj1, Long.parseLong(value1.trim()));
            }
            if (obj1 instanceof Double) {
                return Double.compare((Double) obj1, Double.parseDouble(value1.trim()));
            }
            if (obj1 instanceof Float) {
                return Float.compare((Float) obj1, Float.parseFloat(value1.trim()));
            }
        } catch (Exception e) {
        }
        String value0 = String.valueOf(obj1);
        return caseSensitive ? value0.compareTo(value1) : value0.compareToIgnoreCase(value1);
    }

    public static boolean contains(Object value1, Object value2, boolean ignoreCase) {
        // Null operands become empty strings before type checks.
        value1 = value1 == null ? "" : value1;
        value2 = value2 == null ? "" : value2;
        if (value1 instanceof String) {
            String s0 = (String) value1;
            String s1 = String.valueOf(value2);
            if (ignoreCase) {
                s0 = s0.toLowerCase();
                s1 = s1.toLowerCase();
            }
            // With ignoreCase, both sides are lowercased first, so matching is case-insensitive.
            return StringUtils.containsFullWord(s0, s1);
        } else if (value1 instanceof Number) {
            // Numbers match on their decimal text. Example: 1234 contains "23".
            return String.valueOf(value1).contains(String.valueOf(value2));
        }
        // Operands that are neither String nor Number never match.
        return false;
    }

    public static boolean notContains(Object value1, Object value2, boolean ignoreCase) {
        return !contains(value1, value2, ignoreCase);
    }

    public static boolean equals(Object value1, Object value2, boolean ignoreCase) {
        value1 = value1 == null ? "" : value1;
        value2 = value2 == null ? "" : value2;
        if (value1 instanceof String) {
            String s0 = (String) value1;
            String s1 = String.valueOf(value2);
            return ignoreCase ? s0.equalsIgnoreCase(s1) : s0.equals(s1);
        }

        try {
            if (value1 instanceof Number) {
                // Numbers are compared as doubles. Example: Integer 5 equals "5.0".
                return ((Number) value1).doubleValue() == Double.parseDouble(value2.toString());
            }
        } catch (Exception e) {
        }
        // Reached for other types, or when the second operand does not parse as a number.
        return Objects.equals(value1, value2);
    }

    public static boolean notEquals(Object value1, Object value2, boolean ignoreCase) {
        return !equals(value1, value2, ignoreCase);
    }

    public static boolean greater(Object value1, Object value2, boolean ignoreCase) {
        // The flag is inverted because compare takes case-sensitivity, not ignoreCase.
        return compare(value1, value2, !ignoreCase) > 0;
    }

    public static boolean greaterOrEquals(Object value1, Object value2, boolean ignoreCase) {
        return compare(value1, value2, !ignoreCase) >= 0;
    }

    public static boolean less(Object value1, Object value2, boolean ignoreCase) {
        return compare(value1, value2, !ignoreCase) < 0;
    }

    public static boolean lessOrEquals(Object value1, Object value2, boolean ignoreCase) {
        return compare(value1, value2, !ignoreCase) <= 0;
    }

    public static boolean regex(Object value1, Object value2, boolean ignoreCase) {
        try {
            // String.matches needs the whole text to match. An invalid pattern throws, is caught,
            // and gives false, so NOT_MATCHES_REGEX then gives true.
            return String.valueOf(value1).matches(String.valueOf(value2));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean notRegex(Object value1, Object value2, boolean ignoreCase) {
        return !regex(value1, value2, ignoreCase);
    }
}
