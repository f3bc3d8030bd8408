/*
 * Holds the app's stored state in APP_INFO, keyed by app id: version, system database version,
 * push notification id, config file checksum, last usage time and notification answer version.
 * encode and entityFromCursor move this state between the object and a table row. entityFromCursor
 * reads the last four columns only when the cursor has them. getSchemaVersion and
 * getCurrentVersion build version strings from the stored appVersion through Utils.convertVersion.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.dordano.fkmobile.plugin.android.ContextProvider;
import no.dordano.fkmobile.plugin.android.entity.BaseEntity;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class AppInfo extends BaseEntity {

	public static final String TABLE = "APP_INFO";
	public static final String COLUMN_ID = "APP_ID";
	public static final String COLUMN_VERSION = "APP_VERSION";
	public static final String COLUMN_UPDATED_ON = "UPDATED_ON";
	public static final String COLUMN_SYSTEM_DB_VERSION = "SYSTEM_DB_VERSION";
	public static final String COLUMN_PUSH_NOTIFICATION_ID = "PUSH_NOTIFICATION_ID";
	public static final String COLUMN_SETTINGS_FILE_CHECKSUM = "CONFIG_FILE_CHECKSUM";
	public static final String COLUMN_LAST_USAGE = "LAST_USAGE";
	public static final String COLUMN_NOTIFICATION_ANSWER_VERSION = "NOTIFICATION_ANSWER_VERSION";
	
	public String appId;
	public String appVersion;
	public String updatedOn;
	/**
	 * Because this is an int, it is 0 on a new object, and encode writes 0 if it was never set.
	 */
	public int systemDBVersion;
	public String pushNotificationId;
	public String configFileChecksum;
	public Date lastUsage;
	public String notificationAnswerVersion;
	
	@Override
	public String getTableName() {
		return TABLE;
	}

	@Override
	public String getPrimaryKeyColumn() {
		return COLUMN_ID;
	}
	
	@Override
	public boolean isKeyAutoIncrement() {
		return false;
	}

	@Override
	public void encode(ContentValues values) {
		values.put(COLUMN_ID, appId);
		values.put(COLUMN_VERSION, appVersion);
		values.put(COLUMN_UPDATED_ON, updatedOn);
		values.put(COLUMN_SYSTEM_DB_VERSION, systemDBVersion);
		values.put(COLUMN_PUSH_NOTIFICATION_ID, pushNotificationId);
		values.put(COLUMN_SETTINGS_FILE_CHECKSUM, configFileChecksum);
		// lastUsage goes through the inherited encodeDateTime and is read back with
		// decodeDateTime, so both must agree on the text form.
		values.put(COLUMN_LAST_USAGE, encodeDateTime(lastUsage));
		values.put(COLUMN_NOTIFICATION_ANSWER_VERSION, notificationAnswerVersion);
	}

	@Override
	public List<AppInfo> entityFromCursor(Cursor cursor) {
		
		List<AppInfo> items = new ArrayList<AppInfo>();
		// These four columns are required: if any is missing, getColumnIndexOrThrow throws
		// IllegalArgumentException before any row is read.
		int idColumn = cursor.getColumnIndexOrThrow(COLUMN_ID);
		int versionColumn = cursor.getColumnIndexOrThrow(COLUMN_VERSION);
		int updatedOnColumn = cursor.getColumnIndexOrThrow(COLUMN_UPDATED_ON);
		int systemDBVersionColumn = cursor.getColumnIndexOrThrow(COLUMN_SYSTEM_DB_VERSION);
		// These four lookups use getColumnIndex, which returns -1 instead of throwing when a
		// column is missing. Each of these fields is read only when its column is present and
		// otherwise stays null.
		int pushNotificationColumn = cursor.getColumnIndex(COLUMN_PUSH_NOTIFICATION_ID);
		int settingsFileChecksumColumn = cursor.getColumnIndex(COLUMN_SETTINGS_FILE_CHECKSUM);
		int lastUsageColumn = cursor.getColumnIndex(COLUMN_LAST_USAGE);
		int notificationAnswerVersionColumn = cursor.getColumnIndex(COLUMN_NOTIFICATION_ANSWER_VERSION);
		
		while (cursor.moveToNext()) {
			AppInfo value = new AppInfo();
			value.appId = cursor.getString(idColumn);
			value.appVersion = cursor.getString(versionColumn);
			value.updatedOn = cursor.getString(updatedOnColumn);
			value.systemDBVersion = cursor.getInt(systemDBVersionColumn);
			if (pushNotificationColumn != -1) {
				value.pushNotificationId = cursor.getString(pushNotificationColumn);
			}
			if (settingsFileChecksumColumn != -1) {
				value.configFileChecksum = cursor.getString(settingsFileChecksumColumn);
			}
			if (lastUsageColumn != -1) {
				value.lastUsage = decodeDateTime(cursor.getString(lastUsageColumn));
			}
			if (notificationAnswerVersionColumn != -1) {
				value.notificationAnswerVersion = cursor.getString(notificationAnswerVersionColumn);
			}
			
			items.add(value);
		}
		
		return items;
	}
	
	public static void createTable(SQLiteDatabase db) {
		// CONFIG_FILE_CHECKSUM is declared not null even though entityFromCursor treats it as
		// optional, so an insert with a null configFileChecksum fails. The push id, last usage and
		// notification answer version columns accept null.
		String query = "CREATE TABLE " +  TABLE + " (" + COLUMN_ID + " text primary key not null, ";
		query = query + COLUMN_VERSION + " text not null, ";
		query = query + COLUMN_UPDATED_ON + " text not null, ";
		query = query + COLUMN_SYSTEM_DB_VERSION + " integer not null, ";
		query = query + COLUMN_PUSH_NOTIFICATION_ID + " text, ";
		query = query + COLUMN_SETTINGS_FILE_CHECKSUM + " text not null, ";
		query = query + COLUMN_LAST_USAGE + " text, ";
		query = query + COLUMN_NOTIFICATION_ANSWER_VERSION + " text)";
		db.execSQL(query);
	}

	/**
	 * Keeps the first two parts of the version array and sets the third to 0. If convertVersion
	 * gives {2, 5, 3}, the result is "2.5.0".
	 */
	public String getSchemaVersion() {
		int[] compound = Utils.convertVersion(appVersion);
		return "" + compound[0] + "." + compound[1] + ".0";
	}
	
	/**
	 * Keeps major and minor from the stored appVersion but takes the third part from the installed
	 * package's versionCode. With {2, 5, 3} and versionCode 41, the result is "2.5.41". If the
	 * package lookup throws NameNotFoundException, the error is logged and the stored appVersion
	 * is returned unchanged.
	 */
	public String getCurrentVersion() {
		// convertVersion runs outside the try, so anything it throws goes to the caller and never
		// reaches the fallback.
		int[] compound = Utils.convertVersion(appVersion);
		Context context = ContextProvider.getContext();
		PackageManager manager = context.getPackageManager();
		String real = null;
		
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			real = compound[0] + "." + compound[1] + "." + info.versionCode; 
		}
		catch (NameNotFoundException e) {
			Log.error("AppInfo", "Can't get the version code!", e);
			real = appVersion;
		}
			
		return real;
	}	
}
