/*
 * Builds the app's About, Contact, Translations and rate-app screens as static helpers that take
 * the calling Activity. about and translations share one pattern: collect CharSequence lines in a
 * list, insert "\n" between them, join them into one text and show it in the textView of an
 * inflated layout inside an AlertDialog. contact and the clickable lines of about hand off to
 * other apps through ACTION_VIEW or ACTION_SEND intents, while the translation line in about opens
 * the translations dialog instead. rate opens this package's store listing and falls back to a web
 * page.
 */
package com.prirotia.holyrics.navmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.HTMLUtils;
import com.prirotia.pojo.FixedClickableSpan;

import java.util.ArrayList;
import java.util.List;

public class NavMenu {

    /**
     * Exibe o popup Sobre
     */
    public static void about(Activity activity) {
        String tg = "Telegram";
        String fb = "Facebook";
        // The same about layout is reused by translations; only its textView is filled.
        final LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.about, null);
        final List<CharSequence> list = new ArrayList<>();

        // Html.fromHtml turns the bold tag into a styled span, so the product name stays bold
        // inside the concatenated text.
        list.add(Html.fromHtml("<html><b>Holyrics</b> © 2016-" + "2024"));
        list.add(HTMLUtils.makeLinkClickable(activity, "https://www.app.example", "app.example"));
        // Both legal links share one line, separated by three spaces; TextUtils.concat keeps each
        // link's clickable span.
        list.add(TextUtils.concat(
                HTMLUtils.makeLinkClickable(activity, "https://www.app.example/terms", "Terms"),
                "   ",
                HTMLUtils.makeLinkClickable(activity, "https://www.app.example/policy", "Privacy")
        ));
        // A single space makes a blank-looking line, which separates the site links from the
        // social links once newlines are added.
        list.add(" ");
        String group = activity.getString(R.string.word_group);
        // Each row is {label, target}. The target is a URI, except the marker "translations",
        // which the click handler routes to the translations dialog. A null row becomes an empty
        // line, which leaves a blank gap before the translation entry.
        String[][] extraLinks = {
                {fb, "https://social.example/app/"},
                {"Instagram", "https://photos.example/app"},
                {fb + " (" + group + ')', "https://app.example/r/fb-group"},
                {tg + " (" + group + ')', "https://app.example/r/tg-group"},
                null,
                {activity.getString(R.string.word_translation), "translations"},
        };
        for (String[] link : extraLinks) {
            if (link == null) {
                list.add("");

            } else {
                final Spannable spannable = new SpannableString(link[0]);
                spannable.setSpan(null, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The span covers the whole label, so a tap anywhere on it fires fixedOnClick.
                spannable.setSpan(
                        new FixedClickableSpan() {

                            @Override
                            public void fixedOnClick(View view) {
                                // The target is matched as a string: "translations" is handled
                                // here, and any other target is parsed as a URI and opened by
                                // whichever app handles ACTION_VIEW for it.
                                switch (link[1]) {
                                    case "translations":
                                        translations(activity);
                                        break;
                                    default:
                                        Uri uri = Uri.parse(link[1]);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        activity.startActivity(intent);
                                }
                            }

                        },
                        0, spannable.length(), spannable.getSpanFlags(spannable));
                list.add(spannable);
            }
        }
        // Inserts "\n" before every item except the first, walking backwards so each insertion
        // does not shift the lower indices still to be visited. Example: [a, b, c] becomes [a, b,
        // \n, c] at i = 2, then [a, \n, b, \n, c] at i = 1. An empty or one-item list gets no
        // newline.
        for (int i = list.size() - 1; i > 0; i--) {
            list.add(i, "\n");
        }
        CharSequence spans = TextUtils.concat(list.toArray(new CharSequence[0]));
        TextView textView = layout.findViewById(R.id.textView);
        // LinkMovementMethod lets taps on the TextView reach the clickable spans; without it the
        // links render but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spans);
        // The positive button has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.word_about))
                .setView(layout)
                .setPositiveButton(activity.getString(R.string.word_ok), null)
                .show();
    }

    /**
     * Exibe o popup Contato
     */
    public static void contact(Activity activity) {
        String group = activity.getString(R.string.word_group);
        // The order of this array is what the which index below relies on: 0 is e-mail and 1 to 3
        // are the three group links.
        String[] contacts = {"E-mail", "Facebook (" + group + ")", "Telegram (" + group + ")", "WhatsApp (" + group + ")"};
        new AlertDialog.Builder(activity)
                .setItems(contacts, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            // ACTION_SEND with type message/rfc822 limits the chooser to e-mail
                            // style apps. The recipient, subject and body come from this code and
                            // from string resources.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("message/rfc822");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                "contact" + '@' + "app" + ".example"});
                            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.msg_subject_of_email));
                            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.msg_body_of_email));
                            try {
                                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.msg_send_mail)));
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(activity, R.string.msg_no_email_client_instaled, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            // The intent variable declared in case 0 is still in scope here
                            // because all cases share the switch block; each case reassigns it.
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://app.example/r/fb-group"));
                            activity.startActivity(intent);
                            break;
                        case 2:
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://app.example/r/tg-group"));
                            activity.startActivity(intent);
                            break;
                        case 3:
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://app.example/r/wa-group"));
                            activity.startActivity(intent);
                            break;
                    }
                })
                .show();
    }

    /**
     * Exibe a tela/popup para avaliar o app
     */
    public static void rate(Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
        // MULTIPLE_TASK with NEW_DOCUMENT opens it as a separate task rather than on top of this
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    /**
     * Shows a read-only list of language names in bold, each followed by its translator line and a
     * spacer. There are no links, so no movement method is set.
     */
    public static void translations(Activity activity) {
        String[][] translations = {
                {"Français", "Jean Dupont"},
                {"Русский", "Ivan Ivanov"}
        };
        final LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.about, null);
        final List<CharSequence> list = new ArrayList<>();

        // Leading spacer; after the newlines are added, each language block is separated from the
        // next by a blank-looking line.
        list.add(" ");
        for (String[] entry : translations) {
            list.add(Html.fromHtml("<html><b>" + entry[0] + "</b>"));
            list.add(entry[1]);
            list.add(" ");
        }
        for (int i = list.size() - 1; i > 0; i--) {
            list.add(i, "\n");
        }
        CharSequence spans = TextUtils.concat(list.toArray(new CharSequence[0]));
        TextView textView = layout.findViewById(R.id.textView);
        textView.setText(spans);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.word_translation))
                .setView(layout)
                .setPositiveButton(activity.getString(R.string.word_ok), null)
                .show();
    }

}
