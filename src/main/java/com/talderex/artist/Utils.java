/*
 * Thin helpers over Android services: opening a URL through an ACTION_VIEW intent, and showing or
 * hiding the soft keyboard for a view through the activity's InputMethodManager.
 */
package com.talderex.artist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utils {

    /**
     * Opens the url in whichever app handles it by default, the browser for a web page.
     */
    public static void startDefalutActivity(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    public static void showKeyBoard(Activity activity, View view) {
        // The view takes focus first, because the input method shows the keyboard for the focused
        // view.
        view.requestFocus();
        getInputMethodManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyBoard(Activity activity, View view) {
        // Hiding goes by the window token with no flags, so any view attached to that window will
        // do.
        getInputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager getInputMethodManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
