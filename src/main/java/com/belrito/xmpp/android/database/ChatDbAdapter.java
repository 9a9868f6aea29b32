package com.belrito.xmpp.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.util.CryptoUtils;
import com.belrito.xmpp.android.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/** Database wrapper for chat */
public class ChatDbAdapter {
	/**
	 * Every table except vcards records login_name, and the queries filter on it, so one file
	 * holds data for several accounts.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_LOGIN_NAME = "login_name";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_USER_STATUS = "user_status";
	public static final String KEY_USER_TYPE = "user_type";
	public static final String KEY_FLAG_MESSAGE_RECEIVED = "flag_message_received";
	public static final String KEY_FLAG_MESSAGE_SYSTEM = "flag_message_system";
	public static final String KEY_MESSAGE_SYSTEM_TYPE = "message_system_type";
	public static final String KEY_MESSAGE_BODY = "message_body";
	public static final String KEY_MESSAGE_ID = "message_id";
	public static final String KEY_MESSAGE_DATE = "message_date";
	public static final String KEY_FLAG_MESSAGE_READ = "flag_message_read";
	public static final String KEY_ROOM_NAME = "key_room_name";
	public static final String KEY_ROOM_TYPE = "key_room_type";
	public static final String KEY_ROOM_ID = "key_room_id";
	public static final String KEY_GUEST_CLIENT_LAST_NAME = "key_guest_client_last_name";
	public static final String KEY_GUEST_CLIENT_NAME = "key_guest_client_name";
	public static final String KEY_USER_AVATAR = "user_avatar";
	public static final String KEY_USER_ROOM_ID = "user_room_id";
	public static final String KEY_USER_CALL_ID = "user_call_id";
	public static final String KEY_USER_SIP_URI = "user_sip_uri";
	
	private static final String SHARED_PREF_ENCRYPTED_PASS = "shared_pref_encrypted_pass";
	private static final String SHARED_PREF_ENCRYPTED = "shared_pref_encrypted";

	/**
	 * 7*24*60*60*1000 = 604,800,000, computed in int arithmetic. That stays below
	 * Integer.MAX_VALUE (2,147,483,647), but a span of 25 days or more would overflow before it is
	 * widened to long.
	 */
	private static final int SEVEN_DAYS_IN_MILLIS = 7 * 24 * 60 * 60 * 1000;

	private static String DATABASE_NAME = "chat_database";
	private static final String DATABASE_TABLE_CONTACTS = "contacts";
	private static final String DATABASE_TABLE_MESSAGES = "messages";
	private static final String DATABASE_TABLE_ROOMS = "rooms";
	private static final String DATABASE_TABLE_ROOM_MESSAGES = "room_messages";
	private static final String DATABASE_TABLE_VCARDS = "vcards";
	private static final String DATABASE_TABLE_ROOM_GUESTS = "room_guests";

	private static int DATABASE_VERSION = 11;

	private static final String CONTACTS_DATABASE_CREATE = "create table "
			+ DATABASE_TABLE_CONTACTS + " (_id integer primary key autoincrement, "
			+ KEY_USER_ID + " text not null, " + KEY_LOGIN_NAME + " text not null, "
			+ KEY_USER_STATUS + " text, " + KEY_USER_TYPE + " text, "
			+ KEY_USER_NAME + " text);";

	private static final String MESSAGES_DATABASE_CREATE = "create table "
			+ DATABASE_TABLE_MESSAGES + " (_id integer primary key autoincrement, "
			+ KEY_USER_ID + " text not null, " + KEY_LOGIN_NAME
			+ " text not null, " + KEY_MESSAGE_BODY + " text not null, "
			+ KEY_MESSAGE_ID + " text, " + KEY_MESSAGE_DATE
			+ " integer not null, " + KEY_FLAG_MESSAGE_RECEIVED
			+ " integer not null, " + KEY_FLAG_MESSAGE_SYSTEM
			+ " integer not null, " + KEY_MESSAGE_SYSTEM_TYPE + " integer not null, "
			+ KEY_FLAG_MESSAGE_READ + " integer not null);";

	public static final String ROOM_DATABASE_CREATE = "create table "
			+ DATABASE_TABLE_ROOMS + " (_id integer primary key autoincrement, "
			+ KEY_LOGIN_NAME + " text not null, " + KEY_ROOM_NAME
			+ " text, " + KEY_ROOM_TYPE + " text, " + KEY_ROOM_ID + " text not null);";
	
	private static final String ROOM_MESSAGES_DATABASE_CREATE = "create table "
			+ DATABASE_TABLE_ROOM_MESSAGES + " (_id integer primary key autoincrement, "
			+ KEY_ROOM_ID + " text not null, " + KEY_USER_ID + " text not null, "
			+ KEY_LOGIN_NAME + " text not null, " + KEY_MESSAGE_BODY + " text not null, "
			+ KEY_MESSAGE_ID + " text, " + KEY_MESSAGE_DATE + " integer not null, "
			+ KEY_FLAG_MESSAGE_RECEIVED + " integer not null, " + KEY_FLAG_MESSAGE_SYSTEM
			+ " integer not null, " + KEY_MESSAGE_SYSTEM_TYPE + " integer not null, "
			+ KEY_FLAG_MESSAGE_READ + " integer not null);";

	private static final String ROOM_GUESTS_DATABASE_CREATE = "create table "
			+ DATABASE_TABLE_ROOM_GUESTS + " (_id integer primary key autoincrement, "
			+ KEY_ROOM_ID + " text not null, " + KEY_USER_ID + " text not null, "
			+ KEY_LOGIN_NAME + " text not null, " + KEY_GUEST_CLIENT_LAST_NAME
			+ " text, " + KEY_GUEST_CLIENT_NAME + " text not null);";

	private static final String VCARDS_DATABASE_CREATE = "create table "
			+ DATABASE_TABLE_VCARDS + " (_id integer primary key autoincrement, "
			+ KEY_USER_ID + " text not null, " + KEY_USER_AVATAR + " text, "
			+ KEY_USER_ROOM_ID + " text, " + KEY_USER_CALL_ID + " text, "
			+ KEY_USER_SIP_URI + " text);";

	private Context mCtx = null;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private EncryptionHelper helper = new EncryptionHelper();
	
	/**
	 * Holds the package name given to initDatabaseEncryption and the plain database key for as
	 * long as the adapter lives.
	 */
	private class EncryptionHelper {
		String packageName;
		String password;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// The helper is opened with DATABASE_VERSION. A value above the file's stored version
			// triggers onUpgrade on the next getWritableDatabase.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A fresh install never runs onUpgrade. The CREATE strings above must therefore
			// describe the same schema that the upgrade steps produce from older versions.
			db.execSQL(CONTACTS_DATABASE_CREATE);
			db.execSQL(MESSAGES_DATABASE_CREATE);
			db.execSQL(ROOM_DATABASE_CREATE);
			db.execSQL(ROOM_MESSAGES_DATABASE_CREATE);
			db.execSQL(VCARDS_DATABASE_CREATE);
			db.execSQL(ROOM_GUESTS_DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.logTrace(
					"com.belrito.xmpp.android.database",
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");
			// Versions below 5 are not migrated. The listed tables are dropped and recreated empty
			// by onCreate.
			if (oldVersion < 5) {
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONTACTS);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGES);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ROOMS);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ROOM_MESSAGES);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_VCARDS);
				
				onCreate(db);
			} else {
				// From version 5 on, schema changes are applied step by step and existing rows are
				// kept. Added columns take the stated defaults on old rows.
				if (oldVersion == 5) {
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_VCARDS + " ADD COLUMN " + KEY_USER_ROOM_ID + " TEXT DEFAULT NULL");
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_VCARDS + " ADD COLUMN " + KEY_USER_CALL_ID + " TEXT DEFAULT NULL");
					// Each block sets oldVersion to the version it produced. A database several
					// versions behind therefore runs every later block in order within one call.
					oldVersion = 6;
				}
				
				if (oldVersion == 6) {
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_ROOMS + " ADD COLUMN " + KEY_ROOM_NAME + " TEXT DEFAULT NULL");
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_ROOMS + " ADD COLUMN " + KEY_ROOM_TYPE + " TEXT DEFAULT add_hoc_room_type");
					oldVersion = 7;
				}
				
				if (oldVersion == 7) {
					db.execSQL(ROOM_GUESTS_DATABASE_CREATE);
					oldVersion = 8;
				}
				
				if (oldVersion == 8) {
					// Existing messages get 0 in the new system flag and system type columns, so
					// they read back as ordinary, non-system messages.
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_ROOM_MESSAGES + " ADD COLUMN " + KEY_FLAG_MESSAGE_SYSTEM + " INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_MESSAGES + " ADD COLUMN " + KEY_FLAG_MESSAGE_SYSTEM + " INTEGER DEFAULT 0");
					oldVersion = 9;
				}
				
				if (oldVersion == 9) {
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_ROOM_MESSAGES + " ADD COLUMN " + KEY_MESSAGE_SYSTEM_TYPE + " INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_MESSAGES + " ADD COLUMN " + KEY_MESSAGE_SYSTEM_TYPE + " INTEGER DEFAULT 0");
					oldVersion = 10;
				}
				
				if (oldVersion == 10) {
					db.execSQL("ALTER TABLE " + DATABASE_TABLE_ROOM_GUESTS + " ADD COLUMN " + KEY_GUEST_CLIENT_LAST_NAME + " TEXT DEFAULT NULL");
				}
			}
		}

	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public ChatDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the chat database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public ChatDbAdapter open() throws SQLException {
		// A second open() first retries the existing helper with the cached key. Any failure is
		// swallowed and falls through to building a new helper, which repeats the key lookup
		// below.
		if (mDbHelper != null) {
			try {
				mDb = mDbHelper.getWritableDatabase(helper.password);
				return this;
			} catch (Exception e) {
				
			}
		}
		
		mDbHelper = new DatabaseHelper(mCtx);
		
		// A key missing from memory is recovered from preferences. Decryption depends on
		// helper.packageName having been set by initDatabaseEncryption.
		if (TextUtils.isEmpty(helper.password)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
			String encrypted = prefs.getString(SHARED_PREF_ENCRYPTED_PASS, null);
			if (!TextUtils.isEmpty(encrypted)) {
				helper.password = CryptoUtils.decrypt(mCtx, helper.packageName, encrypted);
			}
		}
		
		// Without a key, the existing file cannot be opened. It is deleted and a fresh key is
		// generated, so all stored chats, contacts and vCards are lost.
		if (TextUtils.isEmpty(helper.password)) {
			File dbFile = mCtx.getDatabasePath(DATABASE_NAME);
			if (dbFile.exists()) dbFile.delete();
			helper.password = createAndSavePassword();
		}
		
		try {
			// If opening with the key fails for any reason, the file is deleted and recreated
			// under a new key, again losing all stored data. A failure on the second attempt is
			// not caught and reaches the caller.
			mDb = mDbHelper.getWritableDatabase(helper.password);
		} catch (Exception e) {
			File dbFile = mCtx.getDatabasePath(DATABASE_NAME);
			if (dbFile.exists()) dbFile.delete();
			helper.password = createAndSavePassword();
			
			mDb = mDbHelper.getWritableDatabase(helper.password);
		}
		
		return this;
	}

	/**
	 * Does nothing; the database is kept open
	 */
	public void close() {
	}

	/**
	 * Build selection arguments for a where clause; null values are bound as the text "null"
	 */
	private static String[] whereArgs(String... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// A null becomes the text "null". It then matches only rows holding that literal text,
			// never a SQL NULL, because "=?" never matches NULL.
			args[i] = String.valueOf(values[i]);
		}
		return args;
	}

	/**
	 * Create a new room in the database for the current account
	 * 
	 * @param roomJID room jid
	 * @param roomName room name
	 * @param roomType room type
	 * 
	 * @return rowId or -1 if there is no current account
	 */
	public long createRoom(String roomJID, String roomName, String roomType) {
		// The login name comes from the connected account, not from a parameter. With no account
		// configured, nothing is inserted and -1 is returned.
		String sUserName = XMPPConnector.getInstance(mCtx).getConfig().getUser();
		
		if (TextUtils.isEmpty(sUserName)) return -1;
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROOM_ID, roomJID);
		initialValues.put(KEY_ROOM_NAME, roomName);
		initialValues.put(KEY_ROOM_TYPE, roomType);
		initialValues.put(KEY_LOGIN_NAME, sUserName);
		
		return mDb.insert(DATABASE_TABLE_ROOMS, null, initialValues);
	}

	/**
	 * Modify room roomJID
	 *
	 * @param sLoginName Name of the main account
	 * @param roomJID JID of the room in the format room@conference.somedomain
	 * @param roomName Name of the room
	 * @param roomType Type of the room
	 */
	public void editRoom(String sLoginName, String roomJID, String roomName, String roomType) {
		ContentValues args = new ContentValues();
		args.put(KEY_ROOM_NAME, roomName);
		args.put(KEY_ROOM_TYPE, roomType);
		
		// When no row exists for the room under sLoginName, createRoom inserts one. The new row
		// takes the login name of the connected account, not sLoginName, and nothing is inserted
		// if no account is configured.
		int result = mDb.update(DATABASE_TABLE_ROOMS, args, KEY_ROOM_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?", whereArgs(roomJID, sLoginName));
		
		if (result <= 0) {
			createRoom(roomJID, roomName, roomType);
		}
	}

	/**
	 * Delete room from the database
	 * 
	 * @param sLoginName
	 *            account name
	 * @param roomJID
	 *            room jid
	 */
	public void deleteRoom(String sLoginName, String roomJID) {
		mDb.delete(DATABASE_TABLE_ROOMS, KEY_ROOM_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?", whereArgs(roomJID, sLoginName));
	}

	/**
	 * Create a new message in the database
	 * 
	 * @param sLoginName
	 *            account name
	 * @param msg
	 *            new message
	 * @return index in the database
	 */
	public long createRoomMessage(String sLoginName, DBMessage msg, String sRoomId) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROOM_ID, sRoomId);
		initialValues.put(KEY_USER_ID, msg.getUserId());
		// Booleans are stored as 1 or 0, and the readers treat only 1 as true.
		initialValues.put(KEY_FLAG_MESSAGE_RECEIVED, msg.isReceived() ? 1 : 0);
		initialValues.put(KEY_FLAG_MESSAGE_SYSTEM, msg.isSystem() ? 1 : 0);
		initialValues.put(KEY_MESSAGE_SYSTEM_TYPE, msg.getSystemType());
		initialValues.put(KEY_MESSAGE_BODY, msg.getMessage());
		initialValues.put(KEY_MESSAGE_ID, msg.getMsgId());
		initialValues.put(KEY_MESSAGE_DATE, msg.getArchivedTime());
		// The read column stores the delivery status as given. flagDelivered later sets 1 and the
		// read flags set 2.
		initialValues.put(KEY_FLAG_MESSAGE_READ, msg.getDeliveryStatus());
		initialValues.put(KEY_LOGIN_NAME, sLoginName);

		return mDb.insert(DATABASE_TABLE_ROOM_MESSAGES, null, initialValues);
	}

	/**
	 * Delete all messages for the account with given name in the given room
	 * 
	 * @param sLoginName account name
	 * @param roomJID room jid
	 */
	public void deleteRoomMessages(String sLoginName, String roomJID) {
		mDb.delete(DATABASE_TABLE_ROOM_MESSAGES, KEY_ROOM_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?",
				whereArgs(roomJID, sLoginName));
	}

	/**
	 * Delete messages older than seven days for the account with given name in the given room
	 * 
	 * @param sLoginName account name
	 * @param roomJID room jid
	 */
	private void deleteOldRoomMessages(String sLoginName, String roomJID) {
		mDb.delete(DATABASE_TABLE_ROOM_MESSAGES, KEY_ROOM_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?" +
				" AND " + KEY_MESSAGE_DATE + "<\"" + getOlderThanSevenDaysFilter() + "\"",
				whereArgs(roomJID, sLoginName));
	}
	
	/**
	 * Delete all system messages for the account with given name in the given room
	 * 
	 * @param sLoginName account name
	 * @param roomJID room jid
	 */
	public void deleteSystemRoomMessages(String sLoginName, String roomJID) {
		mDb.delete(DATABASE_TABLE_ROOM_MESSAGES, KEY_ROOM_ID + "=?"
				+ " AND " + KEY_FLAG_MESSAGE_SYSTEM + "=\"1\" AND "
				+ KEY_LOGIN_NAME + "=?",
				whereArgs(roomJID, sLoginName));
	}
	
	/**
	 * Delete all archived system room messages for the account with given name
	 * 
	 * @param sLoginName account name
	 */
	public void deleteAllSystemRoomMessages(String sLoginName) {
		mDb.delete(DATABASE_TABLE_ROOM_MESSAGES, KEY_FLAG_MESSAGE_SYSTEM + "=\"1\" AND "
				+ KEY_LOGIN_NAME + "=?",
				whereArgs(sLoginName));
	}
	
	/**
	 * Add/update a guest in the database
	 * 
	 * @param sLoginName
	 *            account name
	 * @param sRoomId
	 *            jid of the room
	 * @param sClientId
	 *            jid of the client
	 * @param sClientName
	 *            client name
	 * @param sLastClientName
	 *            client last name
	 */
	public void createRoomGuest(String sLoginName, String sRoomId, String sClientId, String sClientName, String sLastClientName) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROOM_ID, sRoomId);
		initialValues.put(KEY_USER_ID, sClientId);
		initialValues.put(KEY_GUEST_CLIENT_NAME, sClientName);
		initialValues.put(KEY_GUEST_CLIENT_LAST_NAME, sLastClientName);
		initialValues.put(KEY_LOGIN_NAME, sLoginName);

		// Upsert keyed on room, account and guest. update returns the number of rows changed, and
		// 0 means the guest is new. The key columns are rewritten with the values they already
		// hold.
		int id = mDb.update(DATABASE_TABLE_ROOM_GUESTS, initialValues, KEY_ROOM_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?" + " AND " + KEY_USER_ID + "=?",
				whereArgs(sRoomId, sLoginName, sClientId));
		if (id <= 0) {
			mDb.insert(DATABASE_TABLE_ROOM_GUESTS, null, initialValues);
		}
		
	}

	/**
	 * Delete guest from the database
	 * 
	 * @param sLoginName
	 *            account name
	 * @param sRoomId
	 *            room jid
	 * @param sClientId
	 *            jid of the client
	 */
	public void deleteRoomGuest(String sLoginName, String sRoomId, String sClientId) {
		mDb.delete(DATABASE_TABLE_ROOM_GUESTS, KEY_ROOM_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?" + " AND " + KEY_USER_ID + "=?",
				whereArgs(sRoomId, sLoginName, sClientId));
	}
	
	
	/**
	 * Add/update contact
	 * 
	 * @param sLoginName
	 *            account name
	 * @param newUser
	 *            user to save
	 */
	public void saveContact(String sLoginName, DBContact newUser) {
		ContentValues args = new ContentValues();
		args.put(KEY_USER_NAME, newUser.getUserName());
		args.put(KEY_USER_STATUS, newUser.getStatus());
		args.put(KEY_USER_TYPE, newUser.getType());
		args.put(KEY_LOGIN_NAME, sLoginName);
		
		// Same upsert pattern as editRoom: update by user and account first, then insert only when
		// no row changed. createContact takes the login name from the connected account.
		int result = mDb.update(DATABASE_TABLE_CONTACTS, args, KEY_USER_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?", whereArgs(newUser.getUserId(), sLoginName));
		
		if (result <= 0) {
			createContact(newUser);
		}
	}

	/**
	 * Add/update vCard
	 * 
	 * @param sUserId
	 *            user to save
	 * @param xmppCard
	 * 			  XMPP vCard
	 * @param values
	 *            avatar data
	 */
	public void saveVCard(String sUserId, XMPPVCard xmppCard, byte[] values) {
		ContentValues args = new ContentValues();
		args.put(KEY_USER_AVATAR, values);
		args.put(KEY_USER_SIP_URI, xmppCard.getSipUri());
		args.put(KEY_USER_ROOM_ID, xmppCard.getRoomId());
		args.put(KEY_USER_CALL_ID, xmppCard.getCallId());
		
		// vCards are keyed by user id only, without a login name. One row is therefore read and
		// written by every account that has this user.
		int result = mDb.update(DATABASE_TABLE_VCARDS, args, KEY_USER_ID + "=?", whereArgs(sUserId));
		
		if (result <= 0) {
			createVCard(sUserId, xmppCard, values);
		}
	}
	
	/**
	 * Create a new contact for the current account. If the
	 * contact is successfully created return the new rowId for that contact,
	 * otherwise return a -1 to indicate failure.
	 * 
	 * @param newUser
	 *            new contact
	 * @return rowId or -1 if failed
	 */
	private long createContact(DBContact newUser) {
		// As in createRoom, the row is filed under the connected account, and -1 is returned when
		// none is configured.
		String sUserName = XMPPConnector.getInstance(mCtx).getConfig().getUser();
		
		if (TextUtils.isEmpty(sUserName)) return -1;
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USER_ID, newUser.getUserId());
		initialValues.put(KEY_USER_NAME, newUser.getUserName());
		initialValues.put(KEY_USER_STATUS, newUser.getStatus());
		initialValues.put(KEY_USER_TYPE, newUser.getType());
		initialValues.put(KEY_LOGIN_NAME, sUserName);
		
		return mDb.insert(DATABASE_TABLE_CONTACTS, null, initialValues);
	}
	
	/**
	 * Save vCard in the database
	 * 
	 * @param sUserId
	 *            user id
	 * @param xmppCard
	 * 			  XMPP vCard
	 * @param values
	 *            avatar data
	 */
	private void createVCard(String sUserId, XMPPVCard xmppCard, byte[] values) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USER_ID, sUserId);
		initialValues.put(KEY_USER_AVATAR, values);
		initialValues.put(KEY_USER_SIP_URI, xmppCard.getSipUri());
		initialValues.put(KEY_USER_ROOM_ID, xmppCard.getRoomId());
		initialValues.put(KEY_USER_CALL_ID, xmppCard.getCallId());
		
		mDb.insert(DATABASE_TABLE_VCARDS, null, initialValues);
	}

	/**
	 * Delete all messages with the given user
	 * 
	 * @param sLoginName account name
	 * @param sUserId user id
	 */
	public void deleteMessages(String sLoginName, String sUserId) {
		mDb.delete(DATABASE_TABLE_MESSAGES, KEY_USER_ID + "=?" + " AND " + KEY_LOGIN_NAME + "=?", whereArgs(sUserId, sLoginName));
	}

	/**
	 * Delete messages older than seven days for the account with given name with the participant with sUserId
	 * 
	 * @param sLoginName account name
	 * @param sUserId user id
	 */
	private void deleteOldMessages(String sLoginName, String sUserId) {
		mDb.delete(DATABASE_TABLE_MESSAGES, KEY_USER_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?" +
				" AND " + KEY_MESSAGE_DATE + "<\"" + getOlderThanSevenDaysFilter() + "\"",
				whereArgs(sUserId, sLoginName));
	}

	/**
	 * Delete messages older than seven days for the account with given name with all participants
	 * 
	 * @param sLoginName account name
	 */
	private void deleteAllOldMessages(String sLoginName) {
		mDb.delete(DATABASE_TABLE_MESSAGES, KEY_LOGIN_NAME + "=?" +
				" AND " + KEY_MESSAGE_DATE + "<\"" + getOlderThanSevenDaysFilter() + "\"",
				whereArgs(sLoginName));
	}

	/**
	 * Delete all system messages for the account with given name
	 * 
	 * @param sLoginName account name
	 */
	public void deleteAllSystemMessages(String sLoginName) {
		mDb.delete(DATABASE_TABLE_MESSAGES, KEY_FLAG_MESSAGE_SYSTEM + "=\"1\" AND "
				+ KEY_LOGIN_NAME + "=?",
				whereArgs(sLoginName));
	}

	/**
	 * Delete contact
	 * 
	 * @param sLoginName account name
	 * @param sUserId user id
	 */
	public void deleteContact(String sLoginName, String sUserId) {
		mDb.delete(DATABASE_TABLE_CONTACTS, KEY_USER_ID + "=?" + " AND " + KEY_LOGIN_NAME + "=?", whereArgs(sUserId, sLoginName));
	}
	
	/**
	 * Change subscription type
	 * 
	 * @param sLoginName account name
	 * @param sUserId user id
	 * @param sSubscribeType new type
	 * 
	 */
	public void updateSubscribeType(String sLoginName, String sUserId, String sSubscribeType) {
		ContentValues args = new ContentValues();
		args.put(KEY_USER_TYPE, sSubscribeType);
		
		mDb.update(DATABASE_TABLE_CONTACTS, args, KEY_USER_ID + "=?", whereArgs(sUserId));
	}
	
	/**
	 * Change contacts name
	 * 
	 * @param sLoginName account name
	 * @param sUserId user id
	 * @param sNewName new name
	 * 
	 */
	public void renameContact(String sLoginName, String sUserId, String sNewName) {
		ContentValues args = new ContentValues();
		args.put(KEY_USER_NAME, sNewName);
		
		mDb.update(DATABASE_TABLE_CONTACTS, args, KEY_USER_ID + "=?", whereArgs(sUserId));
	}
	
	/**
	 * Return a list of all rooms
	 * @param sLoginName account name
	 * 
	 * @return Collection of rooms
	 */
	public ArrayList<XmppRoom> getAllRooms(String sLoginName) {
		ArrayList<XmppRoom> rooms = new ArrayList<XmppRoom>();

		Cursor mCursor = getAllRoomsCursor(sLoginName);

		if (mCursor.moveToFirst()) {
			do {
				XmppRoom singleRoom = new XmppRoom();

				singleRoom.setRoomJid(mCursor.getString(mCursor
						.getColumnIndex(KEY_ROOM_ID)));
				singleRoom.setRoomName(mCursor.getString(mCursor
						.getColumnIndex(KEY_ROOM_NAME)));
				singleRoom.setRoomType(mCursor.getString(mCursor
						.getColumnIndex(KEY_ROOM_TYPE)));

				rooms.add(singleRoom);
			} while (mCursor.moveToNext());
		}
		
		mCursor.close();

		return rooms;
	}
	
	/** Return room with given jid
	 * 
	 * @param sLoginName account name
	 * @param sRoomJid room jid
	 * 
	 * @return room
	 */
	public XmppRoom getRoom(String sLoginName, String sRoomJid) {
		XmppRoom room = null;

		Cursor mCursor = getRoomCursor(sLoginName, sRoomJid);

		if (mCursor.moveToFirst()) {

			room = new XmppRoom();

			room.setRoomJid(mCursor.getString(mCursor
					.getColumnIndex(KEY_ROOM_ID)));
			room.setRoomName(mCursor.getString(mCursor
					.getColumnIndex(KEY_ROOM_NAME)));
			room.setRoomType(mCursor.getString(mCursor
					.getColumnIndex(KEY_ROOM_TYPE)));
		}

		mCursor.close();

		return room;
	}

	/**
	 * Return a list of all contacts
	 * @param sLoginName account name
	 * 
	 * @return Collection of contacts
	 */
	public ArrayList<DBContact> getAllContacts(String sLoginName) {
		ArrayList<DBContact> contacts = new ArrayList<DBContact>();

		Cursor mCursor = getAllContactsCursor(sLoginName);

		if (mCursor.moveToFirst()) {
			do {
				DBContact singleUser = new DBContact();
				
				singleUser.setUserId(mCursor.getString(mCursor.getColumnIndex(KEY_USER_ID)));
				singleUser.setUserName(mCursor.getString(mCursor.getColumnIndex(KEY_USER_NAME)));
				singleUser.setStatus(mCursor.getString(mCursor.getColumnIndex(KEY_USER_STATUS)));
				singleUser.setType(mCursor.getString(mCursor.getColumnIndex(KEY_USER_TYPE)));
				
				contacts.add(singleUser);
			} while (mCursor.moveToNext());
		}
		
		mCursor.close();
		
		// vCard fields are filled in after the contacts cursor is closed, with one vCard query per
		// contact. Contacts without a vCard row keep their default values.
		for (DBContact contact : contacts) {
			loadVCardInfo(contact);
		}

		return contacts;
	}
	
	/**
	 * Helper method to load vCard info for the given contact
	 * 
	 * @param contact
	 *            contact to load vCard info
	 */
	private void loadVCardInfo(DBContact contact) {
		Cursor mCursor = getVCardCursor(contact.getUserId());
		// With no vCard row for the user, the contact's SIP URI, room id and call id are left as
		// they were.
		if (mCursor.moveToFirst()) {
			contact.setSipUri(mCursor.getString(mCursor.getColumnIndex(KEY_USER_SIP_URI)));
			contact.setRoomId(mCursor.getString(mCursor.getColumnIndex(KEY_USER_ROOM_ID)));
			contact.setCallId(mCursor.getString(mCursor.getColumnIndex(KEY_USER_CALL_ID)));
		}
		mCursor.close();
	}
	
	/**
	 * Return XMPPVCard for the given user jid
	 * 
	 * @param userId
	 *            user jid
	 * @return XMPPVCard
	 */
	public XMPPVCard getVCardInfo(String userId) {
		String userSipUri = null;
		String userRoomId = null;
		String userCallId = null;
		
		Cursor mCursor = getVCardCursor(userId);
		if (mCursor.moveToFirst()) {
			userSipUri = mCursor.getString(mCursor.getColumnIndex(KEY_USER_SIP_URI));
			userRoomId = mCursor.getString(mCursor.getColumnIndex(KEY_USER_ROOM_ID));
			userCallId = mCursor.getString(mCursor.getColumnIndex(KEY_USER_CALL_ID));
		}
		mCursor.close();
		
		// An XMPPVCard is always returned. When no row exists, all three fields are null.
		return new XMPPVCard(userSipUri, userRoomId, userCallId);
	}
	
	/**
	 * Return avatar image data for the given user jid
	 * 
	 * @param userId
	 *            user jid
	 * @return avatar image data
	 */
	public byte[] getAvatar(String userId) {
		byte[] userAvatar = null;
		
		Cursor mCursor = getVCardCursor(userId);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				userAvatar = mCursor.getBlob(mCursor.getColumnIndex(KEY_USER_AVATAR));
			}
			mCursor.close();
		}
		
		return userAvatar;
	}

	/**
	 * Return contact for the given account name and user id 
	 * @param sLoginName account name
	 * @param sUserId user id 
	 * 
	 * @return single contact
	 */
	public DBContact getContact(String sLoginName, String sUserId) {
		DBContact singleUser = null;

		Cursor mCursor = getContactCursor(sLoginName, sUserId);

		if (mCursor.moveToFirst()) {

			singleUser = new DBContact();
			
			singleUser.setUserId(mCursor.getString(mCursor.getColumnIndex(KEY_USER_ID)));
			singleUser.setUserName(mCursor.getString(mCursor.getColumnIndex(KEY_USER_NAME)));
			singleUser.setStatus(mCursor.getString(mCursor.getColumnIndex(KEY_USER_STATUS)));
			singleUser.setType(mCursor.getString(mCursor.getColumnIndex(KEY_USER_TYPE)));
		}

		mCursor.close();
		
		// vCard data is attached only when the contact exists; otherwise null is returned.
		if (singleUser != null)
			loadVCardInfo(singleUser);

		return singleUser;
	}

	/**
	 * Create a new message
	 * 
	 * @param sLoginName
	 *            account name
	 * @param msg
	 *            new message
	 * @return index in the database
	 */
	public long createMessage(String sLoginName, DBMessage msg) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USER_ID, msg.getUserId());
		initialValues.put(KEY_FLAG_MESSAGE_RECEIVED, msg.isReceived() ? 1 : 0);
		initialValues.put(KEY_FLAG_MESSAGE_SYSTEM, msg.isSystem() ? 1 : 0);
		initialValues.put(KEY_MESSAGE_SYSTEM_TYPE, msg.getSystemType());
		initialValues.put(KEY_MESSAGE_BODY, msg.getMessage());
		initialValues.put(KEY_MESSAGE_ID, msg.getMsgId());
		initialValues.put(KEY_MESSAGE_DATE, msg.getArchivedTime());
		initialValues.put(KEY_FLAG_MESSAGE_READ, msg.getDeliveryStatus());
		initialValues.put(KEY_LOGIN_NAME, sLoginName);

		return mDb.insert(DATABASE_TABLE_MESSAGES, null, initialValues);
	}
	
	public void flagDelivered(String messageId) {
		ContentValues args = new ContentValues();
		args.put(KEY_FLAG_MESSAGE_READ, 1);
		
		// Matches on message id alone, so a matching row is flagged under every account.
		int id = mDb.update(DATABASE_TABLE_MESSAGES, args, KEY_MESSAGE_ID + "=?", whereArgs(messageId));
		
		Logger.logTrace("com.belrito.xmpp.android.database", "flagged as delivered: " + id);
	}

	/**
	 * Flag message as read
	 * 
	 * @param sLoginName
	 *            acount name
	 * @param messageId
	 *            message id
	 */
	public void flagRead(String sLoginName, String messageId) {
		ContentValues args = new ContentValues();
		args.put(KEY_FLAG_MESSAGE_READ, 2);
		
		// Value 2 marks a message as read; flagDelivered sets 1. Rows already at 2 are excluded,
		// so the logged count covers only newly read messages.
		String sWhere = KEY_MESSAGE_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?"
				+ " AND " + KEY_FLAG_MESSAGE_READ + "!=\"2\"";
		int id = mDb.update(DATABASE_TABLE_MESSAGES, args, sWhere, whereArgs(messageId, sLoginName));
		
		Logger.logTrace("com.belrito.xmpp.android.database", "flagged as read: " + id);
	}
	
	/**
	 * Flag all messages as read for the user id
	 * 
	 * @param sLoginName
	 *            acount name
	 * @param chatParticipant
	 *            the user id
	 *            
	 * @return list of unique IDs of all flagged messages 
	 */
	public ArrayList<String> flagAllRead(String sLoginName, String chatParticipant) {
		String sWhere = KEY_USER_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?"
				+ " AND " + KEY_FLAG_MESSAGE_READ + "!=\"2\"";
		String[] sWhereArgs = whereArgs(chatParticipant, sLoginName);
				
		ArrayList<String> idArray = new ArrayList<String>();

		// The ids are read before the update because afterwards the rows no longer match the != 2
		// filter. Both steps use the same clause and arguments, so the list names the rows that
		// the update changes.
		Cursor mCursor = mDb.query(DATABASE_TABLE_MESSAGES,
				new String[] { KEY_MESSAGE_ID },
				sWhere, sWhereArgs, null, null, null);

		if (mCursor.moveToFirst()) {
			int indexId = mCursor.getColumnIndex(KEY_MESSAGE_ID);
			do {
				idArray.add(mCursor.getString(indexId));
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		
		ContentValues args = new ContentValues();
		args.put(KEY_FLAG_MESSAGE_READ, 2);
		
		int id = mDb.update(DATABASE_TABLE_MESSAGES, args, sWhere, sWhereArgs);
		
		Logger.logTrace("com.belrito.xmpp.android.database", "flagged as read: " + id + " check:" + idArray.size());
		
		return idArray;
	}
	
	/**
	 * Flag message as read in a room
	 * 
	 * @param sLoginName
	 *            acount name
	 * @param messageId
	 *            message id
	 */
	public void flagReadForRoom(String sLoginName, String messageId) {
		ContentValues args = new ContentValues();
		args.put(KEY_FLAG_MESSAGE_READ, 2);
		
		String sWhere = KEY_MESSAGE_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?"
				+ " AND " + KEY_FLAG_MESSAGE_READ + "!=\"2\"";
		int id = mDb.update(DATABASE_TABLE_ROOM_MESSAGES, args, sWhere, whereArgs(messageId, sLoginName));
		
		Logger.logTrace("com.belrito.xmpp.android.database", "flagged as read: " + id);
	}
	
	/**
	 * Flag all messages as read for the room id
	 * 
	 * @param sLoginName
	 *            acount name
	 * @param sRoomJid
	 *            the room id
	 *            
	 * @return list of unique IDs of all flagged messages 
	 */
	public ArrayList<String> flagAllReadForRoom(String sLoginName, String sRoomJid) {
		String sWhere = KEY_ROOM_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?"
				+ " AND " + KEY_FLAG_MESSAGE_READ + "!=\"2\"";
		String[] sWhereArgs = whereArgs(sRoomJid, sLoginName);
				
		ArrayList<String> idArray = new ArrayList<String>();

		// Same order as flagAllRead: ids are collected first, while the rows still match the != 2
		// filter.
		Cursor mCursor = mDb.query(DATABASE_TABLE_ROOM_MESSAGES,
				new String[] { KEY_MESSAGE_ID },
				sWhere, sWhereArgs, null, null, null);

		if (mCursor.moveToFirst()) {
			int indexId = mCursor.getColumnIndex(KEY_MESSAGE_ID);
			do {
				idArray.add(mCursor.getString(indexId));
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		
		ContentValues args = new ContentValues();
		args.put(KEY_FLAG_MESSAGE_READ, 2);
		
		int id = mDb.update(DATABASE_TABLE_ROOM_MESSAGES, args, sWhere, sWhereArgs);
		
		Logger.logTrace("com.belrito.xmpp.android.database", "flagged as read: " + id + " check:" + idArray.size());
		
		return idArray;
	}
	
	/**
	 * Return a list of all room guests
	 * @param sLoginName account name
	 * @param sRoomJid room id
	 *
	 * @return HashMap of room guests
	 */
	public HashMap<String, ArrayList<String>> getAllGuestsForRoom(String sLoginName, String sRoomJid) {
		HashMap<String, ArrayList<String>> guests = new HashMap<String, ArrayList<String>>();
		ArrayList<String> toDelete = new ArrayList<String>();

		Cursor mCursor = getGuestsForRoomCursor(sLoginName, sRoomJid);

		if (mCursor.moveToFirst()) {
			do {
				String sGuestId = mCursor.getString(mCursor.getColumnIndex(KEY_USER_ID));
				
				// A guest is kept only while at least one message from them exists in this room
				// for this account.
				Cursor mMsgCursor = getMessagesForGuestUserCursor(sLoginName, sRoomJid, sGuestId);
				
				if (mMsgCursor.moveToFirst()) {
					String sGuestName = mCursor.getString(mCursor.getColumnIndex(KEY_GUEST_CLIENT_NAME));
					String sLastGuestName = mCursor.getString(mCursor.getColumnIndex(KEY_GUEST_CLIENT_LAST_NAME));
					
					ArrayList<String> sGuestNameArray = new ArrayList<String>();
					sGuestNameArray.add(sGuestName);
					sGuestNameArray.add(sLastGuestName);
					
					// Each value is [first name, last name]. The last name may be null, since that
					// column allows null.
					guests.put(sGuestId, sGuestNameArray);
				}
				else {
					// cleanup all guests that has no messages for them
					toDelete.add(sGuestId);
				}
				
				mMsgCursor.close();
			} while (mCursor.moveToNext());
		}
		
		mCursor.close();
		
		// Guests without messages are deleted only after the guest cursor is closed, so no rows
		// are removed while the cursor is being iterated.
		for (String sId : toDelete)
			deleteRoomGuest(sLoginName, sRoomJid, sId);

		return guests;
	}

	/**
	 * Check if there is a message with the given unique ID
	 * 
	 * @param sLoginName
	 *            account name
	 * @param sUniqueID
	 *            the ID

	 * @return true if has some, false if none
	 */
	public boolean hasMessageByID(String sLoginName, String sUniqueID) {
		Cursor mCursor = hasMessagesByIDCursor(sLoginName, sUniqueID);
		// Only one-to-one messages are searched. Room messages are kept in a separate table and
		// are not matched.
		boolean bResult = mCursor.moveToFirst();
		mCursor.close();
		return bResult;
	}

	/**
	 * Return message by given unique ID
	 * 
	 * @param sLoginName
	 *            account name
	 * @param sUniqueID
	 *            the ID

	 * @return message if has some, null if none
	 */
	public DBMessage getMessageByID(String sLoginName, String sUniqueID) {
		DBMessage singleMessage = null;

		Cursor mCursor = getMessagesByIDCursor(sLoginName, sUniqueID);

		// If several rows share the id, the one with the earliest message date is returned,
		// following the ascending sort in the cursor.
		if (mCursor.moveToFirst()) {

			singleMessage = new DBMessage();
			singleMessage.setUserId(mCursor.getString(mCursor
					.getColumnIndex(KEY_USER_ID)));
			singleMessage.setReceived(mCursor.getLong(mCursor
					.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED)) == 1);
			singleMessage.setSystem(mCursor.getLong(mCursor
					.getColumnIndex(KEY_FLAG_MESSAGE_SYSTEM)) == 1);
			singleMessage.setSystemType(mCursor.getInt(mCursor
					.getColumnIndex(KEY_MESSAGE_SYSTEM_TYPE)));
			singleMessage.setMessage(mCursor.getString(mCursor
					.getColumnIndex(KEY_MESSAGE_BODY)));
			singleMessage.setMsgId(mCursor.getString(mCursor
					.getColumnIndex(KEY_MESSAGE_ID)));
			singleMessage.setArchivedTime(mCursor.getLong(mCursor
					.getColumnIndex(KEY_MESSAGE_DATE)));
			singleMessage.setDeliveryStatus(mCursor.getInt(mCursor
					.getColumnIndex(KEY_FLAG_MESSAGE_READ)));
		}

		mCursor.close();

		return singleMessage;
	}

	/**
	 * Return unread and recent messages from the given room, after deleting
	 * messages older than seven days
	 * 
	 * @param sLoginName
	 *            account name
	 * @param sRoomId
	 *            room id
	 *
	 * @return Collection of messages
	 */
	public ArrayList<DBMessage> getAllUnreadMessagesForRoom(String sLoginName, String sRoomId) {
		ArrayList<DBMessage> messages = new ArrayList<DBMessage>();
		// Deletion runs first and removes messages older than the cutoff whether read or not. The
		// following query therefore never returns anything from before the cutoff.
		deleteOldRoomMessages(sLoginName, sRoomId);

		Cursor mCursor = getMessagesForRoomCursor(sLoginName, sRoomId);
		
		if (mCursor.moveToFirst()) {
			do {
				DBMessage singleMessage = new DBMessage();
				
				singleMessage.setUserId(mCursor.getString(mCursor.getColumnIndex(KEY_USER_ID)));
				singleMessage.setReceived(mCursor.getLong(mCursor.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED)) == 1);
				singleMessage.setSystem(mCursor.getLong(mCursor.getColumnIndex(KEY_FLAG_MESSAGE_SYSTEM)) == 1);
				singleMessage.setSystemType(mCursor.getInt(mCursor.getColumnIndex(KEY_MESSAGE_SYSTEM_TYPE)));
				singleMessage.setMessage(mCursor.getString(mCursor.getColumnIndex(KEY_MESSAGE_BODY)));
				singleMessage.setMsgId(mCursor.getString(mCursor.getColumnIndex(KEY_MESSAGE_ID)));
				singleMessage.setArchivedTime(mCursor.getLong(mCursor.getColumnIndex(KEY_MESSAGE_DATE)));
				singleMessage.setDeliveryStatus(mCursor.getInt(mCursor.getColumnIndex(KEY_FLAG_MESSAGE_READ)));
				
				Logger.logTrace("com.belrito.xmpp.android.database", "ArchivedTime: " + singleMessage.getArchivedTime() + "; isRead=" + singleMessage.getDeliveryStatus());
				messages.add(singleMessage);
			} while (mCursor.moveToNext());
		}
		
		mCursor.close();

		return messages;
	}
	
	/**
	 * Return all messages from the given user, after deleting messages older
	 * than seven days
	 * 
	 * @param sLoginName
	 *            account name
	 * @param sUserId
	 *            user id
	 *
	 * @return Collection of messages
	 */
	public ArrayList<DBMessage> getAllMessagesForUser(String sLoginName, String sUserId) {
		ArrayList<DBMessage> messages = new ArrayList<DBMessage>();
		// Old messages with this user are purged before they are read back, so callers only ever
		// see the last seven days.
		deleteOldMessages(sLoginName, sUserId);

		Cursor mCursor = getMessagesForUserCursor(sLoginName, sUserId);

		if (mCursor.moveToFirst()) {
			do {
				DBMessage singleMessage = new DBMessage();
				
				singleMessage.setUserId(mCursor.getString(mCursor.getColumnIndex(KEY_USER_ID)));
				singleMessage.setReceived(mCursor.getLong(mCursor.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED)) == 1);
				singleMessage.setSystem(mCursor.getLong(mCursor.getColumnIndex(KEY_FLAG_MESSAGE_SYSTEM)) == 1);
				singleMessage.setSystemType(mCursor.getInt(mCursor.getColumnIndex(KEY_MESSAGE_SYSTEM_TYPE)));
				singleMessage.setMessage(mCursor.getString(mCursor.getColumnIndex(KEY_MESSAGE_BODY)));
				singleMessage.setMsgId(mCursor.getString(mCursor.getColumnIndex(KEY_MESSAGE_ID)));
				singleMessage.setArchivedTime(mCursor.getLong(mCursor.getColumnIndex(KEY_MESSAGE_DATE)));
				singleMessage.setDeliveryStatus(mCursor.getInt(mCursor.getColumnIndex(KEY_FLAG_MESSAGE_READ)));
				
				Logger.logTrace("com.belrito.xmpp.android.database", "ArchivedTime: " + singleMessage.getArchivedTime() + "; isRead=" + singleMessage.getDeliveryStatus());
				messages.add(singleMessage);
			} while (mCursor.moveToNext());
		}
		
		mCursor.close();

		return messages;
	}
	
	/**
	 * Return all messages for all users, after deleting messages older than
	 * seven days
	 * 
	 * @param sLoginName
	 *            account name
	 *
	 * @return Collection of messages
	 */
	public ArrayList<DBMessage> getAllMessagesForUsers(String sLoginName) {
		ArrayList<DBMessage> messages = new ArrayList<DBMessage>();
		// Purges old messages with every participant of the account before reading, for the same
		// seven-day window.
		deleteAllOldMessages(sLoginName);

		Cursor mCursor = getMessagesForUsersCursor(sLoginName);
		
		if (mCursor.moveToFirst()) {
			do {
				DBMessage singleMessage = new DBMessage();
				
				singleMessage.setUserId(mCursor.getString(mCursor.getColumnIndex(KEY_USER_ID)));
				singleMessage.setReceived(mCursor.getLong(mCursor.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED)) == 1);
				singleMessage.setSystem(mCursor.getLong(mCursor.getColumnIndex(KEY_FLAG_MESSAGE_SYSTEM)) == 1);
				singleMessage.setSystemType(mCursor.getInt(mCursor.getColumnIndex(KEY_MESSAGE_SYSTEM_TYPE)));
				singleMessage.setMessage(mCursor.getString(mCursor.getColumnIndex(KEY_MESSAGE_BODY)));
				singleMessage.setMsgId(mCursor.getString(mCursor.getColumnIndex(KEY_MESSAGE_ID)));
				singleMessage.setArchivedTime(mCursor.getLong(mCursor.getColumnIndex(KEY_MESSAGE_DATE)));
				singleMessage.setDeliveryStatus(mCursor.getInt(mCursor.getColumnIndex(KEY_FLAG_MESSAGE_READ)));
				
				Logger.logTrace("com.belrito.xmpp.android.database", "ArchivedTime: " + singleMessage.getArchivedTime() + "; isRead=" + singleMessage.getDeliveryStatus());
				messages.add(singleMessage);
			} while (mCursor.moveToNext());
		}
		
		mCursor.close();
		
		return messages;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Helper Methods
	// ////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////
	// Cursor methods
	// ////////////////////////////////////////////////

	/**
	 * Return a Cursor over the list of all rooms in the database
	 * 
	 * @param sLoginName account name
	 * @return Cursor over all rooms
	 */
	private Cursor getAllRoomsCursor(String sLoginName) {
		return mDb.query(DATABASE_TABLE_ROOMS,
				new String[] { KEY_ROWID, KEY_ROOM_ID, KEY_ROOM_NAME, KEY_ROOM_TYPE },
				KEY_LOGIN_NAME + "=?", whereArgs(sLoginName), null, null, null);
	}

	private Cursor getRoomCursor(String sLoginName, String sRoomJid) {
		String sWhere = KEY_ROOM_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?";
		
		return mDb.query(DATABASE_TABLE_ROOMS,
				new String[] { KEY_ROWID, KEY_ROOM_ID, KEY_ROOM_NAME, KEY_ROOM_TYPE },
				sWhere, whereArgs(sRoomJid, sLoginName), null, null, null);
	}

	/**
	 * Return a Cursor over the list of all contacts in the database
	 * 
	 * @param sLoginName account name
	 * @return Cursor over all contacts
	 */
	private Cursor getAllContactsCursor(String sLoginName) {
		return mDb.query(DATABASE_TABLE_CONTACTS,
				new String[] { KEY_ROWID, KEY_USER_ID, KEY_USER_NAME, KEY_USER_TYPE, KEY_USER_STATUS },
				KEY_LOGIN_NAME + "=?", whereArgs(sLoginName), null, null, null);
	}

	/**
	 * Return a Cursor over the matching contact
	 * 
	 * @param sLoginName
	 *            account name
	 * @param sUserId
	 *            user id
	 * @return Cursor over the matching contact, if found
	 */
	private Cursor getContactCursor(String sLoginName, String sUserId) {

		String sWhere = KEY_USER_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?";
		return mDb.query(DATABASE_TABLE_CONTACTS,
				new String[] { KEY_ROWID, KEY_USER_ID, KEY_USER_NAME, KEY_USER_TYPE, KEY_USER_STATUS },
				sWhere, whereArgs(sUserId, sLoginName), null, null, null);
	}

	/**
	 * Return a Cursor over the matching vCard
	 * 
	 * @param sUserId
	 *            user id
	 * @return Cursor over the matching vCard, if found
	 */
	private Cursor getVCardCursor(String sUserId) {

		String sWhere = KEY_USER_ID + "=?";
		return mDb.query(DATABASE_TABLE_VCARDS,
				new String[] { KEY_ROWID, KEY_USER_ID, KEY_USER_AVATAR, KEY_USER_SIP_URI, KEY_USER_ROOM_ID, KEY_USER_CALL_ID },
				sWhere, whereArgs(sUserId), null, null, null);
	}
	
	/**
	 * Return a Cursor for messages with the given unique ID
	 * 
	 * @param sLoginName
	 *            account name
	 * @param sUniqueID
	 *            unique ID
	 * @return Cursor over all matching messages
	 */
	private Cursor hasMessagesByIDCursor(String sLoginName, String sUniqueID) {
		String sWhere = KEY_MESSAGE_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?";
		Logger.logTrace("com.belrito.xmpp.android.database", sWhere);
		return mDb.query(DATABASE_TABLE_MESSAGES, new String[] { KEY_ROWID }, sWhere,
				whereArgs(sUniqueID, sLoginName), null, null, KEY_MESSAGE_DATE + " ASC");
	}

	/**
	 * Return a Cursor for messages with the given unique ID
	 * 
	 * @param sLoginName
	 *            account name
	 * @param sUniqueID
	 *            unique ID
	 * @return Cursor over all matching messages
	 */
	private Cursor getMessagesByIDCursor(String sLoginName, String sUniqueID) {
		String sWhere = KEY_MESSAGE_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?";
		Logger.logTrace("com.belrito.xmpp.android.database", sWhere);
		return mDb.query(DATABASE_TABLE_MESSAGES, new String[] { KEY_ROWID,
				KEY_USER_ID, KEY_FLAG_MESSAGE_RECEIVED, KEY_FLAG_MESSAGE_SYSTEM,
				KEY_MESSAGE_SYSTEM_TYPE, KEY_MESSAGE_BODY, KEY_MESSAGE_ID,
				KEY_MESSAGE_DATE, KEY_FLAG_MESSAGE_READ }, sWhere,
				whereArgs(sUniqueID, sLoginName), null, null, KEY_MESSAGE_DATE + " ASC");
	}

	/**
	 * Return a Cursor for all messages for the given user id
	 * 
	 * @param sLoginName
	 *            account name
	 * @param chatParticipant
	 *            the chat participant
	 * @return Cursor over all matching messages
	 */
	private Cursor getMessagesForUserCursor(String sLoginName, String chatParticipant) {
		String sWhere = KEY_USER_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?";
				
		Logger.logTrace("com.belrito.xmpp.android.database", sWhere);
		
		return mDb.query(DATABASE_TABLE_MESSAGES, new String[] { KEY_ROWID,
				KEY_USER_ID, KEY_FLAG_MESSAGE_RECEIVED, KEY_FLAG_MESSAGE_SYSTEM,
				KEY_MESSAGE_SYSTEM_TYPE, KEY_MESSAGE_BODY, KEY_MESSAGE_ID,
				KEY_MESSAGE_DATE, KEY_FLAG_MESSAGE_READ }, sWhere,
				whereArgs(chatParticipant, sLoginName), null, null, KEY_MESSAGE_DATE + " ASC");
	}
	
	/**
	 * Return a Cursor for all messages for all users
	 * 
	 * @param sLoginName
	 *            account name
	 * @return Cursor over all matching messages
	 */
	private Cursor getMessagesForUsersCursor(String sLoginName) {
		String sWhere = KEY_LOGIN_NAME + "=?";
				
		Logger.logTrace("com.belrito.xmpp.android.database", sWhere);
		
		return mDb.query(DATABASE_TABLE_MESSAGES, new String[] { KEY_ROWID,
				KEY_USER_ID, KEY_FLAG_MESSAGE_RECEIVED, KEY_FLAG_MESSAGE_SYSTEM,
				KEY_MESSAGE_SYSTEM_TYPE, KEY_MESSAGE_BODY, KEY_MESSAGE_ID,
				KEY_MESSAGE_DATE, KEY_FLAG_MESSAGE_READ }, sWhere,
				whereArgs(sLoginName), null, null, KEY_MESSAGE_DATE + " ASC");
	}
	
	/**
	 * Compose the filter for 7 days ago to be used in delete queries and select queries
	 * 
	 * @return long value for the filter
	 */
	public static long getOlderThanSevenDaysFilter() {
		long now = System.currentTimeMillis(); 
		// ensure current non-day time is cut off so we only delete full days
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		// Hours and minutes since local midnight, in milliseconds. Seconds are not removed. At
		// 14:30 this is (14*60+30)*60*1000 = 52,200,000. The largest value, at 23:59, is
		// 86,340,000, which still fits in an int.
		long nonDayTime = (((hour * 60) + min) * 60) * 1000;
		// The result is local midnight seven days back, plus the current seconds. At 14:30:20 on
		// day D it is 00:00:20 on day D-7. Messages from D-7 onward are kept, and whole days
		// before it are cut off.
		return now - nonDayTime - SEVEN_DAYS_IN_MILLIS;
	}

	/**
	 * Return a Cursor for unread or recent messages from the given room
	 * 
	 * @param sLoginName
	 *            account name
	 * @param sRoomId
	 *            group chat room identifier
	 * @return Cursor over all matching messages
	 */
	private Cursor getMessagesForRoomCursor(String sLoginName, String sRoomId) {
		long filterTime = getOlderThanSevenDaysFilter();
		String sWhere = KEY_ROOM_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?" +
				" AND (" + KEY_FLAG_MESSAGE_READ + "=\"0\" OR " + KEY_MESSAGE_DATE + ">\"" + filterTime + "\")";
						
		Logger.logTrace("com.belrito.xmpp.android.database", sWhere);

		return mDb.query(DATABASE_TABLE_ROOM_MESSAGES, new String[] { KEY_ROWID,
				KEY_USER_ID, KEY_FLAG_MESSAGE_RECEIVED, KEY_FLAG_MESSAGE_SYSTEM,
				KEY_MESSAGE_SYSTEM_TYPE, KEY_MESSAGE_BODY, KEY_MESSAGE_ID,
				KEY_MESSAGE_DATE, KEY_FLAG_MESSAGE_READ }, sWhere, whereArgs(sRoomId, sLoginName), null, null,
				KEY_MESSAGE_DATE + " ASC");
	}

	/**
	 * Return a Cursor for all messages from the given user id in the given room
	 * 
	 * @param sLoginName
	 *            account name
	 * @param sRoomId
	 *            group chat room identifier
	 * @param sGuestId
	 *            guest identifier
	 * 
	 * @return Cursor over return results
	 */
	private Cursor getMessagesForGuestUserCursor(String sLoginName, String sRoomId, String sGuestId) {
		String sWhere = KEY_ROOM_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?"
				+ " AND " + KEY_USER_ID + "=?";

		Logger.logTrace("com.belrito.xmpp.android.database", sWhere);

		return mDb.query(DATABASE_TABLE_ROOM_MESSAGES, new String[] { KEY_ROWID }, sWhere,
				whereArgs(sRoomId, sLoginName, sGuestId), null, null, null);
	}

	/**
	 * Return a Cursor for all guests from the given room
	 * 
	 * @param sLoginName
	 *            account name
	 * @param sRoomId
	 *            group chat room identifier
	 * @return Cursor over all guests
	 */
	private Cursor getGuestsForRoomCursor(String sLoginName, String sRoomId) {
		String sWhere = KEY_ROOM_ID + "=?"
				+ " AND " + KEY_LOGIN_NAME + "=?";

		Logger.logTrace("com.belrito.xmpp.android.database", sWhere);

		return mDb.query(DATABASE_TABLE_ROOM_GUESTS,
				new String[] { KEY_ROWID, KEY_USER_ID, KEY_GUEST_CLIENT_NAME, KEY_GUEST_CLIENT_LAST_NAME },
				sWhere, whereArgs(sRoomId, sLoginName), null, null, null);
	}
	
	/**
	 * Checks if Database is encrypted and handle migration
	 * 
	 * @param packageName of the application
	 */
	public void initDatabaseEncryption(String packageName) {
		// Must run before open(). packageName is only set here and is passed to CryptoUtils to
		// encrypt and decrypt the stored key.
		helper.packageName = packageName;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		boolean isEncrypted = prefs.getBoolean(SHARED_PREF_ENCRYPTED, false);
		if (!isEncrypted) {
			File dbFile = mCtx.getDatabasePath(DATABASE_NAME);
			if (dbFile.exists()) {
				helper.password = createAndSavePassword();
				
				try {
					File tempDbFile = File.createTempFile("sqlcipherutils", "tmp", mCtx.getCacheDir());
					
					// The empty key opens the existing file as plain, unencrypted SQLite.
					SQLiteDatabase safdb_un = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), "", null, 0);
					// The key is placed directly into the SQL text. createAndSavePassword only
					// produces base-32 digits (0-9, a-v), so the key never contains a quote that
					// would end the literal.
					safdb_un.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", tempDbFile.getAbsolutePath(), helper.password));
					// Copies schema and rows from the plain database into the attached file, which
					// is keyed with helper.password.
					safdb_un.rawExecSQL("SELECT sqlcipher_export('encrypted')");
					safdb_un.rawExecSQL("DETACH DATABASE encrypted;");
					// The schema version is read from the plain file and written to the keyed
					// copy. DatabaseHelper then sees the same version afterwards and does not run
					// onCreate or onUpgrade over the copied tables.
					int version  = safdb_un.getVersion();
					safdb_un.close();
					
					safdb_un = SQLiteDatabase.openDatabase(tempDbFile.getAbsolutePath(), helper.password, null, 0);
					safdb_un.setVersion(version);
					safdb_un.close();
					
					// The keyed copy takes the plain file's name, which is the path DatabaseHelper
					// opens.
					dbFile.delete();
					tempDbFile.renameTo(dbFile);
					
					// The flag is set only after the file swap. An IOException leaves it false, so
					// the migration is attempted again on the next call.
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean(SHARED_PREF_ENCRYPTED, true);
					edit.commit();
				} catch (IOException e) {
					Logger.logError("com.belrito.xmpp.android.database", "failed to encrypt database!", e);
				}
			} else {
				// With no database file yet, open() creates a keyed one from scratch, so there is
				// nothing to migrate.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(SHARED_PREF_ENCRYPTED, true);
				edit.commit();
			}
		}
	}
	
	/**
	 * Generates new random password for the database and save into shared preferences
	 * 
	 * @return new password
	 */
	private String createAndSavePassword() {
		SecureRandom random = new SecureRandom();
		// 130 random bits printed in base 32 give at most 26 characters (130 / 5). Leading zero
		// digits are dropped, so the key can be shorter.
		String sNewPass = new BigInteger(130, random).toString(32);
		// Only the CryptoUtils-encrypted form is stored in preferences. The plain key is kept in
		// helper.password.
		String encrypted = CryptoUtils.encrypt(mCtx, helper.packageName, sNewPass);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(SHARED_PREF_ENCRYPTED_PASS, encrypted);
		// commit() writes synchronously, so the key is persisted before any database file is keyed
		// with it. Without the stored key the file cannot be opened again.
		edit.commit();
		return sNewPass;
	}

}
