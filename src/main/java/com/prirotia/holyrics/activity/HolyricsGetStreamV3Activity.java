/*
 * Shows a full-screen feed of images or text that a source object fetches, and keeps the screen on
 * while it runs. onCreate builds a callback model and hands it to one of three source classes,
 * picked from the EXTRA_SOURCE_TYPE intent extra. It then starts a background loop that calls
 * source.run() about every 250 ms for as long as the visible flag holds. Each model callback posts
 * its view changes to the UI thread: a bitmap, text over a pattern background, an offline or
 * disabled status message, or a "same" signal that only hides the status. onDestroy clears the
 * flag so the loop ends after its current pass, and back asks for confirmation before finishing.
 */
package com.prirotia.holyrics.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.AGetStreamImage;
import com.prirotia.holyrics.model.pojo.GetStreamImageApp;
import com.prirotia.holyrics.model.pojo.GetStreamImageDefault;
import com.prirotia.holyrics.model.pojo.GetStreamImageV2;
import com.prirotia.holyrics.model.pojo.IGetStreamImage;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;

public class HolyricsGetStreamV3Activity extends DefaultActivity {

    /**
     * Values accepted in the EXTRA_SOURCE_TYPE extra; getSource maps any other value to the V2
     * source.
     */
    public static final int SOURCE_IMAGE_V2 = 0;
    public static final int SOURCE_IMAGE_DEFAULT = 1;
    public static final int SOURCE_APP = 2;
    
    public static final String EXTRA_SOURCE_TYPE = "extra_source_type";
    
    private AGetStreamImage source;
    private ImageView imageView;
    private TextView textViewStatus;
    private TextView textViewContent;
    /**
     * Written on the UI thread in onDestroy and read by the background loop in startThreadServer,
     * so volatile makes the write visible to that loop.
     */
    private volatile boolean visible;
    /**
     * Computed once in onCreate; the model's isWidescreen() reads this field on each call.
     */
    private boolean isWidescreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means the superclass restores no saved instance state.
        super.onCreate(null);
        // The source and model are built before the views are looked up, but the model only
        // touches the view fields inside its callbacks, and the loop that drives the source starts
        // at the end of onCreate, after those fields are set.
        source = getSource(createModel());
        setContentView(R.layout.activity_holyrics_get_stream);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isWidescreen = UtilsUI.isWidescreen(this);
        visible = true;
        imageView = (ImageView) findViewById(R.id.imageView);
        textViewStatus = (TextView) findViewById(R.id.textView);
        textViewContent = (TextView) findViewById(R.id.textViewContent);
        startThreadServer();
    }

    /**
     * Picks the source class from the intent extra. A missing extra defaults to SOURCE_IMAGE_V2,
     * so for example no extra or a value of 7 both give GetStreamImageV2, and 2 gives
     * GetStreamImageApp. Any exception also falls back to V2.
     */
    private AGetStreamImage getSource(IGetStreamImage model) {
        try {
            int sourceType = getIntent().getIntExtra(EXTRA_SOURCE_TYPE, SOURCE_IMAGE_V2);
            switch (sourceType) {
                case SOURCE_IMAGE_DEFAULT:
                    return new GetStreamImageDefault(model);
                
                case SOURCE_APP:
                    return new GetStreamImageApp(model);
                    
                default:
                    return new GetStreamImageV2(model);
            }
        } catch (Exception e) {
            return new GetStreamImageV2(model);
        }
    }

    /**
     * Each callback wraps its work in Utils.runOnUIThread, so the views change only inside those
     * posted runnables, whatever thread made the call.
     */
    private IGetStreamImage createModel() {
        return new IGetStreamImage() {
            @Override
            public Context getContext() {
                return HolyricsGetStreamV3Activity.this;
            }

            @Override
            public boolean isWidescreen() {
                return isWidescreen;
            }

            @Override
            public void callback(Bitmap imageBitmap) {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Image mode hides the text overlay, changing its visibility only when it
                        // is not already GONE.
                        if (textViewContent.getVisibility() != View.GONE) {
                            textViewContent.setVisibility(View.GONE);
                        }
                        textViewStatus.setVisibility(View.INVISIBLE);
                        imageView.setImageBitmap(imageBitmap);
                        imageView.setBackground(null);
                    }
                });
            }

            @Override
            public void callback(String content) {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        textViewStatus.setVisibility(View.INVISIBLE);
                        // Text mode shows the pattern drawable behind the content text instead of
                        // a streamed bitmap.
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.background_pattern_1));
                        imageView.setBackground(null);
                        textViewContent.setText(content);
                        if (textViewContent.getVisibility() != View.VISIBLE) {
                            textViewContent.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void offline() {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        textViewStatus.setText(R.string.msg_holyrics_not_found___);
                        textViewStatus.setVisibility(View.VISIBLE);
                        // Clearing the image keeps a stale frame from staying behind the "not
                        // found" status.
                        imageView.setImageDrawable(null);
                    }
                });
            }

            @Override
            public void same() {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // "Same" leaves the current image or text as it is and only hides any
                        // status message.
                        textViewStatus.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void disabled() {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        textViewStatus.setText(R.string.msg_disabled_transmission);
                        textViewStatus.setVisibility(View.VISIBLE);
                        imageView.setImageDrawable(null);
                    }
                });
            }
        };
    }

    /**
     * Runs the source in a loop on an AsyncTask thread. An exception from source.run() is
     * swallowed so that one failed pass does not end the loop. The finally block sleeps 250 ms
     * after every pass, failed or not, so passes start at least 250 ms apart.
     */
    private void startThreadServer() {
        new AsyncTask<Void, Object, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The flag is checked before each pass, so clearing it lets the current run and
                // sleep finish before the task returns.
                while (visible) {
                    try {
                        source.run();
                    } catch (Exception e) {
                        //do nothing
                    } finally {
                        Utils.sleep(250);
                    }
                }
                return null;
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        // Stops the polling loop; without this the background task would keep calling source.run()
        // after the activity is gone.
        visible = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        askExit();
    }

    /**
     * Back does not close the screen directly. "Yes" finishes the activity, and "No" does nothing
     * beyond dismissing the dialog.
     */
    private void askExit() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.word_close) + "?")
                .setPositiveButton(R.string.word_yes, onClickListener)
                .setNegativeButton(R.string.word_no, onClickListener)
                .show();
    }
}
