/*
 * Cordova plugin whose single action, "redirect", passes the current activity and the first JS
 * argument to Utils.startDefalutActivity and then reports success.
 */
package com.talderex.cordova.redirect;

import com.talderex.artist.Utils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Redirect extends CordovaPlugin{

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		if (action.equals("redirect")) {
			// An empty args array makes getString(0) throw JSONException out of execute before
			// success is sent.
			Utils.startDefalutActivity(cordova.getActivity(), args.getString(0));
			callbackContext.success();
			result = true;
		} else {
			result = super.execute(action, args, callbackContext);
		}
		return result;
	}
}
