/*
 * Shows a non-cancelable dialog with a transparent background whose icon blinks for about 1.8
 * seconds and then closes itself. attention sets a static flag and posts run to the UI thread. run
 * shows the dialog and starts a worker thread that drives the blinking through UI-thread updates
 * and clears the flag in its finally block, so repeat calls are ignored until the worker ends.
 */
package com.prirotia.holyrics.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.geom.Dimension;

public class DialogAttentionUtils implements Runnable {
    
    private static boolean attention = false;

    private final Context context;

    public DialogAttentionUtils(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // A one-element array lets the worker write progress and the UI runnables read it from
        // inner classes.
        final double[] progress = {0};

        final View view = View.inflate(context, R.layout.view_attention, null);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setCustomTitle(null)
                .setView(view)
                .setCancelable(false).create();
        
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Dimension screenSize = UtilsUI.getScreenSize(context);
        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        // The image is a square whose side is the smaller screen dimension.
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                Math.min(screenSize.width, screenSize.height),
                Math.min(screenSize.width, screenSize.height)));
        
        dialog.show();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    do {
                        // Progress is elapsed time as a fraction of 1800 ms; the loop updates
                        // about every 120 ms and ends once it reaches 1.
                        progress[0] = (System.currentTimeMillis() - start) / 1800d;
                        Utils.runOnUIThread(new Runnable() {

                            @Override
                            public void run() {
                                // pisca o ícone: oculto a cada terceiro passo
                                int mod = (int) (progress[0] * 13.0);
                                // A progress of 0.2 gives mod 2 and hides the icon; 0.3 gives mod
                                // 3 and shows it again.
                                imageView.setImageDrawable(mod % 3 == 2 ? null : Img.load(context, R.drawable.ic_notification));
                                view.invalidate();
                            }
                        });
                        Utils.sleep(120);
                    } while (progress[0] < 1);
                    Utils.runOnUIThread(new Runnable() {

                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                } catch (Exception ignore) {
                } finally {
                    attention = false;
                }
            }
        }).start();
    }

    public static void attention(Context context) {
        // Skips while a dialog is already blinking.
        if (attention) {
            return;
        }
        attention = true;
        Utils.runOnUIThread(new DialogAttentionUtils(context));
    }

    public static void attention(Context context, boolean show) {
        if (show) {
            DialogAttentionUtils.attention(context);
        }
    }

}
