/*
 * Requests one stream frame from the Holyrics web service. It sends the last update value and the
 * widescreen flag as JSON, then stores the returned update value and passes the attention flag to
 * DialogAttentionUtils. Finally it dispatches the image field: "disabled" and "same" call their
 * model methods, and anything else is decoded from base64 into a Bitmap for the model.
 */
package com.prirotia.holyrics.model.pojo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prirotia.holyrics.util.DialogAttentionUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;

public class GetStreamImageDefault extends AGetStreamImage {

    public GetStreamImageDefault(IGetStreamImage model) {
        super(model);
    }

    @Override
    public void run() {
        try {
            Pack res = Pack.create(HolyricsWS.getInstance(model.getContext()).getStreaming(
                    Pack.create(true).
                            put("update", Long.valueOf(update)).
                            put("widescreen", Boolean.valueOf(model.isWidescreen())).
                            toJSon()));
            // If the response has no update, the current value is the default, so update stays
            // unchanged.
            update = Long.parseLong(res.getString("update", String.valueOf(update)));
            DialogAttentionUtils.attention(model.getContext(), res.getBoolean("attention"));
            errorCount = 0;
            // A missing image field becomes the text "null", which goes down the default branch.
            fireAction(res.getString("image", "null"));
        } catch (ConnectionFailedException cfex) {
            onError(cfex, true);
        } catch (Exception e) {
            // não faz nada
        }
    }

    private void fireAction(String value) {
        try {
            switch (value) {
                case "disabled":
                    model.disabled();
                    break;
                case "same":
                    model.same();
                    break;
                // Base64 or decode failures are swallowed, so the model gets no callback for that
                // frame.
                default:
                    byte[] bytes = Utils.base64ToBytes(value);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    model.callback(bitmap);
            }
        } catch (Exception e) {
            // não faz nada
        }
    }

}
