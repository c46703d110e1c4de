package com.prirotia.holyrics.util;

import com.prirotia.holyrics.util.function.Function;

/**
 * Answers character queries from tables of 65536 booleans, one per char value, built on first use.
 */
public class CharUtils {

    private static boolean[] RTL_MAP;
    private static boolean[] ALPHABETIC_MAP;

    private static boolean[] loadCharMap(Function<Character, Boolean> function) {
        // Works on UTF-16 units. Characters outside the basic plane are seen only as surrogate
        // halves.
        boolean[] array = new boolean[Character.MAX_VALUE + 1];
        for (int i = 0; i <= Character.MAX_VALUE; i++) {
            try {
                // A char whose test throws stays false in the table.
                array[i] = function.apply((char) i);
            } catch (Exception ex) {
                // empty
            }
        }
        return array;
    }

    private static boolean[] loadRTLMap() {
        // There is no lock here. Two threads may both build the table, but the content is the same
        // and either assignment serves.
        if (RTL_MAP == null) {
            RTL_MAP = loadCharMap(c -> {
                byte direction = Character.getDirectionality(c);
                return (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                        || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);
            });
        }
        return RTL_MAP;
    }

    private static boolean[] loadAlphabeticMap() {
        if (ALPHABETIC_MAP == null) {
            ALPHABETIC_MAP = loadCharMap(c -> Character.isAlphabetic(c));
        }
        return ALPHABETIC_MAP;
    }

    /**
     * Indica se o caracter é da direita para a esquerda
     *
     * @param c Caracter
     * @return true se o caracter é da direita para a esquerda
     */
    public static boolean isRTL(char c) {
        try {
            // Any char value from 0 to 65535 is within the 65536-entry table.
            return loadRTLMap()[c];
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Indica se o caracter é alfabético
     * Veja mais em: {@link Character#isAlphabetic}
     *
     * @param c Caracter
     * @return true se o caracter é alfabético
     */
    public static boolean isAlphabetic(char c) {
        try {
            return loadAlphabeticMap()[c];
        } catch (Exception e) {
            // If the table lookup throws, the answer is computed directly.
            return Character.isAlphabetic(c);
        }
    }

    /**
     * Indica se o primeiro caractere alfabético da string é da direita para a
     * esquerda
     *
     * @param text String
     * @return true se o primeiro caractere da string é da direita para a
     * esquerda
     */
    public static boolean isFirstAlphabeticCharRTL(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        try {
            // Only the first alphabetic char decides. Digits, spaces and punctuation are skipped,
            // and text with no alphabetic char gives false.
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (isAlphabetic(c)) {
                    return isRTL(c);
                }
            }
        } catch (Exception ex) {
            // Empty
        }
        return false;
    }

    /**
     * Obtém o caracter da posição index na string, podendo ser negativo (de
     * trás para frente)
     *
     * @param text String
     * @param index índice de início, podendo ser negativo para buscar da direita
     * para a esquerda
     * @return o caracter index-ésimo, caso o texto é vazio ou o índice é inválido
     * retorna '\0'
     */
    public static char charAt(String text, int index) {
        if (text == null || text.isEmpty()) {
            return '\0';
        }
        // A negative index counts from the end. For "abc", -1 gives 'c', while -4 stays negative
        // and gives '\0'.
        if (index < 0) {
            index += text.length();
        }
        if (index < 0 || index >= text.length()) {
            return '\0';
        }
        return text.charAt(index);
    }

    /**
     * Obtém o caracter da posição index na string, podendo ser negativo (de
     * trás para frente)
     *
     * @param text String
     * @param index índice de início, podendo ser negativo para buscar da direita
     * para a esquerda
     * @return o caracter index-ésimo, caso o texto é vazio ou o índice é inválido
     * retorna '\0'
     */
    public static char charAt(StringBuilder text, int index) {
        if (text == null || text.length() == 0) {
            return '\0';
        }
        // Same rules as the String version: for "abc", -1 gives 'c' and 3 gives '\0'.
        if (index < 0) {
            index += text.length();
        }
        if (index < 0 || index >= text.length()) {
            return '\0';
        }
        return text.charAt(index);
    }

    /**
     * Obter uma cópia do mapa de caracteres alfabéticos
     *
     * @return Cópia do mapa de caracteres alfabéticos
     */
    public static boolean[] getAlphabeticMap() {
        loadAlphabeticMap();
        // Returns a clone so callers cannot change the shared table.
        return ALPHABETIC_MAP.clone();
    }

}
