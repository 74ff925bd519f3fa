/*
 * Exposes the four AppDataHelper tables through the ContentProvider interface by mapping
 * UriMatcher codes to table names. Codes 1, 3, 5 and 7 address the whole tables app_info,
 * app_usage, white_list and hibernate_list, and codes 2, 4, 6 and 8 address one row of the
 * preceding table by _id. Each operation matches the URI, opens the helper's writable database and
 * runs the SQL, and the write operations notify observers through the content resolver. The static
 * uriMatcher starts empty with NO_MATCH, so only URIs registered in it reach a table and any other
 * URI throws IllegalArgumentException.
 */
package com.gn.clean.codebase.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * ContentProvider backed by {@link AppDataHelper}.
 * 
 */
public abstract class AppDataProvider extends ContentProvider {
	/**
	 * Set in onCreate, and every method below opens its database through it, so they all work on
	 * the same database object.
	 */
	protected AppDataHelper helper;

	@Override
	public boolean onCreate() {
		helper = new AppDataHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		String tableName = null;
		
		// query accepts only the whole-table codes, so a single-row URI such as code 2 throws here
		// and callers filter by _id through selection instead.
		switch (uriMatcher.match(uri)) {
		case (1) : {
			tableName = "app_info";
			break;
		}
		case (3) : {
			tableName = "app_usage";
			break;
		}
		case (5) : {
			tableName = "white_list";
			break;
		}
		case (7) : {
			tableName = "hibernate_list";
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		queryBuilder.setTables(tableName);

		SQLiteDatabase database = helper.getWritableDatabase();

		Cursor cursor = queryBuilder.query(database, projection, selection,
				selectionArgs, null, null, sortOrder);

		// Registering the request URI lets observers of this cursor learn of later writes that
		// notify this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		SQLiteDatabase database = helper.getWritableDatabase();

		String tableName = null;
		
		int uriMatch = uriMatcher.match(uri);
		
		switch (uriMatch) {
		case (1) : {
			tableName = "app_info";
			break;
		}
		case (3) : {
			tableName = "app_usage";
			break;
		}
		case (5) : {
			tableName = "white_list";
			break;
		}
		case (7) : {
			tableName = "hibernate_list";
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// SQLiteDatabase.insert returns -1 on failure instead of throwing, and the check below
		// turns that into an SQLException. On success the new _id is appended, so row 12 on a
		// table URI yields that URI followed by /12.
		long rowId = database.insert(tableName, null, initialValues);
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}

		throw new SQLException("Failed to add a record into " + uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] initialValues) {

		SQLiteDatabase database = helper.getWritableDatabase();

		int uriMatch = uriMatcher.match(uri);

		switch (uriMatch) {
		case (1) : {
		
			// All rows of one call share one transaction. A failing insertOrThrow skips
			// setTransactionSuccessful, so endTransaction in finally rolls back the whole batch
			// and the exception propagates. A single notifyChange on the table URI covers the
			// batch, and white_list (code 5) has no case here, so it falls to default and throws.
			try {
				database.beginTransaction();
				for (ContentValues values : initialValues) {
					long rowId = database
							.insertOrThrow("app_info", null, values);
					if (rowId <= 0) {
						throw new SQLException("Failed to insert row into "
								+ uri);
					}
				}
				database.setTransactionSuccessful();
				getContext().getContentResolver().notifyChange(uri, null);
				return initialValues.length;
			} finally {
				database.endTransaction();
			}

		}
		case (3) : {

			try {
				database.beginTransaction();
				for (ContentValues values : initialValues) {
					long rowId = database.insertOrThrow("app_usage", null,
							values);
					if (rowId <= 0) {
						throw new SQLException("Failed to insert row into "
								+ uri);
					}
				}
				database.setTransactionSuccessful();
				getContext().getContentResolver().notifyChange(uri, null);
				return initialValues.length;
			} finally {
				database.endTransaction();
			}
		}
		case (7) : {

			try {
				database.beginTransaction();
				for (ContentValues values : initialValues) {
					long rowId = database.insertOrThrow("hibernate_list", null, values);
					if (rowId <= 0) {
						throw new SQLException("Failed to insert row into "
								+ uri);
					}
				}
				database.setTransactionSuccessful();
				getContext().getContentResolver().notifyChange(uri, null);
				return initialValues.length;
			} finally {
				database.endTransaction();
			}
		}
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

	}
	
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final SQLiteDatabase db = helper.getWritableDatabase();
		final int size = operations.size();
		final ContentProviderResult[] results = new ContentProviderResult[size];
		try {
			db.beginTransaction();
			for (int i = 0; i < size; i++) {
				// Each operation calls back into this provider's insert, update or delete, which
				// reach the same helper database, so all of them run inside this outer
				// transaction. Passing results lets later operations back-reference earlier ones,
				// and any exception skips setTransactionSuccessful so endTransaction rolls
				// everything back.
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase database = helper.getWritableDatabase();
		String tableName = null;
		switch (uriMatcher.match(uri)) {
		case 1:
			tableName = "app_info";
			break;
		case 2:
			tableName = "app_info";
			// For single-row codes the second path segment is taken as the _id, and any caller
			// selection is kept by ANDing it in parentheses. For example, selection package=? with
			// args [x] on row 12 becomes _id=? AND (package=?) with args [12, x].
			String appId = uri.getPathSegments().get(1);
			selection = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			selectionArgs = prependSelectionArg(appId, selectionArgs);
			break;
		case 3:
			tableName = "app_usage";
			break;
		case 4:
			tableName = "app_usage";
			String appUsageId = uri.getPathSegments().get(1);
			selection = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			selectionArgs = prependSelectionArg(appUsageId, selectionArgs);
			break;
		case 5:
			tableName = "white_list";
			break;
		case 6:
			tableName = "white_list";
			String whiteListId = uri.getPathSegments().get(1);
			selection = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			selectionArgs = prependSelectionArg(whiteListId, selectionArgs);
			break;
		case 7:
			tableName = "hibernate_list";
			break;
		case 8:
			tableName = "hibernate_list";
			String hibernateListId = uri.getPathSegments().get(1);
			selection = "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			selectionArgs = prependSelectionArg(hibernateListId, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		int count = database.delete(tableName, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase database = helper.getWritableDatabase();

		String tableName;

		int uriMatch = uriMatcher.match(uri);

		// update accepts only the app_info and app_usage codes 1 to 4, so white_list and
		// hibernate_list URIs throw IllegalArgumentException.
		switch (uriMatch) {
		case 1:
			tableName = "app_info";
			break;
		case 2:
			tableName = "app_info";
			// Here the row id is the last path segment rather than the second one delete uses, and
			// the two agree for two-segment paths.
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				selection = "_id=?";
			} else {
				selection = "_id=? AND (" + selection + ")";
			}
			selectionArgs = prependSelectionArg(id, selectionArgs);
			break;
		case 3:
			tableName = "app_usage";
			break;
		case 4:
			tableName = "app_usage";
			String appUsageId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				selection = "_id=?";
			} else {
				selection = "_id=? AND (" + selection + ")";
			}
			selectionArgs = prependSelectionArg(appUsageId, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int rowsAffected = database.update(tableName, values, selection,
				selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	/**
	 * Puts arg first so it binds to the leading _id=? placeholder. A null or empty array yields
	 * just {arg}, otherwise a new array one element longer holds arg followed by the originals in
	 * order.
	 */
	private static String[] prependSelectionArg(String arg, String[] selectionArgs) {
		if (selectionArgs == null || selectionArgs.length == 0) {
			return new String[] { arg };
		}
		String[] args = new String[selectionArgs.length + 1];
		args[0] = arg;
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	/** uri matcher to verify provider **/
	protected static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

}
