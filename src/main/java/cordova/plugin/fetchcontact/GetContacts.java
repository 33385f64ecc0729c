/*
 * Runs as a started Android service that reads the device contacts on a background AsyncTask and
 * stores them as a JSON array string under the key "contacts" in the NativeStorage shared
 * preferences. onStartCommand opens the preferences and launches CallGetContact. Its
 * doInBackground fills the static list through getContacts, and onPostExecute, on the main thread,
 * either writes that list with saveContacts or skips the write. Either way the service then stops
 * itself. The static instance is set in onCreate and cleared on stop or destroy, and FetchContacts
 * reads it to tell whether a run is in progress.
 */
package cordova.plugin.fetchcontact;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetContacts extends Service{

	private String TAG = "GetContactService";
	/**
	 * Package-visible so FetchContacts can check it. Null means no live service.
	 */
	static GetContacts instance = null;
	/**
	 * Static result of the latest query. It is replaced on each run and read by saveContacts after
	 * the background step.
	 */
	public static List<ContactModal> list = new ArrayList();

	Intent intent;
	Context context;
	SharedPreferences sharedPreferences;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes this a start-only service that clients cannot bind to.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system recreated the sticky service; stopService needs one.
		this.intent = intent != null ? intent : new Intent(this, GetContacts.class);
    	context = getApplicationContext();
    	try{
    		// Opened here because saveContacts later writes through this field.
    		sharedPreferences = context.getSharedPreferences("NativeStorage", MODE_PRIVATE);
        	
        	// The stored value is read only to print its length, which keeps the contacts out of the
        	// log. saveContacts overwrites it later.
        	String value = sharedPreferences.getString("contacts", "");

        	System.out.println("Shared Data: "+ value.length());
    		// The query runs off the main thread. START_STICKY asks the system to restart the
    		// service after it is killed.
    		new CallGetContact().execute();
    		return START_STICKY;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		// If this setup throws, no query is started and the default start result is returned.
    		return super.onStartCommand(intent, flags, startId);
    	}
	}

	@Override
  	public boolean stopService(Intent intent) {
		// Clearing instance before the stop lets FetchContacts start a new run before onDestroy
		// arrives.
		instance = null;
		Log.i("FetchContactStop", "MyService Completed or Stopped.");
      	return super.stopService(intent);
  	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		Log.i("FetchContactDestroy", "MyService Completed or Stopped.");
	}

	/**
	 * Queries every contact sorted by display name and keeps only those flagged as having a phone
	 * number. For each one it looks up the phone rows by contact id and uses only the first row.
	 */
	public List<ContactModal> getContacts(){
		List<ContactModal> contactList = new ArrayList();

	    ContentResolver cr = getContentResolver();

	    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
	            "display_name ASC");
	    if (cur.getCount() > 0) {
	        while (cur.moveToNext()) {
	            String id = cur.getString(
	                    cur.getColumnIndex(ContactsContract.Contacts._ID));

	            if (cur.getInt(cur.getColumnIndex(
	                    ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {

	                Cursor pCur = cr.query(
	                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                        null,
	                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
	                        new String[]{id}, null);
	                
	                // Built from the contact id alone, without checking that a photo exists.
	                Uri photoURI = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
	                        Long.parseLong(id)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	                
	                if (pCur.moveToFirst()) {
	                	ContactModal contact = new ContactModal();
	                	String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	                	
	                	// Fall back to the phone number when the contact has no usable name
	                	if(name == null || name.trim().isEmpty()){
	                		name = pCur.getString(pCur.getColumnIndex(
	                                ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "");
	                	}
	                	
	                	contact.id = id;
	                    contact.name = name;
	                    // Only spaces are removed, so "+1 555 0100" is stored as "+15550100",
	                    // while other separators such as dashes stay.
	                    contact.mobileNumber = pCur.getString(pCur.getColumnIndex(
	                            ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "");
	                    contact.photoURI = (photoURI == null || photoURI.toString() == "") ? null : photoURI.toString();
	                    
	                    contactList.add(contact);
	                }
	                
	                // Each per-contact cursor is closed before the loop moves on, whether or not
	                // it had a row.
	                pCur.close();
	            }
	        }
	    }
	    cur.close();

	    return contactList;
	}
	
	private class CallGetContact extends AsyncTask<String , String , String> {
		
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		protected String doInBackground(String... params) { 
			// Runs on a worker thread and replaces the shared static list. An empty result, such
			// as when no contact has a phone number, becomes "fail".
			list = getContacts();
			Log.i("list", ""+list.size());
			// On "fail" nothing is written, and the service still stops itself.
			if (list.size() > 0 ){
				return "success";
			}
			return "fail";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the main thread after the background query has finished.
			if(result.equalsIgnoreCase("success")){
				Log.i("contactSize", ""+list.size());
				saveContacts();
			}
			else{
				Log.i("FetchContact", "No Contact found");
				stopService(intent);
			}
		}
		
	}
	
	/**
	 * Serializes each model, skipping any whose getJSONObject returns null, and overwrites the
	 * stored "contacts" string. commit writes synchronously, so the data is saved before the
	 * service stops. If every entry is skipped, "[]" is written.
	 */
	private void saveContacts(){
		JSONArray jsonArray = new JSONArray();
    	for(int i=0; i<list.size(); i++){
    		JSONObject tempObject = list.get(i).getJSONObject();
    		if(tempObject != null){
    			jsonArray.put(tempObject);	
    		}
    	}

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("contacts", jsonArray.toString());
        editor.commit();
    	
    	stopService(intent);
	}

}
