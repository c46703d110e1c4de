/*
 * Opens the activity that acts on a custom message, given the message itself, its id, or a
 * favorite carrying the id. An id that isn't cached triggers one download of the lists and a
 * second lookup, with a toast when the message still can't be found.
 */
package com.prirotia.holyrics.custommessage;

import android.content.Context;
import android.content.Intent;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.CustomMessageActionActivity;
import com.prirotia.holyrics.model.FavoriteItem;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.Utils;

public class CustomMessageUtils {

    public static void action(Context context, CustomMessage customMessage) {
        try {
            Intent intent = new Intent(context, CustomMessageActionActivity.class);
            // The message travels as a Serializable extra under "customMessage", so the receiving
            // activity must read that key.
            intent.putExtra("customMessage", customMessage);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }
    
    public static void action(Context context, long id) {
        try {
            CustomMessage customMessage = CustomMessageController.getCustomMessage(id);
            if (customMessage != null) {
                action(context, customMessage);
            } else {
                // não está na lista local; baixa a lista e tenta novamente
                CustomMessageController.download(context, new Runnable() {

                    @Override
                    public void run() {
                        // This runs after download's callback, which fires even when decoding
                        // failed, so a fresh lookup chooses between opening the message and the
                        // toast.
                        CustomMessage customMessage = CustomMessageController.getCustomMessage(id);
                        if (customMessage != null) {
                            action(context, customMessage);
                        } else {
                            PopUpFactory.toast(context, R.string.msg_item_not_found);
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }
    
    public static void action(Context context, FavoriteItem item) {
        if(item == null) return;
        // The favorite's id goes through Utils.longOrElse with -2L as the fallback, then follows
        // the id path above, including a download when it isn't cached.
        action(context, Utils.longOrElse(item.getId(), -2L));
    }
}
