/*
 * Cordova plugin that turns "shareSong" and "shareArtist" calls into an Android send chooser built
 * from a ShareObject, and stores "setupAccount" user id, name and expiry in shared preferences.
 * Any other action, a null ShareObject or malformed arguments make execute return false.
 */
package com.talderex.cordova.socialsharing;

import android.content.Intent;
import android.util.Log;

import com.talderex.artist.Constants;
import com.talderex.artist.SharedPreferenceUtils;
import com.talderex.artist.model.ShareObject;
import com.talderex.artist.model.ShareObjectFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SocialSharing extends CordovaPlugin {

	private static final String TAG = SocialSharing.class.getSimpleName();
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		Log.d(TAG, "execute, action:" + action);
		if (action.equals("shareSong") || action.equals("shareArtist")) {
			return shareSongOrArtist(action, args, callbackContext);
		} else if (action.equals("setupAccount")) {
			return setupAccount(action, args, callbackContext);
		}
		return false;
	}

	private boolean shareSongOrArtist(String action, JSONArray args,
			CallbackContext callbackContext) {
		try {
			// The factory builds the object from the action and args; a null result skips sharing
			// and returns false, and a JSONException is only printed.
			ShareObject obj = ShareObjectFactory.getShareObject(action, args);
			if (obj != null) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, obj.makeShareText());
	            // 受豆瓣广播的 extra
	            intent.putExtra("rec_title", obj.makeShareText());
	            intent.putExtra("rec_url", obj.makeRecommendUrl());
	            intent.putExtra("rec_douban", true);

				cordova.getActivity().startActivity(Intent.createChooser(intent, "choose"));
				// NO_RESULT with keepCallback leaves the JS callback pending, so the page gets no
				// reply once the chooser opens.
				PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT, "done");
				result.setKeepCallback(true);
				callbackContext.sendPluginResult(result);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private boolean setupAccount(String action, JSONArray args,
			CallbackContext callbackContext) {
		try {
			String userId = args.getString(0);
			String userName = args.getString(1);
			// Reads indices 0, 1 and 3, so args needs at least four entries; a shorter array
			// throws before any put, which leaves preferences unchanged and returns false.
			String expired = args.getString(3);
			SharedPreferenceUtils.putString(cordova.getActivity(), Constants.KEY_USER_ID, userId);
			SharedPreferenceUtils.putString(cordova.getActivity(), Constants.KEY_USER_NAME, userName);
			SharedPreferenceUtils.putString(cordova.getActivity(), Constants.KEY_EXPIRED, expired);
			callbackContext.success();
			return true;
		} catch (JSONException e) {
			Log.e(TAG, "setupAccount failed", e);
		}
		return false;
	}
}
