/*
 * Remote-control screen that shows a preview image of the current slide, with previous and next
 * buttons. A scheduled task triggers refresh() on the UI thread on every fourth run, or on the
 * next run after updateNow is set, until the visible flag is cleared. refresh sends a "sendKey"
 * request with the key "null" through HolyricsWS in the background. A parsed reply updates the
 * preview and sets updateNow, so the next poll follows on the next run instead of waiting for the
 * count to wrap. Arrow keys and the two image buttons send PAGE_UP or PAGE_DOWN and apply the
 * preview from the reply.
 */
package com.prirotia.holyrics.activity;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.enums.EnumKey;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.KeyEventUtils;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

public class HolyricsPresentationActivity extends DefaultActivity implements View.OnClickListener {

    /**
     * Read by the scheduled task's isAlive(); clearing it in onDestroy or onBackPressed stops the
     * polling.
     */
    private volatile boolean visible;
    private ImageView imageViewPrevious;
    private ImageView imageViewNext;
    private ImageView imageView;
    /**
     * Set in onPostExecute on the UI thread, then read and cleared by the scheduled task, hence
     * volatile.
     */
    private volatile boolean updateNow;
    /**
     * Guards against overlapping requests. It is only set and cleared on the UI thread, because
     * refresh runs through runOnUiThread and onPostExecute also runs there.
     */
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(null);
        setContentView(R.layout.activity_presentation);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        visible = true;
        imageView = (ImageView) findViewById(R.id.imageView);
        imageViewPrevious = (ImageView) findViewById(R.id.imageViewPrevious);
        imageViewNext = (ImageView) findViewById(R.id.imageViewNext);
        init();
    }

    private void init() {
        imageViewNext.setOnClickListener(this);
        imageViewPrevious.setOnClickListener(this);
        recursiveRefresh();
    }

    private void recursiveRefresh() {
        MyThread.schedule(new MyThread.IScheduleThreadTask() {
            // Cycles 0, 1, 2, 3, then back to 0: run 0 triggers a refresh, and runs 1 to 3 trigger
            // one only if updateNow is set.
            private int count = 0;
            @Override
            public boolean isAlive() {
                return visible;
            }
            
            @Override
            public void run() {
                // updateNow is cleared before the refresh is posted, so one reply triggers at most
                // one extra poll.
                if (count == 0 || updateNow) {
                    updateNow = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
                count++;
                if (count >= 4) {
                    count = 0;
                }
            }
            
            @Override
            public int getDelay() {
                return 250;
            }
        });
    }

    private void refresh() {
        // A call that arrives while a request is still pending is dropped rather than queued.
        if (refreshing) {
            return;
        }
        refreshing = true;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The request carries the remote-control password and a "sendKey" request
                    // whose key is the literal string "null". The pack then goes through
                    // AppAccess.setupPwd2 before it is serialized.
                    Pack pack = Pack.create()
                            .put("password", WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.getPassword(HolyricsPresentationActivity.this))
                            .put("request", "sendKey")
                            .put("key", "null");
                    AppAccess.setupPwd2(pack);
                    return HolyricsWS.getInstance(HolyricsPresentationActivity.this)
                            .webService(pack.toJSon(), 1200);
                } catch (Exception e) {
                    // Any failure yields null, which onPostExecute hands to Pack.create inside its
                    // own try block.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Cleared before parsing so that a bad or null reply cannot block every later
                // refresh.
                refreshing = false;
                try {
                    Pack pack = Pack.create(result);
                    if (pack != null) {
                        updatePreview(pack);
                        // updateNow is set only when a pack was parsed, so failed requests fall
                        // back to polling on every fourth run.
                        updateNow = true;
                    }
                } catch (Exception e) {
                // do nothing
            }
        }
        }.execute();
    }

    private void updatePreview(Pack pack) {
        // A reply with no "preview" value defaults to "same", and "same" in any letter case leaves
        // the current image untouched.
        final String img64 = pack.getString("preview", "same");
        if (img64.equalsIgnoreCase("same")) {
            return;
        }
        // Decodes the base64 image off the UI thread, then sets it in onPostExecute on the UI
        // thread.
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                return Img.decodeFrom64(HolyricsPresentationActivity.this, img64);
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                try {
                    imageView.setImageDrawable(drawable);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }.execute();
    }

    private void action(EnumKey key) {
        if (key == null) {
            return;
        }
        // The current time is passed along with the key, and the preview in the reply to this key
        // is applied at once.
        key.sendViaWS(this, System.currentTimeMillis(), new Consumer<Pack>() {
            @Override
            public void accept(Pack pack) {
                updatePreview(pack);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Boolean isExecAction = KeyEventUtils.arrowsDefaultAction(this, event, new KeyEventUtils.IDefaultArrowAction() {
            @Override
            public void previous() {
                action(EnumKey.PAGE_UP);
            }

            @Override
            public void next() {
                action(EnumKey.PAGE_DOWN);
            }
        });
        // arrowsDefaultAction returns a Boolean, and null means it did not handle the event, so
        // only then does the event go to super.
        return isExecAction != null ? isExecAction : super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        EnumKey key = null;
        // Matches by view identity; a click from any other view sends nothing.
        if (v == imageViewPrevious) {
            key = EnumKey.PAGE_UP;
        } else if (v == imageViewNext) {
            key = EnumKey.PAGE_DOWN;
        }
        if (key != null) {
            action(key);
        }
    }

    @Override
    protected void onDestroy() {
        visible = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Clears the flag before the superclass handles back, so polling stops even before
        // onDestroy runs.
        visible = false;
        super.onBackPressed();
    }
}
