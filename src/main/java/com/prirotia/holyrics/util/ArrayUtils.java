package com.prirotia.holyrics.util;

import com.prirotia.holyrics.util.function.BiFunction;
import com.prirotia.holyrics.util.function.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Class with some utility methods for Arrays
 *
 */
public class ArrayUtils {

    /**
     * Remove empty or blank elements of the List
     *
     * @param list a list
     */
    public static void removeIfEmpty(List<String> list) {
        // i-- makes the loop recheck the slot that the removal shifted left. Any exception, such
        // as from a null element, ends the pass, and removals already made stay.
        try {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).trim().isEmpty()) {
                    list.remove(i);
                    i--;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the elements that match the condition
     *
     * @param list list
     * @param predicate Condição para a remoção do elemento
     */
    public static <T> void removeIf(List<T> list, Predicate<T> predicate) {
        // Same stepping back as removeIfEmpty. A throwing predicate ends the pass silently.
        try {
            for (int i = 0; i < list.size(); i++) {
                if (predicate.test(list.get(i))) {
                    list.remove(i);
                    i--;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Aplica a função XOR sobre os dados
     *
     * @param src Dados sobre o qual a função será aplicada
     * @param chave Valor para realizar a função XOR
     * @return a array de bytes com a função XOR aplicada sobre ela
     */
    public static byte[] applyXor(byte[] src, byte[] chave) {
        // Changes src in place and returns that same array. The key repeats, so a 5-byte src with
        // a 2-byte key uses key indexes 0,1,0,1,0. A non-empty src needs a non-empty key.
        if ((src == null) || (chave == null)) {
            return src;
        }
        int index = 0;
        for (int i = 0; i < src.length; i++) {
            src[i] ^= chave[index];
            index++;
            if (index >= chave.length) {
                index = 0;
            }
        }
        return src;
    }

    /**
     * Pops the last element of the list
     *
     * @param array Pilha
     */
    public static void pop(List array) {
        try {
            if (!array.isEmpty()) {
                array.remove(array.size() - 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Retorna um elemento do array
     *
     * @param arr array
     * @param index index
     * @param def Valor retornado, caso o array esteja vázio ou o index fora do
     * intervalo de índices válidos do array
     * @return o elemento
     */
    public static <T> T get(T[] arr, int index, T def) {
        // def is returned for a null array or an out-of-range index, but not when the element
        // itself is null.
        if ((arr == null) || ((index < 0) || (index >= arr.length))) {
            return def;
        }
        return arr[index];
    }

    /**
     * Retorna um elemento da lista
     *
     * @param arr array
     * @param index index
     * @param def Valor retornado, caso o array esteja vázio ou o index fora do
     * intervalo de índices válidos do array
     * @return o elemento
     */
    public static <T> T get(List<T> arr, int index, T def) {
        if ((arr == null) || ((index < 0) || (index >= arr.size()))) {
            return def;
        }
        return arr.get(index);
    }

    /**
     * Retorna um elemento do array
     *
     * @param arr array
     * @param index index
     * @return o elemento
     */
    public static <T> T get(T[] arr, int index) {
        return get(arr, index, null);
    }

    /**
     * Retorna um elemento do array
     *
     * @param arr array
     * @param index index
     * @return o elemento
     */
    public static <T> T get(List<T> arr, int index) {
        return get(arr, index, null);
    }

    /**
     * Cria uma List
     *
     * @param elements Elementos
     * @return List
     */
    public static <T> List<T> list(T... elements) {
        // Copies into an ArrayList, so the result can grow, unlike Arrays.asList.
        return new ArrayList<>(Arrays.asList(elements));
    }

    /**
     * Copia um array de inteiros
     *
     * @param src Array origem
     * @return nova instância do array cópia
     */
    public static int[] copy(int[] src) {
        // A null source gives an empty array, never null.
        if (src == null) {
            return new int[0];
        }
        int[] r = new int[src.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = src[i];
        }
        return r;
    }

    /**
     * Randomly chooses an element of the array
     *
     * @param arr array
     * @return char
     */
    public static char random(char... arr) {
        // Returns 0 for null or empty input, which looks the same as picking a real 0.
        if ((arr == null) || (arr.length == 0)) {
            return 0;
        }
        return arr[Utils.random0(arr.length)];
    }

    /**
     * Randomly chooses an element of the array
     *
     * @param arr array
     * @return int
     */
    public static int random(int... arr) {
        // Returns 0 for null or empty input, which looks the same as picking a real 0.
        if ((arr == null) || (arr.length == 0)) {
            return 0;
        }
        return arr[Utils.random0(arr.length)];
    }

    /**
     * Increments the value of a hash map
     *
     * @param item item
     * @param map hash map
     * @param <T> T
     */
    public static <T> void inc(T item, Map<T, Integer> map) {
        // A missing key starts at 1. A null item or map is ignored.
        if ((item == null) || (map == null)) {
            return;
        }
        Integer count = map.get(item);
        if (count == null) {
            map.put(item, 1);
        } else {
            map.put(item, count + 1);
        }
    }

    /**
     * Removes the repeated elements in the list
     *
     * @param src list
     * @return list with unique elements
     */
    public static <T> List<T> distinct(List<T> src) {
        // Keeps the first occurrence of each value and modifies src in place, which takes
        // quadratic time. On an exception, the partly de-duplicated list is returned.
        try {
            for (int i = 0; i < src.size(); i++) {
                for (int j = i + 1; (j < src.size() && i < src.size()); j++) {
                    if (Objects.equals(src.get(i), src.get(j))) {
                        src.remove(j);
                        j--;
                    }
                }
            }
        } catch (Exception e) {

        }
        return src;
    }

    /**
     * Removes the repeated elements in the list
     *
     * @param src list
     * @param miEqual if true, i == j
     * @return list with unique elements
     */
    public static <T> List<T> distinct(List<T> src, BiFunction<T, T, Boolean> miEqual) {
        // miEqual must not return null, because unboxing it inside the try would end the pass
        // early.
        try {
            for (int i = 0; i < src.size(); i++) {
                for (int j = i + 1; (j < src.size() && i < src.size()); j++) {
                    if (miEqual.apply(src.get(i), src.get(j))) {
                        src.remove(j);
                        j--;
                    }
                }
            }
        } catch (Exception e) {

        }
        return src;
    }

    /**
     * Return last element of list
     *
     * @param list list
     * @param defaultValue default value
     * @return item
     */
    public static <T> T last(List<T> list, T defaultValue) {
        if (list == null) {
            return defaultValue;
        }
        try {
            if (!list.isEmpty()) {
                return list.get(list.size() - 1);
            }
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    /**
     * Return last element of list
     *
     * @param list list
     * @return item
     */
    public static <T> T last(List<T> list) {
        return last(list, null);
    }

    /**
     * Return last element of array
     *
     * @param arr array
     * @param defaultValue default value
     * @return item
     */
    public static <T> T last(T[] arr, T defaultValue) {
        if (arr == null) {
            return defaultValue;
        }
        try {
            if (arr.length != 0) {
                return arr[arr.length - 1];
            }
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Return last element of array
     *
     * @param arr array
     * @return item
     */
    public static <T> T last(T[] arr) {
        return last(arr, null);
    }

    /**
     * Return first element of list
     *
     * @param list list
     * @param defaultValue default value
     * @return item
     */
    public static <T> T first(List<T> list, T defaultValue) {
        return get(list, 0, defaultValue);
    }

    /**
     * Return first element of list
     *
     * @param list list
     * @return item
     */
    public static <T> T first(List<T> list) {
        return get(list, 0, null);
    }

    /**
     * Return first element of array
     *
     * @param arr array
     * @param defaultValue default value
     * @return item
     */
    public static <T> T first(T[] arr, T defaultValue) {
        return get(arr, 0, defaultValue);
    }

    /**
     * Return first element of array
     *
     * @param arr array
     * @return item
     */
    public static <T> T first(T[] arr) {
        return get(arr, 0, null);
    }
}
