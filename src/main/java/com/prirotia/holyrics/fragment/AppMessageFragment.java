/*
 * Runs the chat screen: it shows the shared list of AppMessage items, sends typed text, ready-made
 * messages, voice clips, lyrics, verses and files, and shows a connection banner.
 * AppMessageController pushes new messages through add(), which merges them into the messages list
 * under messagesLock and refreshes the adapter that shares that list, while setStatus() drives the
 * banner. A handler runnable polls every second to refresh image rows and media players. The send
 * button's tag ("send" or "audio-rec") follows the text field's content and picks between sending
 * text and a hold-to-record gesture, which starts, cancels or stops recording through one set of
 * fields.
 */
package com.prirotia.holyrics.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.BibleChooserVerseActivity;
import com.prirotia.holyrics.activity.MusicChooserActivity;
import com.prirotia.holyrics.control.AppMessageController;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.AppMessage;
import com.prirotia.holyrics.model.EnumStatusWS;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.ChatServerInfo;
import com.prirotia.holyrics.model.pojo.ImageGetterChat;
import com.prirotia.holyrics.model.pojo.MediaPlayerInfo;
import com.prirotia.holyrics.modelinterface.ListViewAppMessage;
import com.prirotia.holyrics.modelinterface.ViewHolderAppMessage;
import com.prirotia.holyrics.util.AppMessageUtils;
import com.prirotia.holyrics.util.DateUtils;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.MediaPlayerUtils;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.PermissionUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.BiConsumer;
import com.prirotia.holyrics.util.tcprequest.TCPRequestChatDefault;
import com.prirotia.holyrics.util.tcprequest.TCPRequestRegisterBytesTestConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Kept as one shared instance through getInstance(); it implements the controller and adapter
 * listener interfaces, so those call back into it with messages, status changes and title taps.
 */
public class AppMessageFragment extends Fragment implements IFragment,
        View.OnClickListener,
        AppMessageController.AppMessageListener,
        ListViewAppMessage.ListViewAppMessageListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell apart
     * which picker returned.
     */
    private final static int SEND_LYRICS = 731;
    private final static int SEND_VERSE = 732;
    private final static int SEND_FILE = 733;

    /**
     * Created lazily by getInstance() and reused afterwards.
     */
    private static AppMessageFragment INSTANCE;

    /**
     * True between onResume and onPause, and while not hidden according to onHiddenChanged.
     */
    public static boolean visible;
    /**
     * When set, showing the fragment again scrolls the list to the newest message; the private
     * scrollToEnd() clears it.
     */
    public static boolean scrollToEnd;

    private TextView textViewStatus;
    private ListView listView;
    private EditText editTextSend;
    private ImageButton imageButtonSend;

    private FloatingActionButton fabScrollToEnd;
    private TextView textViewNewsMessageCount;

    private LinearLayout linearLayoutLayerMic;
    private TextView textViewAudioRecDuration;
    private View viewLayerMicFiller;
    /**
     * Non-null only from startRecording until stopRecording or cancelRecording releases it.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Set when the user slides off the mic or presses back; it stops ACTION_UP from sending and
     * makes a pending duration check drop the clip.
     */
    private boolean audioRecordCanceled;
    private File audioRecordFile;

    /**
     * The same list object is given to the adapter and to AppMessageController.addListener, so
     * changes here are what the list view shows after notifyDataSetChanged.
     */
    private final List<AppMessage> messages = new ArrayList<>();
    /**
     * Guards the trim-and-append step in addSafeList.
     */
    private final Object messagesLock = new Object();

    /**
     * The two layers of the send button's TransitionDrawable when audio recording is allowed:
     * layer 0 is send, layer 1 is mic.
     */
    private Drawable icSend;
    private Drawable icMic;

    /**
     * Last status shown in the banner; setStatus ignores reports equal to it.
     */
    private volatile EnumStatusWS enumStatus = EnumStatusWS.NOT_FOUND;
    /**
     * Counts NOT_FOUND reports that setStatus absorbed before showing the banner; reset only by a
     * connected status.
     */
    private volatile int accumulateNotFound;
    /**
     * Written by the scroll listener and read by the polling runnable, which skips its work while
     * the list moves.
     */
    private volatile boolean listViewScrolling;
    /**
     * Holds the newest polling runnable; each run reposts itself only while it is still the one
     * stored here.
     */
    private volatile Runnable updateListAdapter;
    /**
     * Read from the permission state each time the view is created; when false the button stays in
     * send mode.
     */
    private boolean allowAudioRecord;

    /**
     * Positive while recording; set to -1 by stop and cancel, which also ends the duration ticker
     * and makes isAudioRecording() false.
     */
    private long audioRecordStartTime;

    // Singleton
    public synchronized static AppMessageFragment getInstance() {
        // The method is synchronized, so two first calls at the same time still create a single
        // instance.
        if (INSTANCE == null) {
            INSTANCE = new AppMessageFragment();
        }
        return INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_appmessage, container, false);
        // Checked before init(), which uses it to choose between the two-layer transition icon and
        // the plain send icon.
        allowAudioRecord = PermissionUtils.allowAudioRecord(getContext());
        textViewStatus = rootView.findViewById(R.id.textViewStatus);
        listView = rootView.findViewById(R.id.listViewAppMessage);
        editTextSend = rootView.findViewById(R.id.editTextSend);
        imageButtonSend = rootView.findViewById(R.id.imageButtonChatSend);
        fabScrollToEnd = rootView.findViewById(R.id.floatingActionButtonChatScrollToEnd);
        textViewNewsMessageCount = rootView.findViewById(R.id.textViewNewsMessageCount);
        linearLayoutLayerMic = rootView.findViewById(R.id.linearLayoutLayerMic);
        textViewAudioRecDuration = rootView.findViewById(R.id.textViewAudioRecDuration);
        viewLayerMicFiller = rootView.findViewById(R.id.viewLayerMicFiller);
        // Both icons are tinted with the theme's colorPrimaryDark attribute.
        icSend = Img.loadAsBitmapDrawable(getContext(), R.drawable.ic_send_black_36dp, UtilsUI.getColor(getContext(), com.google.android.material.R.attr.colorPrimaryDark));
        icMic = Img.loadAsBitmapDrawable(getContext(), R.drawable.ic_mic_36dp, UtilsUI.getColor(getContext(), com.google.android.material.R.attr.colorPrimaryDark));
        // In a dark theme the layout's background drawable is removed and replaced with the
        // colorBackground attribute color.
        if (UtilsUI.isDarkTheme(getContext())) {
            int colorBackground = R.attr.colorBackground;
            rootView.findViewById(R.id.relativeLayout).setBackground(null);
            rootView.findViewById(R.id.relativeLayout).setBackgroundColor(UtilsUI.getColor(getContext(), colorBackground));
        }
        // init() must run after all the findViewById calls above because it wires listeners onto
        // those views.
        init();
        TextView textViewMicSlideToCancel = rootView.findViewById(R.id.editTextMicSlideToCancel);
        // Adds an arrow in front of the slide-to-cancel hint.
        textViewMicSlideToCancel.setText("< " + textViewMicSlideToCancel.getText());
        // Blinks the red mic indicator by fading alpha from 1 to 0 and back forever.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500); //You can manage the time of the blink with this parameter
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        rootView.findViewById(R.id.textViewRedMic).startAnimation(anim);
        // Fallback for a recording left open: half a second after any finger lift on the root
        // view, if the mic layer still has alpha above 0 the recording is canceled and the layer
        // fades out. Returning false leaves the touch to the other handlers.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MyThread.HANDLER_LAZY.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed post runs on HANDLER_LAZY, so the view work is moved
                            // onto the UI thread; errors are swallowed.
                            Utils.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (linearLayoutLayerMic.getAlpha() > 0) {
                                            cancelRecording();
                                            linearLayoutLayerMic.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    linearLayoutLayerMic.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }, 500);
                }
                return false;
            }
        });
        return rootView;
    }

    private void init() {
        // The scroll listener shows the button again once the list is not at its end.
        fabScrollToEnd.hide();
        listView.setOnScrollListener(createListViewScrollListener());
        // The adapter reads the same messages list that addSafeList changes.
        listView.setAdapter(new ListViewAppMessage(getContext(), messages, this));
        // Thread to fire update ListView Adapter
        startThreadFireUpdateListAdapter();
        imageButtonSend.setOnClickListener(this);
        fabScrollToEnd.setOnClickListener(this);
        editTextSend.setOnClickListener(this);
        editTextSend.setOnTouchListener(createEditTextSendTouchListener());
        // Registers for incoming messages and status changes and hands the controller the list to
        // fill.
        AppMessageController.addListener(this, messages);
        // Opens the chat settings popup when no user name has been saved yet.
        checkUsername();
        if (allowAudioRecord) {
            // Cross-fading lets the send icon fade out while the mic fades in, instead of the mic
            // drawing over it.
            Drawable[] layers = {icSend, icMic};
            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
            transitionDrawable.setCrossFadeEnabled(true);
            imageButtonSend.setImageDrawable(transitionDrawable);
        } else {
            // With the tag fixed to "send", refreshSendButton returns early and sendAction always
            // sends text.
            imageButtonSend.setTag("send");
            imageButtonSend.setImageDrawable(icSend);
        }
        editTextSend.addTextChangedListener(createEditTextSendChangedListener());
        // Sets the first icon state: on this call the tag is still unset, so the button turns to
        // the mic.
        refreshSendButton();
        imageButtonSend.setOnTouchListener(createImageButtonSendTouchListener());
    }

    private TextWatcher createEditTextSendChangedListener() {
        // Each text edit re-evaluates whether the button should show send or mic.
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * While recording, every touch on the text field is consumed. On ACTION_UP the left compound
     * drawable's width plus the start padding plus the drawable padding gives its right edge; a
     * tap at or left of it opens the ready-made messages chooser. Example: a 48 px drawable, 16 px
     * padding and 8 px drawable padding make taps with x up to 72 open it. If there is no left
     * drawable the exception is swallowed and the touch is passed on.
     */
    private View.OnTouchListener createEditTextSendTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isAudioRecording()) {
                    return true;
                }
                try {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        int rightEdgeReadyMessages = 0;
                        rightEdgeReadyMessages = editTextSend.getCompoundDrawables()[0].getBounds().width();
                        rightEdgeReadyMessages += editTextSend.getPaddingStart();
                        rightEdgeReadyMessages += editTextSend.getCompoundDrawablePadding();
                        if (event.getX() <= rightEdgeReadyMessages) {
                            readyMessages();
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
                return false;
            }
        };
    }

    private AbsListView.OnScrollListener createListViewScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state other than idle counts as scrolling, which pauses the polling
                // runnable.
                listViewScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // At the end when the last visible row is the last item. Leaving the end shows the
                // scroll button; reaching it hides the button, resets the unread counter to "0"
                // and cancels the chat notification.
                boolean toEnd = listView.getLastVisiblePosition() == listView.getCount() - 1;
                if (!toEnd && !fabScrollToEnd.isShown()) {
                    fabScrollToEnd.show();
                } else if (toEnd && fabScrollToEnd.isShown()) {
                    fabScrollToEnd.hide();
                    textViewNewsMessageCount.setVisibility(View.INVISIBLE);
                    textViewNewsMessageCount.setText("0");
                    AppMessageController.cancellNotification(getContext());
                }

            }
        };
    }

    /**
     * Hold-to-record gesture. ACTION_DOWN with the "audio-rec" tag stores the screen width, a
     * cancel limit at 70% of it and half the mic button's width, then starts recording. Example: a
     * 1080 px screen gives xLim 756, so moving the finger left of 756 cancels. Every path returns
     * false, so the click listener still fires after ACTION_UP; in send mode that click is what
     * sends the text.
     */
    private View.OnTouchListener createImageButtonSendTouchListener() {
        return new View.OnTouchListener() {
            private int _width;
            private int xLim;
            private int diff;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (imageButtonSend.getTag().equals("audio-rec")) {
                        _width = UtilsUI.getScreenSize(getContext()).width;
                        xLim = (int) (_width * 0.7);
                        diff = linearLayoutLayerMic.findViewById(R.id.imageButtonChatMic).getWidth() / 2;
                        // Cleared before each new recording so an earlier slide-off does not
                        // cancel this one.
                        audioRecordCanceled = false;
                        startRecording();
                    } else {
                        return false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // After a cancel the recorder is already released, so this returns before any
                    // stop is attempted.
                    if (!isAudioRecording()) {
                        return false;
                    }
                    if (!audioRecordCanceled) {
                        stopRecording(audioRecordFile);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!isAudioRecording()) {
                        return false;
                    }
                    if (event.getRawX() < xLim) {
                        // The flag makes the cancel animation and cancelRecording run once per
                        // gesture, not on every later move.
                        if (audioRecordCanceled) {
                            return false;
                        }
                        audioRecordCanceled = true;
                        linearLayoutLayerMic.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                linearLayoutLayerMic.setVisibility(View.GONE);
                            }
                        });
                        cancelRecording();
                    } else {
                        // The filler grows as the finger moves left: width = screen width − raw x
                        // − half the mic width. Example: 1080 − 900 − 40 = 140 px. It is kept at
                        // least 1 px.
                        ViewGroup.LayoutParams layoutParams = viewLayerMicFiller.getLayoutParams();
                        layoutParams.width = (int) (_width - event.getRawX() - (diff));
                        layoutParams.width = Math.max(layoutParams.width, 1);
                        viewLayerMicFiller.setLayoutParams(layoutParams);
                    }
                }
                return false;
            }
        };
    }

    /**
     * Same slide-to-cancel and filler logic as the send button's ACTION_MOVE handling, but it
     * recomputes the screen width, limit and offset on every move and never starts or stops a
     * recording.
     */
    private View.OnTouchListener createImageButtonSendLayerTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!isAudioRecording()) {
                        return false;
                    }
                    int _width = UtilsUI.getScreenSize(getContext()).width;
                    int diff = linearLayoutLayerMic.findViewById(R.id.imageButtonChatMic).getWidth() / 2;
                    int xLim = (int) (_width * 0.7);
                    if (event.getRawX() < xLim) {
                        if (audioRecordCanceled) {
                            return false;
                        }
                        audioRecordCanceled = true;
                        linearLayoutLayerMic.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                linearLayoutLayerMic.setVisibility(View.GONE);
                            }
                        });
                        cancelRecording();
                    } else {
                        ViewGroup.LayoutParams layoutParams = viewLayerMicFiller.getLayoutParams();
                        layoutParams.width = (int) (_width - event.getRawX() - (diff));
                        layoutParams.width = Math.max(layoutParams.width, 1);
                        viewLayerMicFiller.setLayoutParams(layoutParams);
                    }
                }
                return false;
            }
        };
    }

    /**
     * Polls once a second. The finally block reposts after every run, including early returns
     * while scrolling and after exceptions, until a new view starts a poll of its own.
     */
    private void startThreadFireUpdateListAdapter() {
        // The first run is posted after one second, and the runnable is stored so that only this
        // one keeps reposting.
        MyThread.HANDLER_LAZY.postDelayed(updateListAdapter = new Runnable() {
            // Last ImageGetterChat update time this runnable acted on.
            private long lastUpdateChatFileImage;

            @Override
            public void run() {
                try {
                    if (listViewScrolling) {
                        return;
                    }
                    // When chat images changed since the last tick, the whole adapter is refreshed
                    // on the UI thread and the per-row pass is skipped for this tick.
                    if (ImageGetterChat.getLastUpdate() > lastUpdateChatFileImage) {
                        lastUpdateChatFileImage = ImageGetterChat.getLastUpdate();
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ListViewAppMessage) listView.getAdapter()).notifyDataSetChanged();
                            }
                        });
                        return;
                    }
                    // The difference between the last and first visible positions is the number of
                    // visible rows minus one, so the loop covers children 0 through that index. It
                    // stops at the first missing child or the first child whose tag is not a view
                    // holder.
                    int currentPosition = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                    for (int i = 0; i <= currentPosition; i++) {
                        View child = listView.getChildAt(i);
                        if (child == null) {
                            break;
                        }
                        Object tag = child.getTag();
                        if (!(tag instanceof ViewHolderAppMessage)) {
                            break;
                        }
                        MediaPlayerInfo mpi = ((ViewHolderAppMessage) tag).getMediaPlayerInfo();
                        // Rows that carry media player info have setup run against their holder on
                        // the UI thread.
                        if (mpi != null) {
                            Utils.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    mpi.setup(getContext(), (ViewHolderAppMessage) tag);
                                }
                            });
                        }
                    }
                } catch (Exception e) {

                } finally {
                    if (updateListAdapter == this) {
                        MyThread.HANDLER_LAZY.postDelayed(this, 1000);
                    }
                }
            }

        }, 1000);
    }

    private boolean isAudioRecording() {
        // Both parts are needed: the start time is cleared first in stop and cancel, so this turns
        // false before the recorder is released.
        return mediaRecorder != null && audioRecordStartTime > 0;
    }

    /**
     * The tag records which icon is showing, so a transition runs only when the state really
     * changes. Trace: on the first call the tag reads "null", so it goes to mic and the tag
     * becomes "audio-rec". Typing one character leaves the text non-empty with tag "audio-rec", so
     * it reverses to send and the tag becomes "send". Clearing the text with tag "send" goes back
     * to mic.
     */
    private void refreshSendButton() {
        if (!allowAudioRecord) {
            return;
        }
        boolean isEmpty = editTextSend.length() <= 0;
        try {
            TransitionDrawable trans = ((TransitionDrawable) imageButtonSend.getDrawable());
            // String.valueOf turns a missing tag into "null", which the checks below treat as the
            // first call.
            String tagRec = String.valueOf(imageButtonSend.getTag());
            boolean toMic = isEmpty && !"audio-rec".equals(tagRec);
            if ("null".equals(tagRec)) {
                toMic = true;
            }
            if (toMic) {
                imageButtonSend.setTag("audio-rec");
                trans.startTransition(250);
            } else {
                toMic = !isEmpty && !"send".equals(tagRec);
                if ("null".equals(tagRec)) {
                    toMic = false;
                }
                if (toMic) {
                    imageButtonSend.setTag("send");
                    trans.reverseTransition(250);
                }
            }
        } catch (Exception e) {
        }
    }

    private void startRecording() {
        try {
            // Set before the ticker is posted so its first check passes; the ticker updates the
            // elapsed time every second until the value drops to 0 or below.
            audioRecordStartTime = System.currentTimeMillis();
            MediaPlayerUtils.HANDLER_UI.post(new Runnable() {
                @Override
                public void run() {
                    if (audioRecordStartTime <= 0) {
                        return;
                    }
                    textViewAudioRecDuration.setText(MediaPlayerUtils.formatTime((int) (System.currentTimeMillis() - audioRecordStartTime)));
                    if (audioRecordStartTime > 0) {
                        MediaPlayerUtils.HANDLER_UI.postDelayed(this, 1000);
                    }
                }
            });
            // The filler is reset to 1 px and the layer fades in from transparent.
            // setListener(null) clears an end listener left by an earlier fade-out that would
            // otherwise hide the layer again.
            ViewGroup.LayoutParams layoutParams = viewLayerMicFiller.getLayoutParams();
            layoutParams.width = 1;
            viewLayerMicFiller.setLayoutParams(layoutParams);
            linearLayoutLayerMic.setAlpha(0f);
            linearLayoutLayerMic.setVisibility(View.VISIBLE);
            linearLayoutLayerMic.animate().alpha(1f).setDuration(300).setListener(null);
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            // Colons in the formatted time are replaced with underscores to build the file name.
            String fileName = DateUtils.SDF_HH_MM_SS.format(new Date()).replace(':', '_') + ".mp3";
            // The file goes into an audioRec folder under the external cache directory; the folder
            // is created if needed.
            String path = getContext().getExternalCacheDir() + File.separator + "audioRec" + File.separator + fileName;
            audioRecordFile = new File(path).getAbsoluteFile();
            audioRecordFile.getParentFile().mkdirs();
            audioRecordFile.deleteOnExit();
            mediaRecorder.setOutputFile(path);
            mediaRecorder.setAudioEncoder(1);
            mediaRecorder.prepare();
            mediaRecorder.start();

        } catch (Exception e) {
            // Failures are logged and not rethrown.
            Log.e("AppMessageFragment", "startRecording() " + e);
        }
    }

    private void stopRecording(File out) {
        try {
            // Cleared first so the duration ticker stops and isAudioRecording() turns false at
            // once.
            audioRecordStartTime = -1;
            linearLayoutLayerMic.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    linearLayoutLayerMic.setVisibility(View.GONE);
                }
            });
            // stop() throws when nothing was recorded; the recorder is released either way.
            try {
                mediaRecorder.stop();
            } finally {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            // The clip length is read on a background thread; onPostExecute then decides on the UI
            // thread.
            new AsyncTask<Void, Void, Long>() {
                @Override
                protected Long doInBackground(Void... params) {
                    return MediaPlayerUtils.getDuration(getContext(), out);
                }

                @Override
                protected void onPostExecute(Long audioDur) {
                    super.onPostExecute(audioDur);
                    // An unknown or zero length drops the clip, and so does a cancel that happened
                    // while the length was being measured.
                    if (audioDur == null || audioDur <= 0) {
                        return;
                    }
                    if (audioRecordCanceled) {
                        return;
                    }
                    // Clips of one second or less are deleted with a toast; example: 800 ms is
                    // deleted, 1500 ms is sent through AppMessageUtils.sendFile.
                    if (audioDur <= 1000) {
                        PopUpFactory.toast(getContext(), R.string.msg_very_short_audio);
                        out.delete();
                        return;
                    }
                    AppMessageUtils.sendFile(getContext(), Uri.fromFile(out));
                }
            }.execute();
        } catch (Exception e) {
            Log.e("AppMessageFragment", "stopRecording() " + e);
        }
    }

    /**
     * Leaves the recorder alone when none exists, so onResume and onHiddenChanged can call it at
     * any time. It stops and releases the recorder, then deletes and forgets the output file.
     */
    private void cancelRecording() {
        try {
            audioRecordStartTime = -1;
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                } finally {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }
            if (audioRecordFile != null) {
                audioRecordFile.delete();
            }
            audioRecordFile = null;
        } catch (Exception e) {
        }
    }

    /**
     * The chooser returns the text and a flag: true sends it at once, false puts it into the text
     * field.
     */
    private void readyMessages() {
        Utils.closeKeyboard(getActivity());
        PopUpFactory.readyMessagesChooser(getContext(), new BiConsumer<String, Boolean>() {
            @Override
            public void accept(String text, Boolean now) {
                if (now) {
                    AppMessageController.send(getContext(), text);
                    Utils.closeKeyboard(getActivity());
                    return;
                }
                // The selection ends are clamped to 0 and ordered, so a backward selection 5..2
                // replaces 2..5 and a caret at 3 (3..3) inserts at 3.
                int start = editTextSend.getSelectionStart();
                start = Math.max(start, 0);
                int end = editTextSend.getSelectionEnd();
                end = Math.max(end, 0);
                editTextSend.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
                Utils.closeKeyboard(getActivity());
            }
        });
    }

    private void checkUsername() {
        // Sentinel default: reading it back means no name is stored for the chat user yet.
        String defaultName = "##@@hly@@##|##@@hly@@##|##@@hly@@##|##@@hly@@##";
        String username = Utils.EnumKeyList.CHAT_USERNAME.getKey(getContext(), defaultName);
        if (username.equals(defaultName)) {
            PopUpFactory.chatSettings(getContext(), null);
        }
    }

    @Override
    public boolean onBackPressed() {
        // During a recording, back cancels it and returns true so the press is consumed; otherwise
        // false leaves it to the caller.
        if (mediaRecorder != null) {
            audioRecordCanceled = true;
            linearLayoutLayerMic.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    linearLayoutLayerMic.setVisibility(View.GONE);
                }
            });
            cancelRecording();
            return true;
        }
        return false;
    }

    @Override
    public void updateFragment() {
        // Does nothing before the view has been created.
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof ListViewAppMessage) {
            ((ListViewAppMessage) adapter).notifyDataSetChanged();
        }
    }

    private void scrollToEnd() {
        if (listView == null) {
            return;
        }
        // Posted so the selection applies after the pending adapter refresh has been laid out; the
        // flag is cleared right away.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(listView.getCount() - 1);
            }
        });
        scrollToEnd = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playing audio is paused when the fragment stops being visible on screen.
        pauseAll();
    }


    private void pauseAll() {
        try {
            // Walks every adapter item and pauses its player if it is playing; any error ends the
            // loop silently.
            ListViewAppMessage listViewAdapter = (ListViewAppMessage) listView.getAdapter();
            for (int i = 0; i < listViewAdapter.getCount(); i++) {
                AppMessage appMessage = (AppMessage) listViewAdapter.getItem(i);
                MediaPlayer mp = listViewAdapter.getAudioInfo(appMessage).getPlayer();
                if (mp != null && mp.isPlaying()) {
                    MediaPlayerUtils.pause(mp);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A scroll requested while hidden is carried out when the fragment is shown.
        if (!hidden) {
            if (scrollToEnd) {
                scrollToEnd();
            }
        }
        visible = !hidden;
        // Any hide or show hides the mic layer and cancels a running recording.
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                linearLayoutLayerMic.setVisibility(View.GONE);
                cancelRecording();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here and set again in onResume.
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // Coming back to the fragment hides the mic layer and drops any recording left open.
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                linearLayoutLayerMic.setVisibility(View.GONE);
                cancelRecording();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == imageButtonSend) {
            sendAction();
        } else if (v == fabScrollToEnd || v == textViewNewsMessageCount) {
            scrollToEnd();
        } else if (v == editTextSend && listView.getLastVisiblePosition() == listView.getCount() - 1) {
            scrollToEnd();
        }
    }

    @Override
    public void titleClicked(AppMessage appMessage) {
        try {
            // Puts the sender's name into the text field; errors are ignored.
            appendString(appMessage.name);
        } catch (Exception ignored) {
        }
    }

    private void sendAction() {
        // Only the send mode sends; whitespace-only text is ignored, and the field is cleared
        // after sending.
        if ("send".equals(String.valueOf(imageButtonSend.getTag()))) {
            String text = editTextSend.getText().toString();
            if (text.trim().isEmpty()) {
                return;
            }
            AppMessageController.send(getContext(), text);
            editTextSend.setText("");
        } else if ("audio-rec".equals(String.valueOf(imageButtonSend.getTag()))) {
        }
    }

    /**
     * Once the list reaches 256 items, the oldest are removed until 204 remain, then only messages
     * not already present are appended. Example: 256 items lose the 52 oldest, leaving 204; adding
     * 3 new ones gives 207.
     */
    private void addSafeList(List<AppMessage> list) {
        synchronized (messagesLock) {
            if (messages.size() >= 256) {
                while (messages.size() > 204) {
                    messages.remove(0);
                }
            }
            for (AppMessage appMessage : list) {
                if (!messages.contains(appMessage)) {
                    messages.add(appMessage);
                }
            }
        }
    }

    @Override
    public void add(final List<AppMessage> list) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The end position is measured before the list grows, so a user who was at the
                // bottom follows the new messages.
                boolean toEnd = false;
                if (listView != null) {
                    toEnd = listView.getLastVisiblePosition() == listView.getCount() - 1;
                }
                addSafeList(list);
                updateFragment();
                if (toEnd) {
                    scrollToEnd();
                }
                // The unread count and scroll button are always updated; if the list then reaches
                // its end, the scroll listener hides them and resets the count.
                sumNewMessage(list.size());
                fabScrollToEnd.show();
                textViewNewsMessageCount.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setStatus(final EnumStatusWS status) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Reports equal to the shown status change nothing and do not count toward the
                // not-found delay.
                if (enumStatus.equals(status)) {
                    return;
                }
                // A not-found report is absorbed while the counter is below 3; example: after
                // CONNECTED, three reports are absorbed and the fourth shows the banner.
                if (status.isNotFound()) {
                    if (accumulateNotFound < 3) {
                        accumulateNotFound++;
                        return;
                    }
                }
                if (status.isConnected()) {
                    accumulateNotFound = 0;
                }
                enumStatus = status;
                textViewStatus.setText(enumStatus.getText(getContext()));
                textViewStatus.setTextColor(enumStatus.color);
                // The banner is visible only for not-found statuses.
                textViewStatus.setVisibility(enumStatus.isNotFound() ? View.VISIBLE : View.GONE);
                textViewStatus.invalidate();
            }
        });
    }

    private void sumNewMessage(int n) {
        try {
            String txt = textViewNewsMessageCount.getText().toString();
            // Unparseable text counts as 0; the sum is padded with spaces, so " 2 " plus 3 gives "
            // 5 ".
            int nInc = Utils.intOrElse(txt.trim(), 0);
            nInc += n;
            textViewNewsMessageCount.setText(" " + String.valueOf(nInc) + " ");
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        UtilsUI.inflateMenu(getContext(), menu, inflater, R.menu.menu_chat);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.menu_chat_action_settings) {
            PopUpFactory.chatSettings(getContext(), null);
        }
        if (id == R.id.menu_chat_action_connected_users) {
            BiConsumer<Integer, String> consumer = new BiConsumer<Integer, String>() {
                @Override
                public void accept(Integer index, String o) {
                    appendString(o);
                }
            };
            // Choosing a connected user appends that name to the text field.
            String[] users = AppMessageController.getUsers();
            new ListItemChooser<String>(getContext(), Arrays.asList(users))
                    .setConsumer(consumer)
                    .setTitle(R.string.msg_connected_users).show();
        }
        if (id == R.id.menu_chat_action_send_music) {
            Intent it = new Intent(getContext(), MusicChooserActivity.class);
            startActivityForResult(it, SEND_LYRICS);
        }
        if (id == R.id.menu_chat_action_send_verse) {
            Intent it = new Intent(getContext(), BibleChooserVerseActivity.class);
            // Set before launching so the chooser returns only book, chapter and verse ids.
            BibleChooserVerseActivity.onlyID = true;
            startActivityForResult(it, SEND_VERSE);
        }
        if (id == R.id.menu_chat_action_send_file) {
            // File sending needs a server version above 1 and file transfer turned on; with an old
            // version the toast depends on whether the connection is up.
            if (ChatServerInfo.get().getVersion() <= 1) {
                if (enumStatus == EnumStatusWS.CONNECTED) {
                    PopUpFactory.toast(getContext(), R.string.msg_webservice_outdated_program);
                } else {
                    PopUpFactory.toast(getContext(), R.string.msg_holyrics_not_found___);
                }
            } else if (!ChatServerInfo.get().isFileTransferEnabled()) {
                PopUpFactory.toast(getContext(), R.string.msg_file_transfer_disabled);
            } else {
                // A connection test runs first. Success and error both open the system file
                // picker, while an invalid password shows its popup.
                TCPRequestRegisterBytesTestConnection tcpRequest = new TCPRequestRegisterBytesTestConnection() {

                    @Override
                    public void invalidPassword() {
                        TCPRequestChatDefault.showInvalidPasswordPopupUIThread(getContext());
                    }

                    @Override
                    public Context getContext() {
                        return AppMessageFragment.this.getContext();
                    }

                    @Override
                    public void success() {
                        int requestCode = SEND_FILE;
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        try {
                            AppMessageFragment.this.startActivityForResult(Intent.createChooser(intent, getContext().getString(R.string.msg_select_a_file)), requestCode);
                        } catch (ActivityNotFoundException ex) {
                            PopUpFactory.toast(getContext(), R.string.msg_error_file_manager_not_found);
                        }
                    }

                    @Override
                    public void error() {
                        success();
                    }

                    @Override
                    public String getRegisterBytesID() {
                        return ChatServerInfo.get().getRegisterBytesID();
                    }

                    @Override
                    public String getType() {
                        return "chat";
                    }
                };
                // Uses the stored web service address, or an empty string when none is saved.
                tcpRequest.runAsync(Utils.EnumKeyList.WEBSERVICE_IP.getKey(getContext(), ""));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case SEND_LYRICS:
                    if (resultCode == Activity.RESULT_OK) {
                        // The chosen song id defaults to -1 and is sent as music JSON only when
                        // MusicController finds it.
                        long id = data.getLongExtra("id", -1);
                        Music music = MusicController.get(id);
                        if (music != null) {
                            AppMessageController.send(getContext(), music.toMusicJson());
                        }
                    }
                    break;
                case SEND_VERSE:
                    if (resultCode == Activity.RESULT_OK) {
                        int book = data.getIntExtra("book", -1);
                        int chapter = data.getIntExtra("chapter", -1);
                        int verse = data.getIntExtra("verse", -1);
                        // A verse is sent only when book, chapter and verse are all positive.
                        if (book > 0 && chapter > 0 && verse > 0) {
                            AppMessageController.sendVerse(getContext(), book, chapter, verse);
                        }
                    }
                    break;
                case SEND_FILE:
                    if (resultCode == Activity.RESULT_OK) {
                        Uri uri = data.getData();
                        // A result without a URI shows a toast and returns before
                        // super.onActivityResult.
                        if (uri == null) {
                            Toast.makeText(getContext(), R.string.msg_item_not_found, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AppMessageUtils.sendFile(getContext(), uri);
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void appendString(String string) {
        // Adds a separating space when the current text is not empty and does not end with one,
        // plus a trailing space. Example: "hi" plus "user1" gives "hi user1 ".
        String append = string + " ";
        String actual = editTextSend.getText().toString();
        if (!actual.isEmpty() && !actual.endsWith(" ")) {
            append = " " + append;
        }
        editTextSend.append(append);
        editTextSend.requestFocus();
    }
}
