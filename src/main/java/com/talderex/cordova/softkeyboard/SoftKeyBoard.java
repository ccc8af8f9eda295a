/*
 * Cordova plugin that shows or hides the soft keyboard for this plugin's webView through Utils and
 * answers success for either action.
 */
package com.talderex.cordova.softkeyboard;

import com.talderex.artist.Utils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SoftKeyBoard extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		if (action.equals("show")) {
			Utils.showKeyBoard(cordova.getActivity(), webView);
			// Only "show" sends a "done" message; "hide" succeeds with no payload.
			callbackContext.success("done");
		} else if (action.equals("hide")) {
			Utils.hideKeyBoard(cordova.getActivity(), webView);
			callbackContext.success();
		} else {
			// Unknown actions both send INVALID_ACTION on the callback and return false to the
			// caller.
			result = false;
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
		}
		return result;
	}

}
