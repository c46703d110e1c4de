/*
 * Fetches a stream frame with a TCP request to the IP given by WebServiceUtils. An inner adapter
 * supplies the request with the current update value and widescreen flag, and turns its outcomes
 * into model calls. Image data resets the error count, stores the new update value and is decoded
 * to a Bitmap for the model. "disabled" resets the count and sets update to the current time,
 * while "same" only resets the count. Errors from the request, and exceptions from run, go to
 * onError with true.
 */
package com.prirotia.holyrics.model.pojo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prirotia.holyrics.util.DialogAttentionUtils;
import com.prirotia.holyrics.util.tcprequest.TCPRequestGetImageStream;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

public class GetStreamImageV2 extends AGetStreamImage {

    /**
     * As an inner class the adapter reads and writes the outer update and errorCount, so these
     * fields carry over between runs of this instance.
     */
    private final TCPRequestGetImageStream tcpRequest = new TCPRequestGetImageStreamModel();

    public GetStreamImageV2(IGetStreamImage model) {
        super(model);
    }

    @Override
    public void run() {
        try {
            String ip = WebServiceUtils.getIp(model.getContext());
            tcpRequest.run(ip);
        } catch (Exception e) {
            onError(e, true);
        }
    }

    class TCPRequestGetImageStreamModel extends TCPRequestGetImageStream {

        @Override
        public long getUpdate() {
            return update;
        }

        @Override
        public boolean isWidescreen() {
            return model.isWidescreen();
        }

        @Override
        public void attention() {
            DialogAttentionUtils.attention(model.getContext(), true);
        }

        @Override
        public void callback(byte[] data, long newUpdate, Pack pack) {
            errorCount = 0;
            update = newUpdate;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            model.callback(bitmap);
        }

        @Override
        public void onError() {
            GetStreamImageV2.this.onError(new Exception(""), true);
        }

        @Override
        public void disabled() {
            errorCount = 0;
            // The next request then sends the current time in milliseconds as its update value.
            update = System.currentTimeMillis();
            model.disabled();
        }

        @Override
        public void same() {
            errorCount = 0;
            model.same();
        }

        @Override
        protected int getTimeoutIO() {
            return 4000;
        }

    }

}
