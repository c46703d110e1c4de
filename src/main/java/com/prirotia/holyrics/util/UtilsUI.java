/*
 * Static Android UI helpers: they close the keyboard on touch, read the screen shape and size,
 * show one-button alerts, tint menu icons, resolve theme color attributes, turn color and
 * alignment setting strings into values, scroll a view inside its ScrollView, manage foreground
 * color spans, and change view properties only when the value differs. The helpers work on their
 * own, except that theme colors go through one static cache that getColor fills and that
 * setupToggleBackground and setupSwipeRefresh read. The color defaults choose their hex strings
 * from MainActivity.DARK_THEME.
 */
package com.prirotia.holyrics.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.geom.Dimension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UtilsUI {

    /**
     * Recurses through the whole view tree. Each view that is not an EditText gets a touch
     * listener that calls Utils.closeKeyboard and returns false, so the touch is not consumed and
     * normal clicks and scrolling still happen. setOnTouchListener replaces any listener the view
     * already had.
     */
    public static void setupCloseKeyboard(final View view, final Activity activity) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.closeKeyboard(activity);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupCloseKeyboard(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }

    /**
     * Compares the default display's width to its height in pixels. For example, 1920x1080 gives
     * 1.78 and returns true, 1280x800 gives exactly 1.6 and returns false, and any portrait size
     * is below 1. If reading the metrics throws, the answer is true.
     */
    public static boolean isWidescreen(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            double w = metrics.widthPixels;
            double h = metrics.heightPixels;
            return w / h > 1.6;
        } catch (Exception ex) {

        }
        return true;
    }

    /**
     * Non-cancelable, so neither back nor a touch outside closes it. The Ok button has a null
     * listener and only dismisses the dialog.
     */
    public static void errorTryAgain(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.msg_error_try_again)
                .setCancelable(false)
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * Same dialog as errorTryAgain, but the message text comes from the caller.
     */
    public static void msgAlert(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * Shows a toast and returns false for a null or empty list, and returns true otherwise.
     */
    public static boolean validateEmpty(Context context, List list) {
        if (list == null || list.isEmpty()) {
            PopUpFactory.toast(context, R.string.msg_empty_list);
            return false;
        }
        return true;
    }

    /**
     * Hides the soft keyboard through the focused view's window token, then clears that focus.
     * Nothing happens when no view has focus, and exceptions are ignored.
     */
    public static void closeKeyboard(Activity activity) {
        try {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The menu is inflated before the try, so the items stay even if tinting fails. SRC_IN keeps
     * each icon's alpha shape and fills it with Utils.getTextIconsColor. Both Exception and Error
     * are swallowed.
     */
    public static void inflateMenu(Context context, Menu menu, MenuInflater menuInflater, int idMenuRes) {
        menuInflater.inflate(idMenuRes, menu);
        try {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon.setColorFilter(new PorterDuffColorFilter(Utils.getTextIconsColor(context), PorterDuff.Mode.SRC_IN));
                    item.setIcon(icon);
                }
            }
        } catch (Exception ex) {

        } catch (Error ex) {

        }
    }

    /**
     * Maps a theme attribute id to its resolved color data for the whole process. Entries are
     * never removed here, so the first value resolved for an attribute is returned later even for
     * another context or theme.
     */
    private static final Map<Integer, Integer> MAP_ATTR_COLOR = new HashMap<>();
    private static final Object MAP_ATTR_COLOR_LOCK = new Object();

    /**
     * The lookup and the resolve both run under MAP_ATTR_COLOR_LOCK, so each attribute is resolved
     * once. The boolean from resolveAttribute is not checked, and whatever value.data holds is
     * cached. An exception, such as a null context, returns Color.BLACK and caches nothing.
     */
    public static int getColor(Context context, int color) {
        try {
            synchronized (MAP_ATTR_COLOR_LOCK) {
                int color_ = color;
                Integer c = MAP_ATTR_COLOR.get(color_);
                if (c == null) {
                    TypedValue value = new TypedValue();
                    context.getTheme().resolveAttribute(color, value, true);
                    c = value.data;
                    MAP_ATTR_COLOR.put(color_, c);
                }
                return c;
            }
        } catch (Exception ex) {
            return Color.BLACK;
        }
    }

    /**
     * Reads the stored dark-theme flag, false when unset. The color defaults further down read
     * MainActivity.DARK_THEME instead of this value.
     */
    public static boolean isDarkTheme(Context context) {
        return Utils.EnumKeyList.DARK_THEME.getBooleanKey(context, false);
    }

    public static void setDarkTheme(Context context, boolean value) {
        Utils.EnumKeyList.DARK_THEME.setBooleanKey(context, value);
    }

    /**
     * Prints to standard output the resource entry name of the theme declared for the application.
     * Only NameNotFoundException is caught and printed.
     */
    public static void printThemeName(Context context) {
        try {
            int themeId = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo.theme;
            System.out.println(context.getResources().getResourceEntryName(themeId));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the TextView by id and picks the On or Off attributes for its background and text
     * colors, read through the getColor cache. A missing view or a view that is not a TextView
     * fails inside the try and is left unchanged.
     */
    public static void setupToggleBackground(View v, int idToggle, boolean toggle) {
        try {
            TextView check = (TextView) v.findViewById(idToggle);
            int check_on_off = toggle ? R.attr.checkedButtonBackgroundOn : R.attr.checkedButtonBackgroundOff;
            check.setBackgroundColor(UtilsUI.getColor(v.getContext(), check_on_off));
            check_on_off = toggle ? R.attr.checkedButtonForegroundOn : R.attr.checkedButtonForegroundOff;
            check.setTextColor(UtilsUI.getColor(v.getContext(), check_on_off));
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the default display size in pixels as Dimension(width, height). Unlike isWidescreen,
     * nothing is caught here.
     */
    public static Dimension getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return new Dimension(size.x, size.y);
    }

    /**
     * Returns a new array on each call: "default" first, then hex codes without '#'. It has one
     * more entry than defaultTextColorList.
     */
    public static String[] commentColorList() {
        return new String[]{"default", "ffc107", "28a745", "dc3545", "007bff", "ffffff"};
    }

    /**
     * Returns a new array on each call. Its entries are fed through getTextColor when the color
     * picker renders them, so "default" shows the theme default.
     */
    public static String[] defaultTextColorList() {
        return new String[]{"default", "ffc107", "28a745", "dc3545", "007bff",};
    }

    /**
     * Clears the view's Animation and also cancels its ViewPropertyAnimator, since these two
     * mechanisms are separate.
     */
    public static void stopAnimation(View v) {
        try {
            v.clearAnimation();
            v.animate().cancel();
        } catch (Exception ex) {

        }
    }

    /**
     * A stored "default", in any case, is replaced by the theme default. Any other stored value is
     * returned unchanged, and a null value is returned as null.
     */
    public static String getCommentColor(Context context, boolean isIsland) {
        String commentColor = SettingsCache.getCommentTextColor(context);
        if ("default".equalsIgnoreCase(commentColor)) {
            return getCommentColorDefault(isIsland);
        }
        return commentColor;
    }

    /**
     * Picks one of four hex strings from the island flag and MainActivity.DARK_THEME. It returns
     * the same values as getTextColorDefault.
     */
    public static String getCommentColorDefault(boolean isIsland) {
        if (isIsland) {
            return MainActivity.DARK_THEME ? "009C88" : "66BC9C";
        } else {
            return MainActivity.DARK_THEME ? "707070" : "ACACAC";
        }
    }

    /**
     * Returns the same four strings as getCommentColorDefault, chosen the same way.
     */
    public static String getTextColorDefault(boolean isIsland) {
        if (isIsland) {
            return MainActivity.DARK_THEME ? "009C88" : "66BC9C";
        } else {
            return MainActivity.DARK_THEME ? "707070" : "ACACAC";
        }
    }

    /**
     * Return color to used in island display.
     *
     * @param textColor String.
     * @param isIsland boolean
     * @return String
     */
    public static String getTextColor(String textColor, boolean isIsland) {
        // Example: "ffc107" is returned as given, while "DEFAULT" or a value that StrUtils.accept
        // rejects falls back to the theme default.
        if (StrUtils.accept(textColor) && !"default".equalsIgnoreCase(textColor)) {
            return textColor;
        }
        return getTextColorDefault(isIsland);
    }

    public static String getTextColor(Sets textColor, boolean isIsland) {
        // Unwraps the Sets value through getString and follows the String overload.
        return getTextColor(textColor.getString(), isIsland);
    }

    /**
     * Applies the theme's accent and primary colors to the refresh indicator.
     *
     * @param context context.
     * @param swipeRefreshLayout SwipeRefreshLayout.
     */
    public static void setupSwipeRefresh(Context context, SwipeRefreshLayout swipeRefreshLayout) {
        // The refresh indicator cycles through these three colors in order: accent twice, then
        // primary.
        swipeRefreshLayout.setColorSchemeColors(
                UtilsUI.getColor(context, com.google.android.material.R.attr.colorAccent),
                UtilsUI.getColor(context, com.google.android.material.R.attr.colorAccent),
                UtilsUI.getColor(context, com.google.android.material.R.attr.colorPrimary));
    }

    /**
     * Scroll to view.
     *
     * @param view View to show on screen.
     * @param smooth boolean.
     */
    public static void scrollTo(View view, boolean smooth) {
        // view.getTop() is relative to the direct parent. The offsets of the intermediate parents
        // are added to reach the position inside the ScrollView's content.
        ViewParent viewParent = view.getParent();
        int top = 0;
        // Climbs at most 10 ancestors. If no ScrollView is found within that range, or a parent is
        // null, nothing scrolls.
        for (int i = 0; i < 10; i++) {
            if (viewParent == null) {
                break;
            }
            // Stops before adding the ScrollView's own top. Example: a view at top 40 inside a
            // layout at top 200 in the ScrollView scrolls to y = 240.
            if (viewParent instanceof ScrollView) {
                if (smooth) {
                    ((ScrollView) viewParent).smoothScrollTo(0, view.getTop() + top);
                } else {
                    ((ScrollView) viewParent).scrollTo(0, view.getTop() + top);
                }
                break;
            }
            // A ViewParent that is not a View, such as the view root, adds no offset.
            if (viewParent instanceof View) {
                top += ((View) viewParent).getTop();
            }
            viewParent = viewParent.getParent();
        }
    }

    /**
     * Defaults to a smooth, animated scroll.
     */
    public static void scrollTo(View view) {
        scrollTo(view, true);
    }

    public static void applyStyleSpanLyricsDefault(Context context, Spannable spannable, int start, int end) {
        int fg = StyleUI.getForeground();
        // SPAN_EXCLUSIVE_INCLUSIVE makes text typed right at end take this color, while text
        // inserted at start does not.
        spannable.setSpan(new ForegroundColorSpan(fg), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    public static void applyStyleSpanLyricsCustomFormattingOrComment(Context context, Spannable spannable, int start, int end) {
        // Uses the same span flags as the default style, but with the gray foreground from
        // StyleUI.
        int fg = StyleUI.getForegroundGray();
        spannable.setSpan(new ForegroundColorSpan(fg), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    public static void clearSpanStyle(Spannable spannable) {
        // getSpans returns a separate array, so removing spans inside the loop does not change
        // what is being iterated. Every CharacterStyle over the whole text is removed.
        final CharacterStyle[] spans = spannable.getSpans(0, spannable.length(), CharacterStyle.class);
        for (CharacterStyle span : spans) {
            spannable.removeSpan(span);
        }
    }

    /**
     * Each of the nine recognised spellings gets its own code. Only the groups 0-2 (left), 3-5
     * (center) and 6-8 (right) matter in the second switch.
     */
    private static int I_LEFT = 0;
    private static int I_Left = 1;
    private static int I_left = 2;
    private static int I_CENTER = 3;
    private static int I_Center = 4;
    private static int I_center = 5;
    private static int I_RIGHT = 6;
    private static int I_Right = 7;
    private static int I_right = 8;

    /**
     * Only the exact forms LEFT/Left/left, CENTER/Center/center and RIGHT/Right/right are
     * recognised. Anything else returns TEXT_ALIGNMENT_TEXT_START, and so does null, whose
     * NullPointerException from the switch is caught. Example: "Center" -> code 4 ->
     * TEXT_ALIGNMENT_CENTER; "right" -> code 8 -> TEXT_ALIGNMENT_TEXT_END.
     */
    public static int getTextAlignH(String changNumber) {
        try {
            switch (changNumber) {
                case "LEFT":
                    changNumber = "" + I_LEFT;
                    break;
                case "Left":
                    changNumber = "" + I_Left;
                    break;
                case "left":
                    changNumber = "" + I_left;
                    break;
                case "CENTER":
                    changNumber = "" + I_CENTER;
                    break;
                case "Center":
                    changNumber = "" + I_Center;
                    break;
                case "center":
                    changNumber = "" + I_center;
                    break;
                case "RIGHT":
                    changNumber = "" + I_RIGHT;
                    break;
                case "Right":
                    changNumber = "" + I_Right;
                    break;
                case "right":
                    changNumber = "" + I_right;
                    break;
                default:
                    changNumber = "-1";
                    break;
            }
            // The code string is parsed back to an int. An unrecognised spelling becomes "-1" and
            // falls to the default branch.
            int val = Integer.parseInt(changNumber);
            switch (val) {
                case 3:
                case 4:
                case 5:
                    return View.TEXT_ALIGNMENT_CENTER;
                case 6:
                case 7:
                case 8:
                    return View.TEXT_ALIGNMENT_TEXT_END;
                default:
                    return View.TEXT_ALIGNMENT_TEXT_START;
            }
        } catch (Exception ex) {
            return View.TEXT_ALIGNMENT_TEXT_START;
        }
    }

    /**
     * Unwraps the Sets value through getString. A null sets object throws here, outside the try.
     */
    public static int getTextAlignH(Sets sets) {
        return getTextAlignH(sets.getString());
    }

    /**
     * Uses the same word-to-code mapping as getTextAlignH but returns Gravity constants. Example:
     * "Right" gives code 7 and Gravity.END, "LEFT" gives code 0 and Gravity.START, and an
     * unrecognised word or null gives Gravity.START.
     */
    public static int getTextGravityH(String changNumber) {
        try {
            switch (changNumber) {
                case "LEFT":
                    changNumber = "" + I_LEFT;
                    break;
                case "Left":
                    changNumber = "" + I_Left;
                    break;
                case "left":
                    changNumber = "" + I_left;
                    break;
                case "CENTER":
                    changNumber = "" + I_CENTER;
                    break;
                case "Center":
                    changNumber = "" + I_Center;
                    break;
                case "center":
                    changNumber = "" + I_center;
                    break;
                case "RIGHT":
                    changNumber = "" + I_RIGHT;
                    break;
                case "Right":
                    changNumber = "" + I_Right;
                    break;
                case "right":
                    changNumber = "" + I_right;
                    break;
                default:
                    changNumber = "-1";
                    break;
            }
            int val = Integer.parseInt(changNumber);
            switch (val) {
                case 3:
                case 4:
                case 5:
                    return Gravity.CENTER_HORIZONTAL;
                case 6:
                case 7:
                case 8:
                    return Gravity.END;
                default:
                    return Gravity.START;
            }
        } catch (Exception ex) {
            return Gravity.START;
        }
    }

    /**
     * Unwraps the Sets value through getString and follows the String overload.
     */
    public static int getTextGravityH(Sets sets) {
        return getTextGravityH(sets.getString());
    }

    /**
     * This method checks whether the visible field already has the desired
     * value; otherwise, it writes a new value.
     *
     * @param item MenuItem.
     * @param visible boolean
     */
    public static void safeSetVisible(MenuItem item, boolean visible) {
        // A null item is ignored.
        if (item != null && item.isVisible() != visible) {
            item.setVisible(visible);
        }
    }

    /**
     * This method verifies whether the Typeface already has the desired value;
     * if it does, the new value is not written.
     *
     * @param view TextView.
     * @param tf Typeface.
     * @param style int.
     */
    public static void safeSetTypeface(TextView view, Typeface tf, int style) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        Typeface typeFace = view.getTypeface();
        // A view with no typeface is treated as Typeface.DEFAULT, so asking for DEFAULT with the
        // same style writes nothing.
        if (typeFace == null) {
            typeFace = Typeface.DEFAULT;
        }
        // The typeface is compared by reference, so an equal but separate Typeface instance still
        // leads to setTypeface.
        if (typeFace == tf && typeFace.getStyle() == style) {
            return;
        }
        view.setTypeface(tf, style);
    }

    /**
     * This method verifies whether the visibility already has the desired value;
     * if it does, the new value is not written.
     *
     * @param view View.
     * @param visibility int.
     */
    public static void safeSetVisibility(View view, int visibility) {
        // A null view is ignored.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

}
