/*
 * Exposes a Cordova plugin interface that lets the web layer check or request the READ_CONTACTS
 * permission and start or stop the GetContacts service, which copies contacts into storage.
 * execute routes each action name, ignoring case, to a helper and answers through the callback
 * with a small JSON object that getResponseObject builds from a status code. startService,
 * stopService and onDestroy share the isRuning flag, so the plugin stops the service only if this
 * instance started it. The static GetContacts.instance shows whether a service run is alive at
 * all.
 */
package cordova.plugin.fetchcontact;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchContacts extends CordovaPlugin{
	
	public static final int REMOVE_REQ_CODE = 2;
	public static final int SAVE_REQ_CODE = 1;
	public static final int SEARCH_REQ_CODE = 0;
	public static final int PICK_REQ_CODE = 3;

	public static final int HAS_PERM_CODE = 4;
	public static final int NO_PERM_CODE = 5;
	public static final int PERM_REQ_CODE = 6;
	public static final int OPERATION_CANCELLED_ERROR = 6;
	public static final int NOT_SUPPORTED_ERROR = 5;

	public static final String READ = Manifest.permission.READ_CONTACTS;
	public static final String WRITE = Manifest.permission.WRITE_CONTACTS;
	private static final String LOG_TAG = "Contact Query";

	/* Service response code */
	public static final int STOP_CODE = 0;
	/**
	 * startService returns STARTED, RUNING or START_ERR. STOP_CODE is reported after every stop
	 * action, whether or not a service was running.
	 */
	public static final int STARTED_CODE = 1;
	public static final int RUNING_CODE = 2;
	public static final int START_ERR_CODE = 3;

	/* Service response message */
	public static final String STARTED_MSG = "Service has been started.";
	public static final String STOP_MSG = "Service has been stoped.";
	public static final String RUNING_MSG = "Service is already up and runing.";
	public static final String START_ERR_MSG = "Failed to start service. Please try again.";
	
	/**
	 * Overwritten on every execute call, so these hold only the latest call's callback and
	 * arguments.
	 */
	private CallbackContext callbackContext;
    private JSONArray executeArgs;
	/**
	 * True only between a successful startService and the next stopService on this plugin
	 * instance. It does not change when the service stops itself.
	 */
	private boolean isRuning = false;

	@Override
	public boolean execute(String action, JSONArray jsonArgs, CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		this.executeArgs = jsonArgs;

		// Android releases whose version string begins with "1." get the bare NOT_SUPPORTED_ERROR
		// number as an error. Returning true still tells Cordova that the action was handled.
		if(Build.VERSION.RELEASE.startsWith("1.")){
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, NOT_SUPPORTED_ERROR));
            return true;
		}

		// Only READ is checked. Both outcomes go through success, with the Permission field set to
		// true or false.
		if(action.equalsIgnoreCase("hasPermission")) {
            if (PermissionHelper.hasPermission(this, READ)) {
                callbackContext.success(getResponseObject(HAS_PERM_CODE));
            } else {
                callbackContext.success(getResponseObject(NO_PERM_CODE));
            }
        } else if (action.equalsIgnoreCase("requestPermission")) {
            // Success is sent as soon as the request is issued, before the user answers, so the
            // reply only confirms that the prompt was requested. Request code 0 is passed.
            getReadPermission(0);
            callbackContext.success(getResponseObject(PERM_REQ_CODE));
        } else if (action.equalsIgnoreCase("start")) {
            int responseCode = startService();
            // START_ERR_CODE is the only start outcome sent as an error. An already running
            // service is still reported as success.
            if (responseCode == START_ERR_CODE) {
                callbackContext.error(getResponseObject(responseCode));
            } else {
                callbackContext.success(getResponseObject(responseCode));
            }
        } else if (action.equalsIgnoreCase("stop")) {
            stopService();
            callbackContext.success(getResponseObject(STOP_CODE));
        } else {
            // Returning false tells Cordova that the action is unknown, and no callback is sent.
            return false;
        }

        return true;
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
		stopService();
	}

	/* Class functions ******************************/
	private int startService(){
        Activity context = this.cordova.getActivity();
		Intent intent = new Intent(context, GetContacts.class);
		int responseCode = RUNING_CODE;
		// The service clears its instance when it stops itself after saving contacts.
		if(GetContacts.instance != null){
			return RUNING_CODE;
		}
		// Without READ_CONTACTS the service's background query would throw and crash the app.
		if(!PermissionHelper.hasPermission(this, READ)){
			return START_ERR_CODE;
		}

		// Any exception from starting the service is reported as START_ERR_CODE and leaves
		// isRuning false.
		try{
			context.startService(intent);
			responseCode = STARTED_CODE;
			isRuning = true;
		}
		catch(Exception e){
			responseCode = START_ERR_CODE;
		}
		return responseCode;
	}

	/**
	 * Does nothing unless this instance started the service, so a stop action before any start
	 * still reports STOP_CODE without touching the service.
	 */
	private void stopService(){
        Activity context = this.cordova.getActivity();
		Intent intent = new Intent(context, GetContacts.class);

		if(!isRuning){
			return;
		}

		context.stopService(intent);
		isRuning = false;
	}


	/* Permission functions ************************/
    protected void getReadPermission(int requestCode) {
        PermissionHelper.requestPermission(this, requestCode, READ);
    }

	/**
	 * Maps a status code to a JSON object holding one boolean flag and a Status message. Any code
	 * not listed, such as START_ERR_CODE (3), falls to the last branch and yields {"Error": true,
	 * "Status": START_ERR_MSG}.
	 */
	private JSONObject getResponseObject(int code) throws JSONException{
		JSONObject result = new JSONObject();

		if(code == STOP_CODE){
			result.put("Stoped", true);
			result.put("Status", STOP_MSG);
		}
		else if(code == STARTED_CODE){
			result.put("Started", true);
			result.put("Status", STARTED_MSG);
		}
		else if(code == RUNING_CODE){
			result.put("Runing", true);
			result.put("Status", RUNING_MSG);
		}
		else if(code == HAS_PERM_CODE){
			result.put("Permission", true);
			result.put("Status", "Permission has granted.");
		}
		else if(code == NO_PERM_CODE){
			result.put("Permission", false);
			result.put("Status", "Permission has not been granted.");
		}
		else if(code == PERM_REQ_CODE){
			result.put("Requested", true);
			result.put("Status", "Permission has been requested.");
		}
		else{
			result.put("Error", true);
			result.put("Status", START_ERR_MSG);
		}
		return result;
	}
}
