package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.model.OnlineDataDefault;

import java.util.HashMap;
import java.util.Map;

/**
 * Feature flags and data pushed by the online service through IMPL. A fresh instance has every
 * feature off and no book order.
 */
public class OnlineSettings {

    public static final OnlineDataDefault<OnlineSettings> IMPL = new OnlineDataDefaultModel();

    private boolean editDataOnlineEnabled;
    private boolean realtimeSyncEnabled;
    private boolean stringFilterPreviousCharStartsWithCheckAlphaEnabled;
    /**
     * Key: bible version or language code. Value: comma-separated 0-based book indexes.
     */
    private Map<String, String> bibleBookOrder = new HashMap<>();

    public static OnlineSettings get() {
        return IMPL.get();
    }

    public boolean isEditDataOnlineEnabled() {
        return editDataOnlineEnabled;
    }

    public boolean isRealtimeSyncEnabled() {
        return realtimeSyncEnabled;
    }

    public boolean isStringFilterPreviousCharStartsWithCheckAlphaEnabled() {
        return stringFilterPreviousCharStartsWithCheckAlphaEnabled;
    }

    /**
     * Never null; the data may hold an explicit null, which reads as empty.
     */
    public Map<String, String> getBibleBookOrder() {
        if (bibleBookOrder == null) {
            bibleBookOrder = new HashMap<>();
        }
        return bibleBookOrder;
    }

}
