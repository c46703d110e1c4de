/*
 * Shows a remote-control screen that sends presentation keys to the Holyrics web service and
 * displays a preview image returned by the server. Button clicks, and volume keys when volume
 * control is enabled, are mapped to an EnumKey. The key sends itself over the web service and
 * hands the reply Pack to updatePreview. Separately, a task scheduled with a 250 ms delay posts a
 * poll to the UI thread on one tick in four, or on the next tick after a successful poll. The loop
 * lives only while refreshToken still holds the token it was started with, and onDestroyView
 * clears that token.
 */
package com.prirotia.holyrics.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.HolyricsPresentationActivity;
import com.prirotia.holyrics.model.enums.EnumKey;
import com.prirotia.holyrics.modelinterface.IDispatchKey;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

public class PresentationFragment extends MyFragment implements IFragment, View.OnClickListener, IDispatchKey {

    private Button buttonEsc;
    private Button buttonAltF4;
    private Button buttonHome;
    private Button buttonEnd;
    private ImageButton imageButtonF5;
    private ImageButton imageButtonPrevious;
    private ImageButton imageButtonNext;
    private ImageView imagePreview;

    /**
     * Set on the UI thread after a successful poll and read and cleared by the scheduled task's
     * thread, hence volatile. When true, the next tick polls without waiting for count to wrap to
     * 0.
     */
    private volatile boolean updateNow;
    /**
     * Prevents overlapping polls. It is read and written only on the UI thread, because refresh is
     * posted through runOnUiThread and onPostExecute runs there.
     */
    private boolean refreshing;
    /**
     * Identifies the one live poll loop. Starting a new loop or setting this to null makes every
     * older loop's isAlive return false.
     */
    private volatile Object refreshToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_presentation, container, false);
        buttonEsc = view.findViewById(R.id.buttonEsc);
        buttonAltF4 = view.findViewById(R.id.buttonAltF4);
        buttonHome = view.findViewById(R.id.buttonHome);
        buttonEnd = view.findViewById(R.id.buttonEnd);
        imageButtonF5 = view.findViewById(R.id.buttonF5);
        imageButtonPrevious = view.findViewById(R.id.buttonPrevious);
        imageButtonNext = view.findViewById(R.id.buttonNext);
        imagePreview = view.findViewById(R.id.imageViewPreview);

        init();

        return view;
    }

    private void init() {
        buttonEsc.setOnClickListener(this);
        buttonAltF4.setOnClickListener(this);
        buttonHome.setOnClickListener(this);
        buttonEnd.setOnClickListener(this);
        imageButtonF5.setOnClickListener(this);
        imageButtonPrevious.setOnClickListener(this);
        imageButtonNext.setOnClickListener(this);
        // Each new view starts a fresh loop, and its new token retires any loop left from an
        // earlier view.
        recursiveRefresh();
    }

    private void recursiveRefresh() {
        final Object token = new Object();
        refreshToken = token;
        MyThread.schedule(new MyThread.IScheduleThreadTask() {
            private int count = 0;

            @Override
            public void run() {
                // count cycles 0,1,2,3, so without updateNow a poll is requested on one tick in
                // four.
                if(count == 0 || updateNow) {
                    // While the fragment is hidden, updateNow is left set, so a poll happens on
                    // the first tick after it becomes visible.
                    if (isVisibleCompat()) {
                        // Cleared before posting, so one success buys one extra poll; steady
                        // successes keep polling every tick, still limited by the refreshing
                        // guard.
                        updateNow = false;
                        Activity activity = getActivity();
                        // A detached fragment has no activity, and the tick is simply skipped.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            });
                        }
                    }
                }
                count++;
                if(count >= 4) {
                    count = 0;
                }
            }

            @Override
            public int getDelay() {
                return 250;
            }

            @Override
            public boolean isAlive() {
                return refreshToken == token;
            }
        });
    }

    private void refresh() {
        // Drops this poll while the previous one is pending, so at most one request, with its 1200
        // timeout, is in flight.
        if (refreshing) {
            return;
        }
        refreshing = true;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... nothing) {
                try {
                    // A sendKey request whose key is the string "null" serves as the poll; its
                    // reply is read only for a preview.
                    Pack pack = Pack.create().put("password", WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.getPassword(getContext()))
                            .put("request", "sendKey")
                            .put("key", "null");
                    AppAccess.setupPwd2(pack);
                    return HolyricsWS.getInstance(getContext()).webService(pack.toJSon(), 1200);
                } catch (Exception e) {
                    // Any failure yields null, which then fails inside the try in onPostExecute
                    // and is ignored.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Cleared before parsing, so a bad reply cannot block later polls.
                refreshing = false;
                try {
                    Pack pack = Pack.create(result);
                    if (pack != null) {
                        // A successful reply makes the next tick poll at once instead of waiting
                        // up to four ticks.
                        updateNow = true;
                        updatePreview(pack);
                    }
                } catch (Exception e) {
                    //error
                }
            }
        }.execute();
    }

    private void updatePreview(Pack pack) {
        // A missing "preview" defaults to "same", and "same" in any letter case keeps the current
        // image.
        String img64 = pack.getString("preview", "same");
        if (img64.equalsIgnoreCase("same")){
            return;
        }
        // Base64 decoding runs off the UI thread; the drawable is set in onPostExecute on the UI
        // thread.
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... nothing) {
                return Img.decodeFrom64(getContext(), img64);
            }

            @Override
            protected void onPostExecute(Drawable result) {
                try {
                    imagePreview.setImageDrawable(result);
                } catch (Exception e) {
                    //error
                }
            }
        }.execute();
    }

    @Override
    public void updateFragment() {

    }

    @Override
    public boolean onBackPressed() {
        // Returning false lets the host handle the back press.
        return false;
    }

    @Override
    public void onClick(View view) {
        EnumKey key = null;
        // Views are matched by identity; Previous and Next send PAGE_UP and PAGE_DOWN.
        if (view == imageButtonF5) {
            key = EnumKey.F5;
        } else if (view == imageButtonPrevious) {
            key = EnumKey.PAGE_UP;
        } else if (view == imageButtonNext) {
            key = EnumKey.PAGE_DOWN;
        } else if (view == buttonEsc) {
            key = EnumKey.ESCAPE;
        } else if (view == buttonAltF4) {
            key = EnumKey.ALT_F4;
        } else if (view == buttonHome) {
            key = EnumKey.HOME;
        } else if (view == buttonEnd) {
            key = EnumKey.END;
        }
        if (key != null) {
            action(key);
        }
    }

    private void action(EnumKey key) {
        if (key == null) {
            return;
        }
        // The reply goes straight to updatePreview, so the preview changes after a key press
        // without waiting for the poll.
        key.sendViaWS(getContext(), System.currentTimeMillis(), new Consumer<Pack>() {
            @Override
            public void accept(Pack pack) {
                updatePreview(pack);
            }
        });
    }

    @Override
    public boolean dispatchKey(final int keyCode) {
        // With volume control off, returning false leaves volume keys to the system.
        if (!SettingsCache.isVolumeControl(getContext())) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // When Utils.blockVolume() is true the press sends nothing, but the key is still
                // consumed by returning true.
                if (!Utils.blockVolume()) {
                    action(EnumKey.PAGE_UP);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!Utils.blockVolume()) {
                    action(EnumKey.PAGE_DOWN);
                }
                return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        UtilsUI.inflateMenu(getContext(), menu, inflater, R.menu.menu_presentation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        // Ends the poll loop: its isAlive compares against this field.
        refreshToken = null;
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_presentation_fullscreen) {
            // The item is still passed to super afterwards.
            startActivity(new Intent(getContext(), HolyricsPresentationActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

}
