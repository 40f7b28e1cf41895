/*
 * Stores chord definitions and a fixed twenty-slot layout in a SQLite file that starts as a copy
 * of a prebuilt asset. The startup sequence in open runs in this order: copy the asset if it is
 * absent, open it through the helper, refill Chords from ChordData when it holds too few rows,
 * rebuild and load the layout when Layout does not hold exactly twenty rows, then add the two
 * fixed X chord rows. Every query and update goes through getDatabase, so open must have set the
 * helper and the context first. Layouts move between the Layout table and app-private files
 * through exportLayout and importLayout, which share a pilcrow-separated text format with a
 * version header.
 */
package com.brirobex.SoloTrial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

/**
 * Process-wide singleton holding one helper and one database handle. Every public method is
 * synchronized on this instance, so callers on different threads take turns per call.
 */
public class ChordDatabase {
	public static final ChordDatabase instance = new ChordDatabase();

	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * Set by open; resetLayout, listDataFiles, ensureDatabaseCopied and ensureDefaultRows all read
	 * it, so they need open to have run first.
	 */
	private Context context;

	/**
	 * Makes sure the asset database exists, then opens it, seeds the chords and repairs the layout
	 * and fixed rows. Exceptions are logged and swallowed, so callers check isOpen() afterwards.
	 */
	public synchronized void open(Context context) {
		try {
			// Stored before the copy step because ensureDatabaseCopied reads this field rather
			// than the parameter.
			this.context = context;
			// A false result means the asset copy threw; on a first call the helper then stays
			// null and isOpen reports false.
			if (ensureDatabaseCopied()) {
				dbHelper = new DatabaseHelper(this.context);
				database = dbHelper.getWritableDatabase();
				seedChords();

				Cursor c = queryLayout();
				int rows = c.getCount();
				c.close();

				// Twenty is the slot count that resetLayout, exportLayout and importLayout all
				// assume; any other count rebuilds the table and loads the layout asset named
				// here.
				if (rows != 20) {
					resetLayout();
					importLayout(this.context, "Hotel California", true);
				}

				// Runs after seedChords because seeding may delete every Chords row, which would
				// remove these fixed rows if they were added earlier.
				ensureDefaultRows();
			}
		} catch (Exception e) {
			Log.v("DB", "Error opening DB!");
			e.printStackTrace();
		}
	}

	public synchronized boolean isOpen() {
		if (dbHelper != null && database != null) {
			return database.isOpen();
		}
		return false;
	}

	/**
	 * Fetches the writable handle on every call, so a handle closed by close() is reopened here.
	 * Throws NullPointerException if called before open has created the helper.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		database = dbHelper.getWritableDatabase();
		return database;
	}

	/**
	 * Only the helper is closed; the field keeps the closed handle, so isOpen reports false until
	 * getDatabase fetches a new one.
	 */
	public synchronized void close() {
		if (dbHelper != null) { dbHelper.close(); }
	}

	private synchronized void seedChords() {
		// The Runnable is run in place on the caller's thread, so seeding finishes before open
		// continues; any exception is logged here and open goes on.
		new Runnable() {
			@Override
			public void run() {
				try {
					Cursor c;
					c = queryChords();

					String[][][] rows = ChordData.chords;
					int rowCount = 0;

					for (int i = 0, l = rows.length; i < l; i++) {
						rowCount += rows[i].length;
					}
					
					Log.v("CHORDS", "Current no of chords = " + rowCount);

					// Example: twelve groups of ten entries give rowCount 120; a table of 118 rows
					// is wiped and refilled with 120, while a table holding more rows than that is
					// left alone.
					if (c.getCount() < rowCount) {
						Log.v("CHORDS", "Clearing chords, creating new ones");
						dbHelper.getWritableDatabase().delete("Chords", null, null);

						// Indexed by the same outer index as ChordData.chords, so it must have at
						// least as many entries as there are groups.
						String[] chordGroups = LayoutEditorActivity.noteNames;

						for (int i = 0, l = rows.length; i < l; i++) {
							for (int ii = 0, ll = rows[i].length; ii < ll; ii++) {
								// Each entry holds the title at index 0 and the signature at index
								// 1.
								String title = rows[i][ii][0], signature = rows[i][ii][1];
								String group = chordGroups[i];
								insertChord(group, title, signature);
							}
						}
					}

					c.close();
				} catch (Exception e) {
					Log.v("DB", "Database not fully initialised yet, will try again next time");
					e.printStackTrace();
				}
			}
		}.run();
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert.
	 */
	public synchronized long insertChord(String group, String title, String signature) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("ChordGroup", group);
		initialValues.put("Title", title);
		initialValues.put("Signature", signature);
		SQLiteDatabase db = getDatabase();
		return db.insert("Chords", null, initialValues);
	}

	public synchronized boolean deleteChord(long rowId) {
		SQLiteDatabase db = getDatabase();
		return db.delete("Chords", "_id=" + rowId, null) > 0;
	}

	public synchronized Cursor queryChords() {
		SQLiteDatabase db = getDatabase();
		return db.query("Chords", new String[] { "_id", "ChordGroup", "Title", "Signature" }, null, null, null, null, null);
	}

	public synchronized Cursor queryLayout() {
		SQLiteDatabase db = getDatabase();
		return db.query("Layout", new String[] { "_id", "ChordGroup", "Title", "Signature" }, null, null, null, null, null);
	}

	public synchronized Cursor queryChordsByGroup(String groupName) {
		SQLiteDatabase db = getDatabase();
		// String.valueOf turns a null group into the text "null", so the bound argument is never
		// null.
		return db.query("Chords", new String[] { "_id", "ChordGroup", "Title", "Signature" }, "ChordGroup=?", new String[] { String.valueOf(groupName) }, null, null, null);
	}

	public synchronized Cursor queryChordByGroupAndTitle(String groupName, String chordName) {
		// Pos counts rows of the same group whose _id is not above this row's, giving a 1-based
		// position by insertion order: with group ids 3, 7 and 9, the row with id 7 gets Pos 2.
		// The group is bound twice, first for the subquery and then for the outer filter.
		String q = "SELECT _id, " +
						"ChordGroup," +
						"Title," +
						"Signature, " +
						"(SELECT COUNT(*) FROM Chords c2 WHERE c2._id <= c._id AND ChordGroup = ?) AS Pos " +
					"FROM Chords c " +
					"WHERE ChordGroup = ? AND Title = ? " +
					"ORDER BY _id";

		SQLiteDatabase db = getDatabase();
		Cursor c = db.rawQuery(q, new String[] { String.valueOf(groupName), String.valueOf(groupName), String.valueOf(chordName) });

		// The cursor is moved to its first row; with no match it sits past the end, so callers
		// check getCount before reading.
		if (c != null) { c.moveToFirst(); }

		return c;
	}

	/**
	 * Same position query narrowed by signature; ensureDefaultRows uses it to test whether an
	 * exact row already exists.
	 */
	public synchronized Cursor queryChordByAllFields(String groupName, String chordName, String chordSig) {
		String q = "SELECT _id, " +
						"ChordGroup," +
						"Title," +
						"Signature, " +
						"(SELECT COUNT(*) FROM Chords c2 WHERE c2._id <= c._id AND ChordGroup = ?) AS Pos " +
					"FROM Chords c " +
					"WHERE ChordGroup = ? AND Title = ? AND Signature = ? " +
					"ORDER BY _id";

		SQLiteDatabase db = getDatabase();
		Cursor c = db.rawQuery(q, new String[] { String.valueOf(groupName), String.valueOf(groupName), String.valueOf(chordName), String.valueOf(chordSig) });

		if (c != null) { c.moveToFirst(); }

		return c;
	}

	public synchronized Cursor queryChordById(long rowId) {
		SQLiteDatabase db = getDatabase();

		Cursor c = db.query(true, "Chords", new String[] { "_id", "ChordGroup", "Title", "Signature" }, "_id=" + rowId, null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	/**
	 * importLayout addresses slots by ids 1 to 20, which are the ids resetLayout gives the rows of
	 * a freshly created table.
	 */
	public synchronized Cursor queryLayoutById(long rowId) {
		SQLiteDatabase db = getDatabase();
		Cursor c = db.query(true, "Layout", new String[] { "_id", "ChordGroup", "Title", "Signature" }, "_id=" + rowId, null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Returns true only when a row with that id existed and was changed.
	 */
	public synchronized boolean updateChord(long rowId, String group, String title, String signature) {
		ContentValues args = new ContentValues();
		args.put("ChordGroup", group);
		args.put("Title", title);
		args.put("Signature", signature);

		SQLiteDatabase db = getDatabase();
		return db.update("Chords", args, "_id=" + rowId, null) > 0;
	}
	
	public synchronized boolean updateLayout(long rowId, String group, String title, String signature) {
		ContentValues args = new ContentValues();
		args.put("ChordGroup", group);
		args.put("Title", title);
		args.put("Signature", signature);

		SQLiteDatabase db = getDatabase();
		return db.update("Layout", args, "_id=" + rowId, null) > 0;
	}
	
	public synchronized void resetLayout() {
		SQLiteDatabase db = getDatabase();
		// Dropping and recreating the table, rather than deleting its rows, makes the twenty new
		// slots take ids starting again from 1.
		db.execSQL("DROP TABLE IF EXISTS Layout");
		db.execSQL("create table Layout (_id integer primary key autoincrement, ChordGroup text not null, Title text not null, Signature text not null);");
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("ChordGroup", "X");
		initialValues.put("Title", context.getString(R.string.lea_disabled_strings));
		initialValues.put("Signature", "xxxxxx");
		
		// Every slot starts as the disabled-strings entry, the same row that ensureDefaultRows
		// keeps in Chords.
		for (int i = 0; i < 20; i++) {
			db.insert("Layout", null, initialValues);
		}
	}
	
	/**
	 * Overwrites the private file named layoutName with a "_VERSION_ 2" header and one line per
	 * slot. Any exception, such as a Layout table with fewer than twenty rows, ends the export and
	 * returns false.
	 */
	public synchronized boolean exportLayout(Context context, String layoutName) {
		boolean result = true;
		Cursor c = null;
		BufferedWriter out = null;
		try {
			c = queryLayout();
			c.moveToFirst();
			
			out = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(layoutName, Context.MODE_PRIVATE), "UTF-8"));
			out.write("_VERSION_ 2\n");
			
			int cols = c.getColumnCount();
			
			for (int i = 0; i < 20; i++) {
				String row = "";
				
				// Starting at column 1 leaves out _id, so a slot with group G, title T and
				// signature S becomes "G¶T¶S¶", and importLayout relies on line order alone.
				for (int ii = 1; ii < cols; ii++) {
					row += c.getString(ii) + "\u00B6"; // Char 182 is pilcrow/paragraph symbol
				}
				
				out.write(row + '\n');
				c.moveToNext();
			}
			
			out.flush();
			out.close();
			
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
			try {
				if (out != null) { out.close(); }
			} catch (Exception e2) { }
			if (c != null) { c.close(); }
		}
		
		return result;
	}
	
	public synchronized void importLayout(Context context, String layoutName, boolean assets) {
		InputStream is = null;
		try {
			is = assets ? context.getAssets().open(layoutName) : context.openFileInput(layoutName);
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			
			// The mark lets the reader rewind when the first line is not a header, so the first
			// row of a version 1 file is not skipped.
			in.mark(100);
			String header = in.readLine();
			int version;
			
			if (header.startsWith("_VERSION_")) {
				// "_VERSION_ 2" splits on the space into "_VERSION_" and "2", giving version 2.
				version = Integer.parseInt(header.trim().split(" ")[1]);
			} else {
				in.reset();
				version = 1;
			}
			
			for (int i = 0; i < 20; i++) {
				// Version 1 lines split on single spaces, so their fields cannot contain spaces;
				// version 2 splits on the pilcrow, and split drops the empty field after the
				// trailing one. A missing or short line throws, and the slots already written stay
				// changed.
				String[] row = in.readLine().trim().split(version==1?" ":"\u00B6");
				// Line i goes to the slot with id i + 1.
				updateLayout(i + 1, row[0], row[1], row[2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) { is.close(); }
			} catch (Exception e) { }
		}
	}
	
	public synchronized CharSequence[] listDataFiles() {
		String[] files = context.getFilesDir().list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Keeps only names with no dot and no "UHL", so "CrashDump.txt" is excluded and
				// names given to exportLayout without a dot are listed.
				return (!filename.contains(".") && !filename.contains("UHL"));
			}
		});
		
		if (files == null) {
			// File.list returns null when the directory cannot be read; an empty array keeps the
			// sort and the callers working.
			files = new String[0];
		}
		
		// Natural String order, so uppercase names sort before lowercase ones.
		Arrays.sort(files);
		
		return files;
	}
	
	public synchronized boolean ensureDatabaseCopied() {
		// Copies the prebuilt database from the assets folder if it doesn't exist yet
		
		boolean result = false;
		File dbFile = null;
		InputStream in = null;
		OutputStream out = null;
		
		try {
			// The parent directory is created here because the copy can run before the helper has
			// ever opened a database.
			File dbDir = context.getDatabasePath("GuitarData").getParentFile();
			
			if (!dbDir.exists()) {
				dbDir.mkdirs();
			}
			
			dbFile = context.getDatabasePath("GuitarData");
			
			if (!dbFile.exists()) {
				Log.v("CHORDS", "Copying chords db");
				
				in = context.getAssets().open("GuitarData");
				out = new FileOutputStream(dbFile);

				byte[] buf = new byte[1024];
				int len = in.read(buf);
				// read returns -1 at end of stream, which ends the loop.
				while (len > 0) {
					out.write(buf, 0, len);
					len = in.read(buf);
				}

				out.flush();
				out.close();

				in.close();
			}
			
			// True also when the file already existed; false only when something above threw.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			// A partial copy would pass the exists() check next time, so it is removed.
			try {
				if (out != null) { out.close(); dbFile.delete(); }
				if (in != null) { in.close(); }
			} catch (Exception e2) { }
		}
		
		return result;
	}
	
	private synchronized void ensureDefaultRows() {
		// Ensures the Chords table contains the "Next" row and the disabled-strings row
		
		Cursor c;
		
		c = queryChordByAllFields("X", "Next \u25B6", ">>>>>>");
		
		if (c != null && c.getCount() >= 1) {
			c.close();
		} else {
			if (c != null) { c.close(); }
			insertChord("X", "Next \u25B6", ">>>>>>");
		}
		
		// Looked up by the title in the current language, so a row stored under another language's
		// text does not count.
		c = queryChordByAllFields("X", context.getString(R.string.lea_disabled_strings), "xxxxxx");
		
		if (c != null && c.getCount() >= 1) {
			c.close();
		} else {
			if (c != null) { c.close(); }
			insertChord("X", context.getString(R.string.lea_disabled_strings), "xxxxxx");
		}
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// A file whose stored schema version is below 2 reaches onUpgrade, which empties both
			// tables; open then refills Chords and the layout.
			super(context, "GuitarData", null, 2);
		}

		/**
		 * Runs only for a file with no schema version set; both tables share one column layout.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table Chords (_id integer primary key autoincrement, ChordGroup text not null, Title text not null, Signature text not null);");
			db.execSQL("create table Layout (_id integer primary key autoincrement, ChordGroup text not null, Title text not null, Signature text not null);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("ChordsDbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS Chords");
			db.execSQL("DROP TABLE IF EXISTS Layout");
			onCreate(db);
		}
	}
}
