/*
 * Cordova plugin that shows a feedback dialog over the activity and sends the typed text in the
 * background. execute posts the dialog build to the UI thread and answers at once with a kept-open
 * OK, so the later button results reach the same callback. The OK button validates the text and
 * starts a SendFeedBack task. That task reads the app version, posts through FeedbackApi with the
 * artist question type, and toasts the outcome.
 */
package com.talderex.cordova.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talderex.api.Api;
import com.talderex.api.scope.FeedbackApi;
import com.talderex.artist.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class FeedBack extends CordovaPlugin {
    private static final String TAG = FeedBack.class.getSimpleName();

    /**
     * Kept so that a successful send can close the feedback dialog from the task.
     */
    private AlertDialog mFeedDialog;

    /**
     * Replaced on each showFeedbackPanel call; a task uses whichever instance is current when its
     * background step runs.
     */
    private Api mApi;

    private static final String API_REDIRECT = "http://music.talderex.com";

    /**
     * Only "showFeedbackPanel" is handled; other actions return false. An OK that keeps the
     * callback open is sent before the user touches the dialog. Later outcomes go out through sendPluginResult: 1 for the
     * cancel button, 2 for an OK tap, 3 for back or outside cancel.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        boolean pluginResult = false;
        if (action.equals("showFeedbackPanel")) {
            showFeedbackPanel(args, callbackContext);
            PluginResult opened = new PluginResult(PluginResult.Status.OK);
            // Without keep-callback, Cordova drops the callback after this first result, and the
            // later button results would not be delivered.
            opened.setKeepCallback(true);
            callbackContext.sendPluginResult(opened);
            pluginResult = true;
        }

        return pluginResult;
    }

    private void showToast(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    private void showFeedbackPanel(final JSONArray args, final CallbackContext callbackContext) {
        final Activity activity = cordova.getActivity();
        // Views and dialogs must be created on the UI thread, so the whole build is posted there.
        Runnable runnable = new Runnable() {
            public void run() {
                mApi = new Api(activity, null, null, API_REDIRECT);
                LayoutInflater inflater = activity.getLayoutInflater();
                View view = inflater.inflate(R.layout.feedback, null);
                final EditText editText = view.findViewById(R.id.feed_content);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.app_name)
                        .setView(view)
                        .setPositiveButton(R.string.ok, null)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callbackContext.sendPluginResult(
                                        new PluginResult(PluginResult.Status.OK, 1)
                                );
                            }
                        })
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callbackContext.sendPluginResult(
                                        new PluginResult(PluginResult.Status.OK, 3)
                                );
                            }
                        });

                mFeedDialog = builder.create();
                mFeedDialog.show();

                // getButton only returns the button once the dialog has been shown, so this call
                // must follow show().
                Button ok = mFeedDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (ok != null) {
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String userId = null;
                            try {
                                // A missing first argument leaves userId null, and FeedbackApi
                                // then omits the user field.
                                userId = args.getString(0);
                            } catch (JSONException e) {
                                // noop
                            }
                            String content = editText.getText().toString();
                            if (TextUtils.isEmpty(content)) {
                                showToast(activity, R.string.send_content_cannot_empty);
                            } else if (content.length() > 500) {
                                showToast(activity, R.string.send_content_exceed_limit);
                            } else {
                                Log.d(TAG, "send feed back, userId:" + userId + ", content:" + content);
                                new SendFeedBack(activity, activity.getString(R.string.sending))
                                        .execute(userId, content);
                            }

                            // Sent after every OK tap, whether the text was rejected or a send was
                            // started.
                            callbackContext.sendPluginResult(
                                    new PluginResult(PluginResult.Status.OK, 2)
                            );
                        }
                    });
                }

            }
        };

        activity.runOnUiThread(runnable);
    }

    /**
     * Handles one send: a cancelable progress dialog in onPreExecute, the network post in
     * doInBackground, then toasts and dialog cleanup on the UI thread.
     */
    private class SendFeedBack extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog dialog;
        private String message;
        private Activity activity;

        public SendFeedBack(Activity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            if (activity != null) {
                // The progress dialog is cancelable and not indeterminate. Backing out of it
                // cancels the task, with interrupt, only while the task is still running.
                dialog = ProgressDialog.show(activity, null, message, false, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Log.d(TAG, "cancel send feedback, status is " + SendFeedBack.this.getStatus());
                                if (SendFeedBack.this.getStatus() == AsyncTask.Status.RUNNING) {
                                    SendFeedBack.this.cancel(true);
                                }
                            }
                        });
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean success = false;
            try {
                FeedbackApi feedbackApi = new FeedbackApi(mApi);
                String userId = params[0];
                String content = params[1];
                String appVersion = null;
                if (activity != null) {
                    PackageManager pckMan = activity.getPackageManager();
                    // Can throw NameNotFoundException, which the catch below turns into a failed
                    // send.
                    PackageInfo packageInfo = pckMan.getPackageInfo(activity.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                }

                // The title is always null here, so only user, content, question type and version
                // can be posted.
                feedbackApi.feedback(userId, null, content, FeedbackApi.ANDROID_ARTIST, appVersion);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                showToast(activity, R.string.send_successful);
                // On failure the feedback dialog stays open with its text, so the user can tap OK
                // again.
                dismissDialog(mFeedDialog);
            } else {
                showToast(activity, R.string.send_failed);
            }

            dismissDialog(dialog);
        }

        /**
         * After cancel(true), AsyncTask calls this instead of onPostExecute, so the progress
         * dialog is closed here.
         */
        @Override
        protected void onCancelled() {
            dismissDialog(dialog);
        }

        /**
         * Takes an AlertDialog so that both the ProgressDialog and the feedback dialog can be
         * passed in.
         */
        private void dismissDialog(AlertDialog dialog) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

}
