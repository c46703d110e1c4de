/*
 * Queries for stream data over UDP, passing 1000 as the search limit, and routes the reply to the
 * model. The replies "disabled" and "same" call their own model methods, and any other text goes
 * to the model's callback. A null reply is reported through onError with false, and all exceptions
 * are swallowed.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.udp.UDPClient;

public class GetStreamImageApp extends AGetStreamImage {

    public GetStreamImageApp(IGetStreamImage model) {
        super(model);
    }

    @Override
    public void run() {
        try {
            String res = UDPClient.searchStream(model.getContext(), 1000);
            if (res != null) {
                // Any non-null reply resets the shared error count.
                errorCount = 0;
                fireAction(res);
            } else {
                onError(new Exception(""), false);
            }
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
                default:
                    model.callback(value);
            }
        } catch (Exception e) {
            // não faz nada
        }
    }

}
