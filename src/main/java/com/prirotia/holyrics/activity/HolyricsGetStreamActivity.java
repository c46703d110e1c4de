/*
 * Shows a full-screen live view of a Holyrics stream by polling on background AsyncTasks and
 * updating the views from the UI thread. After a default picture loads, a web-service loop fetches
 * base64 images. Two failed connections in a row hand over to a UDP loop that shows stream text
 * instead, and two failed UDP searches hand back, so the two modes alternate. Both loops share the
 * attempts counter and stop once onDestroy clears visible. The back button asks for confirmation
 * before finishing.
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
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;

public class HolyricsGetStreamActivity extends DefaultActivity {

    private ImageView imageView;
    private TextView textViewStatus;
    private TextView textViewContent;
    private Drawable defaultDrawable;
    /**
     * Consecutive-failure counter shared by both polling loops; it is raised on the worker thread
     * and reset to 0 both on a successful update and when a mode switch is triggered.
     */
    private int attempts = 0;
    /**
     * Token sent with every web-service request and replaced by the server's "update" value, so
     * the server can answer "same" when nothing changed; it starts as "0".
     */
    private String update = "0";
    /**
     * Volatile because the UI thread clears it in onDestroy while the worker loops read it to
     * decide whether to keep running.
     */
    private volatile boolean visible;
    private boolean isWidescreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved view state is restored.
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
        // The default picture is loaded off the UI thread, and polling starts only in
        // onPostExecute, so the "disabled" and "offline" branches always have defaultDrawable set.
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
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                while (visible) {
                    try {
                        // Each request carries the current update token and the widescreen flag;
                        // the reply's "image" is a base64 image or one of the markers "same" or
                        // "disabled".
                        Pack server = Pack.create(HolyricsWS.getInstance(HolyricsGetStreamActivity.this).getStreaming(Pack.create(true).put("update", update).put("widescreen", isWidescreen).toJSon()));
                        // If the reply has no "update" key, the previous token is kept rather than
                        // reset.
                        update = server.getString("update", update);
                        DialogAttentionUtils.attention(HolyricsGetStreamActivity.this, server.getBoolean("attention"));
                        publishProgress(server.getString("image", "null"));
                    } catch (ConnectionFailedException ex) {
                        searchServer();
                        // Example: a first ConnectionFailedException makes attempts 1 and the loop
                        // sleeps and retries; a second makes it 2, which publishes "offline" and
                        // ends this loop.
                        if ((++attempts) >= 2) {
                            publishProgress("offline");
                            attempts = 0;
                            // Returning right after publishing means only one polling loop runs
                            // once the UDP loop is started from onProgressUpdate.
                            return null;
                        }
                    } catch (Exception ex) {

                    }
                    // Any other exception is ignored and the loop simply polls again after this
                    // pause.
                    Utils.sleep(125);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                try {
                    // Runs on the UI thread; exceptions from decoding or view updates are
                    // swallowed, so a bad frame leaves the previous picture shown.
                    switch (values[0]) {
                        case "same":
                            textViewStatus.setVisibility(View.INVISIBLE);
                            break;
                        case "disabled":
                            imageView.setImageDrawable(defaultDrawable);
                            textViewStatus.setText(R.string.msg_disabled_transmission);
                            textViewStatus.setVisibility(View.VISIBLE);
                            break;
                        case "offline":
                            imageView.setImageDrawable(defaultDrawable);
                            textViewStatus.setText(R.string.msg_holyrics_not_found___);
                            textViewStatus.setVisibility(View.VISIBLE);
                            // Hands over to UDP text mode, which clears and shows textViewContent.
                            startThreadAppStream();
                            break;
                        default:
                            // A real image ends the failure streak, so the next switch again needs
                            // two failures in a row.
                            attempts = 0;
                            byte[] imageBytes = Utils.base64ToBytes(values[0]);
                            Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            textViewStatus.setVisibility(View.INVISIBLE);
                            imageView.setImageBitmap(image);
                            imageView.setBackground(null);
                    }
                } catch (Exception ex) {

                }
            }
        }.execute();
    }

    private void startThreadAppStream() {
        textViewContent.setText("");
        textViewContent.setVisibility(View.VISIBLE);
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                while (visible) {
                    // Looks for stream text over UDP; null means nothing was found in this search.
                    String content = UDPClient.searchStream(HolyricsGetStreamActivity.this, 500);
                    if (content != null) {
                        publishProgress(content);
                    } else {
                        // Each miss also re-discovers the server address, so a later switch back
                        // to web-service mode can use a new IP.
                        searchServer();
                        if ((++attempts) >= 2) {
                            publishProgress("offline");
                            attempts = 0;
                            return null;
                        }
                    }
                    Utils.sleep(1000);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                try {
                    switch (values[0]) {
                        case "same":
                            textViewStatus.setVisibility(View.INVISIBLE);
                            break;
                        case "disabled":
                            imageView.setImageDrawable(defaultDrawable);
                            textViewStatus.setText(R.string.msg_disabled_transmission);
                            textViewStatus.setVisibility(View.VISIBLE);
                            break;
                        case "offline":
                            imageView.setImageDrawable(defaultDrawable);
                            textViewStatus.setText(R.string.msg_holyrics_not_found___);
                            textViewStatus.setVisibility(View.VISIBLE);
                            // Two UDP misses in a row return to web-service polling, which hides
                            // textViewContent again.
                            startThreadServer();
                            break;
                        default:
                            attempts = 0;
                            textViewStatus.setVisibility(View.INVISIBLE);
                            // Text content is shown over a pattern background instead of the
                            // default streaming picture.
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.background_pattern_1));
                            textViewContent.setText(values[0]);
                            textViewContent.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {

                }
            }
        }.execute();
    }

    private void searchServer() {
        // Blocking UDP discovery, so it is only called from the worker loops; a found address is
        // stored for later web-service calls, and a null result keeps the old one.
        String ip = UDPClient.searchServer(this, 500);
        if (ip != null) {
            Utils.EnumKeyList.WEBSERVICE_IP.setKey(this, ip);
        }
    }

    @Override
    protected void onDestroy() {
        // Ends whichever loop is running at its next check; one sleep and request may still finish
        // after this.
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
        // Both buttons share the listener, and only the positive one finishes the activity; "no"
        // just closes the dialog.
        new AlertDialog.Builder(this).setTitle(getString(R.string.word_close) + "?").setPositiveButton(R.string.word_yes, onClickListener).setNegativeButton(R.string.word_no, onClickListener).show();
    }

}
