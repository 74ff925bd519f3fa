/*
 * Creates and versions the SQLite database app_data.db at schema version 3 with four tables.
 * app_info and app_usage hold per-package details and usage figures, while white_list and
 * hibernate_list hold only package names. onCreate builds every table from the private create
 * methods, while onUpgrade rebuilds only some of them, so those methods are the one place each
 * schema is defined.
 */
package com.gn.clean.codebase.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This helper class creates and opens the app_data.db SQLite database
 *
 */
public final class AppDataHelper extends SQLiteOpenHelper {
	
	public AppDataHelper(Context context) {
		// Version 3 is compared with the version stored in the database file. A missing database
		// triggers onCreate and a lower stored version triggers onUpgrade, so raising this number
		// is what makes schema edits reach existing installs.
		super(context, "app_data.db", null, 3);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		createInfoTable(db);
		createUsageTable(db);
		createWhiteTable(db);
		createHibernateTable(db);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Upgrades drop and recreate app_info and app_usage, discarding their rows. white_list is
		// not touched, and hibernate_list is created only where it is missing, so their rows
		// survive. Column changes to the dropped tables take effect only through this path.
		db.execSQL("DROP TABLE IF EXISTS app_info");
		createInfoTable(db);
		db.execSQL("DROP TABLE IF EXISTS app_usage");
		createUsageTable(db);
		createHibernateTable(db);
	}

	private void createInfoTable(SQLiteDatabase db) {
		// Every app_info row requires a package value, and its autoincrement _id is the id the
		// provider's single-row URIs address.
		StringBuilder infoBuilder = new StringBuilder();
		infoBuilder
				.append("create table app_info(_id integer primary key autoincrement,");
		infoBuilder.append("package text not null,");
		infoBuilder.append("app_name text,");
		infoBuilder.append("ver_name text,");
		infoBuilder.append("ver_code integer,");
		infoBuilder.append("app_size real,");
		infoBuilder.append("app_type integer,");
		infoBuilder.append("app_disable integer,");
		infoBuilder.append("install_location integer,");
		infoBuilder.append("last_used_time integer,");
		infoBuilder.append("last_update_time integer,");
		infoBuilder.append("install_time integer)");
		db.execSQL(infoBuilder.toString());
	}

	private void createUsageTable(SQLiteDatabase db) {
		StringBuilder usageBuilder = new StringBuilder();
		usageBuilder
				.append("create table app_usage(_id integer primary key autoincrement,");
		usageBuilder.append("package text not null,");
		usageBuilder.append("pid integer,");
		usageBuilder.append("memory real,");
		usageBuilder.append("retain integer default 0,");
		usageBuilder.append("cpu_usage real integer default 0,");
		usageBuilder.append("power_usage real integer default 0,");
		usageBuilder.append("wifi_data real integer default 0,");
		usageBuilder.append("radio_data real integer default 0)");
		db.execSQL(usageBuilder.toString());
	}
	
	/**
	 * white_list is created only from onCreate and without if not exists, so calling this on a
	 * database that already has the table would throw.
	 */
	private void createWhiteTable(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();
		builder
				.append("create table white_list(_id integer primary key autoincrement,");
		builder.append("package text not null)");
		db.execSQL(builder.toString());
	}
	
	private void createHibernateTable(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();
		builder
				.append("create table if not exists hibernate_list(_id integer primary key autoincrement,");
		builder.append("package text not null)");
		db.execSQL(builder.toString());
	}
}
