package com.prirotia.holyrics.model.pojo;

/**
 * An object that keeps extra values in a String array, each at a fixed index. The array may be
 * null or shorter than an index, and may hold null slots.
 */
public interface IStrParams {

    String[] getStrParams();

    void setStrParams(String[] strParams);

    /**
     * defaultValue when the array is null, too short, or the slot is null.
     */
    default String getStrParam(int index, String defaultValue) {
        String[] arr = getStrParams();
        if (arr == null || index < 0 || index >= arr.length || arr[index] == null) {
            return defaultValue;
        }
        return arr[index];
    }

    /**
     * Writes into a copy, grown with null slots up to index, and hands it to setStrParams so the
     * implementation can drop its caches.
     */
    default void setStrParam(int index, String value) {
        String[] arr = getStrParams();
        String[] copy = new String[Math.max(index + 1, arr == null ? 0 : arr.length)];
        if (arr != null) {
            System.arraycopy(arr, 0, copy, 0, arr.length);
        }
        copy[index] = value;
        setStrParams(copy);
    }

    /**
     * A clone of the array, or null when there is none.
     */
    default String[] getStrParamsCopy() {
        String[] arr = getStrParams();
        return arr == null ? null : arr.clone();
    }
}
