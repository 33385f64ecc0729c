package contacts;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the device's contacts provider (authority ContactsContract.AUTHORITY), which
 * Robolectric does not have; register it with Robolectric.setupContentProvider. It keeps the rows
 * put in through ContentResolver.insert in an in-memory SQLite database and answers the two
 * queries that GetContacts makes: Contacts.CONTENT_URI (_id, display_name and has_phone_number,
 * worked out from the phone rows) and CommonDataKinds.Phone.CONTENT_URI (contact_id, data1).
 * Like the real one, it refuses to answer a caller without READ_CONTACTS.
 */
public class ContactsProvider extends ContentProvider{

	private SQLiteDatabase db;

	@Override
	public boolean onCreate(){
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
		db.execSQL("CREATE VIEW contacts_view AS SELECT _id, display_name, EXISTS (SELECT 1 FROM phones"
				+ " WHERE contact_id = contacts._id) AS has_phone_number FROM contacts");
		return true;
	}

	/** Adds a contact and its phone numbers, in that order; the name may be null. */
	public static void add(ContentResolver resolver, String name, String... numbers){
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact));
		for(String number : numbers){
			ContentValues phone = new ContentValues();
			phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
			phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
			resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_CONTACTS, "Reading contacts");
		return db.query(isContacts(uri) ? "contacts_view" : "phones", projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values){
		return ContentUris.withAppendedId(uri, db.insert(isContacts(uri) ? "contacts" : "phones", null, values));
	}

	private static boolean isContacts(Uri uri){
		return uri.equals(ContactsContract.Contacts.CONTENT_URI);
	}

	@Override
	public String getType(Uri uri){
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs){
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
		return 0;
	}
}
