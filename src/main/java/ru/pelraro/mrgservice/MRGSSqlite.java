package ru.pelraro.mrgservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** One SQLite database file under the app's files folder, shared by everyone who opens the same path. */
public class MRGSSqlite {
	private static final Map<String, MRGSSqlite> _controllers = new HashMap<String, MRGSSqlite>();

	private final SQLiteDatabase _db;

	private MRGSSqlite(SQLiteDatabase db) {
		_db = db;
	}

	/** The shared controller of files/dir/name, opened read-only or for writing, made when create is set. */
	public static synchronized MRGSSqlite shredController(Context context, String dir, String name, boolean readOnly, boolean create) {
		File file = new File(new File(context.getFilesDir(), dir), name);
		MRGSSqlite controller = _controllers.get(file.getAbsolutePath());
		if (controller == null || !controller._db.isOpen()) {
			file.getParentFile().mkdirs();
			int flags = (readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE) | (create ? SQLiteDatabase.CREATE_IF_NECESSARY : 0);
			controller = new MRGSSqlite(SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, flags));
			_controllers.put(file.getAbsolutePath(), controller);
		}
		return controller;
	}

	/** Runs the table's CREATE statement (which says itself whether an existing table is kept). */
	public void createTable(String table, String createSql) {
		_db.execSQL(createSql);
	}

	/** Inserts the map as one row of table, the values bound as parameters; the new row id, -1 on failure. */
	public long save(String table, MRGSMap row) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Object> e : row.entrySet())
			values.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
		return _db.insert(table, null, values);
	}
}
