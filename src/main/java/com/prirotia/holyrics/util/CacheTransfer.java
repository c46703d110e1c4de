package com.prirotia.holyrics.util;

import java.util.LinkedHashMap;

/**
 * Cache simples de objetos, que mantém no máximo 4 objetos,
 * descartando os inseridos primeiro
 */

public class CacheTransfer {
    
    /*
     * Objeto responsável por agrupar os dados inseridos no Cache
     */
    private static final LinkedHashMap<String, Object> MAP = new LinkedHashMap<>(8);
    
    /**
     * One lock guards every access to MAP, because LinkedHashMap is not synchronized and eviction
     * reads and removes in several steps.
     */
    private static final Object MAP_LOCK = new Object();
    
    /**
     * Insere o objeto obj, identificado por key no Cache
     * Obs: Objetos nulos são ignorados.
     * @param key Chave do objeto
     * @param obj Objeto
     */
    public static void put(String key, Object obj) {
        // Null objects are never stored, so a null from get always means the key is absent.
        if(obj == null) return;
        synchronized(MAP_LOCK) {
            // Drops the oldest inserted entries before the put, so at most 4 remain afterwards.
            // This also runs when key is already present. Replacing a key keeps its old position
            // unless it was the one evicted.
            while(!MAP.isEmpty() && MAP.size() > 3) {
                Object _key = MAP.keySet().iterator().next();
                MAP.remove(_key);
            }
            MAP.put(key, obj);
        }
    }
    
    /**
     * Indica se o Cache possui ou não o objeto identificado por key
     * @param key Chave do objeto
     * @return Caso encontre retorna true, caso contrário retorna false.
     */
    public static boolean contains(String key) {
        synchronized(MAP_LOCK) {
            return MAP.containsKey(key);
        }
    }
    
    /**
     * Obtém o objeto identificado por key no Cache
     * @param key Chave do objeto
     * @return Caso encontre retorna o objeto, caso não encontre retorna null
     */
    public static Object get(String key) {
        synchronized(MAP_LOCK) {
            return MAP.get(key);
        }
    }
    
    /**
     * Remove o objeto identificado por key do Cache
     * @param key Chave do objeto
     * @return Caso encontre retorna o objeto, caso não encontre retorna null
     */
    public static Object remove(String key) {
        synchronized(MAP_LOCK) {
            return MAP.remove(key);
        }
    }
    
    /**
     * Obtém o objeto identificado por key no Cache e
     * remove esse objeto
     * @param key Chave do objeto
     * @return Caso encontre retorna o objeto, caso não encontre retorna null
     */
    public static Object getAndRemove(String key) {
        // Get and remove share one lock, so two threads can never both take the same object.
        synchronized(MAP_LOCK) {
            Object obj = MAP.get(key);
            MAP.remove(key);
            return obj;
        }
    }
    
}
