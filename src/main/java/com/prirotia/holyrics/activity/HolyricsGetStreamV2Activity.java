/*
 * Shows a full-screen live image stream from Holyrics, received through a TCP image request, on a
 * background loop. A default picture loads first and then starts the loop. The loop calls the
 * request once per pass with the stored server IP. The request's callbacks report a new image,
 * "same", "disabled" or an attention flag and update the views through the UI thread. Failures
 * start UDP server discovery, and every fourth failure shows a not-found message while the loop
 * keeps retrying until onDestroy clears visible.
 */
package com.prirotia.holyrics.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.udp.UDPClient;
import com.prirotia.holyrics.util.DialogAttentionUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.tcprequest.TCPRequestGetImageStream;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

public class HolyricsGetStreamV2Activity extends DefaultActivity {

    private ImageView imageView;
    private TextView textViewStatus;
    private TextView textViewContent;
    private Drawable defaultDrawable;
    private int attempts = 0;
    /**
     * Timestamp of the last image received; the request reads it through getUpdate, so the server
     * can answer "same" when nothing changed.
     */
    private long update = 0;
    /**
     * Volatile because onDestroy clears it on the UI thread while the worker loop reads it.
     */
    private volatile boolean visible;
    private boolean isWidescreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_holyrics_get_stream);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isWidescreen = UtilsUI.isWidescreen(this);
        visible = true;
        imageView = (ImageView) findViewById(R.id.imageView);
        textViewStatus = (TextView) findViewById(R.id.textView);
        textViewContent = (TextView) findViewById(R.id.textViewContent);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                defaultDrawable = getResources().getDrawable(isWidescreen ? R.mipmap.default_streaming_widescreen : R.mipmap.default_streaming_standard);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                imageView.setImageDrawable(defaultDrawable);
                startThreadServer();
            }
        }.execute();
    }

    private void startThreadServer() {
        textViewContent.setText("");
        textViewContent.setVisibility(View.GONE);
        new AsyncTask<Void, Object, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A single request object is reused for every pass; its callbacks run on the
                // worker thread, so view updates are posted through Utils.runOnUIThread.
                TCPRequestGetImageStream tcpRequest = new TCPRequestGetImageStream() {
                    @Override
                    public long getUpdate() {
                        return HolyricsGetStreamV2Activity.this.update;
                    }

                    @Override
                    public boolean isWidescreen() {
                        return HolyricsGetStreamV2Activity.this.isWidescreen;
                    }

                    @Override
                    public void disabled() {
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(defaultDrawable);
                                textViewStatus.setText(R.string.msg_disabled_transmission);
                                textViewStatus.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void same() {
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewStatus.setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                    @Override
                    public void callback(byte[] imageBytes, long lastUpdate, Pack responseJson) {
                        // The new timestamp is stored before the image is shown, so the next run
                        // asks only for changes after it.
                        HolyricsGetStreamV2Activity.this.update = lastUpdate;
                        // Decoding happens on the worker thread, and only the finished Bitmap is
                        // handed to the UI thread.
                        final Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewStatus.setVisibility(View.INVISIBLE);
                                imageView.setImageBitmap(image);
                                imageView.setBackground(null);
                            }
                        });
                    }

                    @Override
                    public void attention() {
                        // Only called when attention is signalled, so it always passes true.
                        DialogAttentionUtils.attention(HolyricsGetStreamV2Activity.this, true);
                    }

                    @Override
                    public void onError() {
                    }
                };
                while (visible) {
                    try {
                        // The IP is read on every pass, so an address stored by searchServer is
                        // used on the next attempt.
                        tcpRequest.run(WebServiceUtils.getIp(HolyricsGetStreamV2Activity.this));
                    } catch (Exception ex) {
                        searchServer();
                        // Example: four failed runs about 250 ms apart show the not-found message
                        // after the fourth, and the counter returns to 0. Successful runs do not
                        // reset attempts, so the count carries across them. Unlike the first
                        // stream activity, this loop keeps retrying instead of switching modes.
                        if ((++attempts) >= 4) {
                            attempts = 0;
                            Utils.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageDrawable(defaultDrawable);
                                    textViewStatus.setText(R.string.msg_holyrics_not_found___);
                                    textViewStatus.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } finally {
                        // In finally so that both successes and failures pause before the next
                        // request.
                        Utils.sleep(250);
                    }
                }
                return null;
            }
        }.execute();
    }

    private void searchServer() {
        // Blocking UDP discovery, called only from the worker loop; a null result keeps the
        // previously stored IP.
        String ip = UDPClient.searchServer(this, 500);
        if (ip != null) {
            Utils.EnumKeyList.WEBSERVICE_IP.setKey(this, ip);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the loop after its current request and sleep end.
        visible = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        askExit();
    }

    private void askExit() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
            }
        };
        new AlertDialog.Builder(this).setTitle(getString(R.string.word_close) + "?").setPositiveButton(R.string.word_yes, onClickListener).setNegativeButton(R.string.word_no, onClickListener).show();
    }

}
