package cordova.plugin.fetchcontact;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One contact as GetContacts reads it and stores it in the "contacts" JSON array.
 */
public class ContactModal{

	public String id;
	public String name;
	public String mobileNumber;
	public String photoURI;

	/**
	 * Returns null when the object cannot be built.
	 */
	public JSONObject getJSONObject(){
		JSONObject object = new JSONObject();
		try{
			object.put("id", id);
			object.put("name", name);
			object.put("mobileNumber", mobileNumber);
			object.put("photoURI", photoURI);
		}
		catch(JSONException e){
			return null;
		}
		return object;
	}
}
