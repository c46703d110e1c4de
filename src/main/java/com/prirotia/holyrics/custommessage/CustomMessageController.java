/*
 * Caches custom messages and their parameters in two static lists, each guarded by its own lock,
 * and refreshes both from the web service. Setters replace a list's contents under its lock, and
 * the list getters hand out copies; the id and name lookups return the stored objects themselves.
 * download sends a request, decodes the reply into new lists, installs them and then runs the
 * caller's callback.
 */
package com.prirotia.holyrics.custommessage;

import android.content.Context;

import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.Values;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.SendParam;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomMessageController {
    private static final List<CustomMessage> CUSTOM_MESSAGE_LIST = new ArrayList<>(64);
    /**
     * Separate locks let message lookups and parameter lookups run without waiting on each other.
     */
    private static final Object CUSTOM_MESSAGE_LIST_LOCK = new Object();
    private static final List<CustomMessageParam> CUSTOM_MESSAGE_PARAM_LIST = new ArrayList<>(64);
    private static final Object CUSTOM_MESSAGE_PARAM_LIST_LOCK = new Object();

    public static void setCustomMessageList(List<CustomMessage> list) {
        synchronized (CUSTOM_MESSAGE_LIST_LOCK) {
            CUSTOM_MESSAGE_LIST.clear();
            CUSTOM_MESSAGE_LIST.addAll(list);
        }
    }

    public static void setCustomMessageParamList(List<CustomMessageParam> list) {
        synchronized (CUSTOM_MESSAGE_PARAM_LIST_LOCK) {
            CUSTOM_MESSAGE_PARAM_LIST.clear();
            CUSTOM_MESSAGE_PARAM_LIST.addAll(list);
        }
    }

    public static List<CustomMessage> getCustomMessageList() {
        synchronized (CUSTOM_MESSAGE_LIST_LOCK) {
            // A copy, so callers can iterate or modify it while setCustomMessageList replaces the
            // shared contents.
            return new ArrayList<>(CUSTOM_MESSAGE_LIST);
        }
    }

    public static List<CustomMessageParam> getParamList() {
        synchronized (CUSTOM_MESSAGE_PARAM_LIST_LOCK) {
            return new ArrayList<>(CUSTOM_MESSAGE_PARAM_LIST);
        }
    }

    public static CustomMessage getCustomMessage(long id) {
        synchronized (CUSTOM_MESSAGE_LIST_LOCK) {
            try {
                for (int i = 0; i < CUSTOM_MESSAGE_LIST.size(); i++) {
                    if (CUSTOM_MESSAGE_LIST.get(i).id == id) {
                        // Returns the cached instance itself, so changes made to it show up in the
                        // shared list.
                        return CUSTOM_MESSAGE_LIST.get(i);
                    }
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }
    
    public static CustomMessageParam getParam(String name) {
        synchronized (CUSTOM_MESSAGE_PARAM_LIST_LOCK) {
            try {
                for (int i = 0; i < CUSTOM_MESSAGE_PARAM_LIST.size(); i++) {
                    // A null name throws here and is caught, giving null; names match exactly,
                    // case included.
                    if (name.equals(CUSTOM_MESSAGE_PARAM_LIST.get(i).getName())) {
                        return CUSTOM_MESSAGE_PARAM_LIST.get(i);
                    }
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    public static void download(Context context, Runnable response) {
        WebServiceUtils.sendPack(new SendParam() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public Pack getPack() {
                return Pack.create().put("request", "getCustomMessageList");
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.CUSTOM_MESSAGE;
            }

            @Override
            public void repeat() {
                // Retries with the same context and callback, so the repeated request ends in the
                // same response handling.
                CustomMessageController.download(context, response);
            }

            @Override
            public void response(Pack data) {
                try {
                    List<CustomMessage> messages = new ArrayList<>();
                    // Each field is a newline-separated list of Base64 strings, each holding the
                    // UTF-8 JSON of one object; blank lines are skipped, so a missing field yields
                    // an empty list, which then empties that cache.
                    for (String json : data.getString("custom_message_list", "").split("\n")) {
                        if (!json.isEmpty()) {
                            messages.add(Values.fromJson(new String(Utils.base64ToBytes(json), "UTF-8"), CustomMessage.class));
                        }
                    }
                    List<CustomMessageParam> params = new ArrayList<>();
                    for (String json : data.getString("custom_message_param_list", "").split("\n")) {
                        if (!json.isEmpty()) {
                            params.add(Values.fromJson(new String(Utils.base64ToBytes(json), "UTF-8"), CustomMessageParam.class));
                        }
                    }
                    // Both lists are built before either is installed, so a decoding failure
                    // leaves both caches as they were.
                    CustomMessageController.setCustomMessageList(messages);
                    CustomMessageController.setCustomMessageParamList(params);
                } catch (Exception ex) {
                } finally {
                    // The callback runs whether or not decoding succeeded, so callers must check
                    // the cache again, as CustomMessageUtils does.
                    Utils.run(response);
                }
            }

            // The error message is dropped, and the callback is not run on this path.
            @Override
            public void error(String msg) {
            }

            @Override
            public int getTimeOut() {
                return 4000;
            }
        });
    }
}
