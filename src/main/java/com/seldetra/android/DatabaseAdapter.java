package com.seldetra.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the single table Fiaba. mDb and mCtx are static, so every instance shares one connection
 * and one context, and opening or closing through any instance affects all of them.
 */
public class DatabaseAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_SECTION = "section";
	public static final String KEY_BODY = "body";
	public static final String KEY_ORIGINALID = "originalid";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_AUTHORID = "authorid";
	public static final String KEY_CREATED = "created";
	public static final String KEY_MODIFIED = "modified";
	public static final String KEY_NEWS = "news"; //bool - 1: new download
	public static final String KEY_FAVOURITE = "favourite"; //bool - 1: preferred
	public static final String KEY_MULTIMEDIA = "multimedia"; //multimedia: 0 text - 1 audio - 2 video
	private static Context mCtx = null;
	private DatabaseHelper mDbHelper;
	private static SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "data.sqlite";
	private static final String DATABASE_TABLE = "Fiaba";
	private static final int DATABASE_VERSION = 64;

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public DatabaseAdapter(Context ctx) {
		// This sets the static context, so the most recently constructed adapter's context is the
		// one every instance uses.
		mCtx = ctx;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public DatabaseAdapter open() throws SQLException { //database write
		// The loop below spins with no delay or timeout until a writable open succeeds, blocking
		// the calling thread meanwhile. mDb is assigned only after it because each probe's close
		// also closes the shared mDb.
		mDbHelper = new DatabaseHelper(mCtx);
		while (isLocked(mDbHelper));
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	//used for database lock test
	private boolean isLocked(DatabaseHelper test) {
	    // Any exception from the open counts as locked. On success the probe is closed again, so
	    // the caller must open its own handle afterwards.
	    boolean locked = false;
	    try { 
	        test.getWritableDatabase();
	        test.close();
	    } catch (Exception ex) {
	        locked = true;
	    } 

	    return locked;
	}
	
	public DatabaseAdapter openReadOnly() throws SQLException { //database read
		mDbHelper = new DatabaseHelper(mCtx);
		while (isLocked(mDbHelper));
		mDb = mDbHelper.getReadableDatabase();
		return this;		
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Create a new fiaba using the given values. If the fiaba is
	 * successfully created return the new rowId for that note, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param title
	 *            the title of the note
	 * @param body
	 *            the body of the note
	 * @return rowId or -1 if failed
	 */
	public long createFiaba(String title, String body, String section, String originalid, 
			String author, String authorid, String creato, String modificato, int news, int favourite, int multimedia) {
		// The section string overrides the multimedia argument. The audio section id gives 1, the
		// video id gives 2, and any other section keeps the value passed in.
		if (section.equals(mCtx.getResources().getString(R.string.idAudio))) {
			multimedia = 1;
		}
		if (section.equals(mCtx.getResources().getString(R.string.idVideo))) {
			multimedia = 2;
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_SECTION, section);
		initialValues.put(KEY_BODY, body);
		initialValues.put(KEY_ORIGINALID, originalid);
		initialValues.put(KEY_AUTHOR, author);
		initialValues.put(KEY_AUTHORID, authorid);		
		initialValues.put(KEY_CREATED, creato);
		initialValues.put(KEY_MODIFIED, modificato);
		initialValues.put(KEY_NEWS, news);
		initialValues.put(KEY_FAVOURITE, favourite);
		initialValues.put(KEY_MULTIMEDIA, multimedia);

		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the fiaba with the given rowId
	 * 
	 * @param rowId
	 *            id of fiaba to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteFiaba(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Delete all fiabas with the given OriginalID
	 * 
	 * @param orig_rowId
	 *            original ID to drop
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteFiabaOriginalID(long orig_rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ORIGINALID + "=" + orig_rowId, null) > 0;
	}
	/**
	 * Delete all fiabas with an OriginalID greater than the given one
	 * 
	 * @param orig_rowId
	 *            original ID above which fiabas are dropped
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteFiabaFrom(long orig_rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ORIGINALID + ">" + orig_rowId, null) > 0;
	}
	/**
	 * Delete all fiabas of a section with an OriginalID greater than the given one
	 * 
	 * @param orig_rowId
	 *            original ID above which fiabas are dropped
	 * @param section
	 *            section the deletion is limited to
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteFiabaFrom(long orig_rowId, int section) {
		return mDb.delete(DATABASE_TABLE, KEY_ORIGINALID + ">" + orig_rowId + " AND " + KEY_SECTION + "=" + section, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all fiabas in the database
	 * 
	 * @return Cursor over all notes
	 */
	public Cursor fetchAllFiaba() {

		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_SECTION,
				KEY_TITLE, KEY_ORIGINALID, KEY_AUTHOR, KEY_AUTHORID, KEY_CREATED, KEY_MODIFIED, KEY_NEWS, KEY_FAVOURITE, KEY_MULTIMEDIA },
				null, null, null, null, null);
	}

	public Cursor fetchAllFiabaSection(int section) {
		String my_where = "";
		String my_orderBy = "created DESC";
		boolean xiaomi_flag = mCtx.getResources().getBoolean(R.bool.xiaomiFlag);
		if (xiaomi_flag) { my_where = KEY_MULTIMEDIA + "=0";}
		// Section 0 lists every row, -1 only favourites, -2 only rows with non-zero multimedia,
		// and any other value one section id, all newest created first. When xiaomiFlag is set
		// each case is further limited to multimedia=0 rows, so -2 then returns no rows.
		switch (section) {
			case 0:
				if (xiaomi_flag) { 
					return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_SECTION,
						KEY_TITLE, KEY_ORIGINALID, KEY_AUTHOR, KEY_AUTHORID, KEY_CREATED, KEY_MODIFIED, KEY_NEWS, KEY_FAVOURITE, KEY_MULTIMEDIA },
						my_where, null, null, null, my_orderBy);
				}
				else {
					return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_SECTION,
						KEY_TITLE, KEY_ORIGINALID, KEY_AUTHOR, KEY_AUTHORID, KEY_CREATED, KEY_MODIFIED, KEY_NEWS, KEY_FAVOURITE, KEY_MULTIMEDIA },
						null, null, null, null, my_orderBy);
				}
			case -1: //favourite
				if (xiaomi_flag) {
					my_where = KEY_FAVOURITE + "=1 AND " + my_where;
				}
				else {
					my_where = KEY_FAVOURITE + "=1";
				}
				return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_SECTION,
					KEY_TITLE, KEY_ORIGINALID, KEY_AUTHOR, KEY_AUTHORID, KEY_CREATED, KEY_MODIFIED, KEY_NEWS, KEY_FAVOURITE, KEY_MULTIMEDIA },
					my_where, null, null, null, my_orderBy);
			case -2: //multimedia
				if (xiaomi_flag) {
					my_where = KEY_MULTIMEDIA + "<>0 AND " + my_where;
				}
				else {
					my_where = KEY_MULTIMEDIA + "<>0";
				}
				return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_SECTION,
						KEY_TITLE, KEY_ORIGINALID, KEY_AUTHOR, KEY_AUTHORID, KEY_CREATED, KEY_MODIFIED, KEY_NEWS, KEY_FAVOURITE, KEY_MULTIMEDIA },
						my_where, null, null, null, my_orderBy);
			default:
				if (xiaomi_flag) {
					// The leading AND is added only when a filter exists. For example, section 3
					// with the flag gives "section=3 AND multimedia=0", and without it just
					// "section=3".
					my_where = " AND " + my_where;
				}
				return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_SECTION,
					KEY_TITLE, KEY_ORIGINALID, KEY_AUTHOR, KEY_AUTHORID, KEY_CREATED, KEY_MODIFIED, KEY_NEWS, KEY_FAVOURITE, KEY_MULTIMEDIA },
					KEY_SECTION + "=" + section + my_where, null, null, null, my_orderBy);
		}
	}

	public Cursor fetchAllFiabaCerca(String cercatitle) {
		String my_where = "";
		String[] my_args = null;
		// An empty search string applies no filter and returns every row. The text is bound as
		// arguments rather than spliced into SQL, but % and _ in it still act as LIKE wildcards.
		if (!"".equals(cercatitle)) {
			my_where = KEY_AUTHOR + " LIKE ? OR " + KEY_TITLE + " LIKE ?";
			my_args = new String[] { "%" + cercatitle + "%", "%" + cercatitle + "%" };
		}
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_SECTION,
				KEY_TITLE, KEY_ORIGINALID, KEY_AUTHOR, KEY_AUTHORID, KEY_CREATED, KEY_MODIFIED, KEY_NEWS, KEY_FAVOURITE, KEY_MULTIMEDIA },
				my_where, my_args, null, null, KEY_MODIFIED + " DESC");
	}
	
	public Cursor fetchAllFiabaTitle(String titolo) {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_SECTION,
				KEY_TITLE, KEY_ORIGINALID, KEY_AUTHOR, KEY_AUTHORID, KEY_CREATED, KEY_MODIFIED, KEY_NEWS, KEY_FAVOURITE, KEY_MULTIMEDIA },
				KEY_TITLE + " LIKE ?", new String[] { "%" + titolo + "%" }, null, null, KEY_MODIFIED + " DESC");
	}

	/**
	 * Return a Cursor positioned at the fiaba that matches the given rowId
	 * 
	 * @param rowId
	 *            id of note to retrieve
	 * @return Cursor positioned to matching note, if found
	 * @throws SQLException
	 *             if fiaba could not be found/retrieved
	 */
	public Cursor fetchFiaba(long rowId) throws SQLException {

		// Unlike the list queries, this one includes body. With no matching row the returned
		// cursor is empty, since moveToFirst has nothing to move to.
		Cursor mCursor =

		mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_SECTION,
				KEY_TITLE, KEY_BODY, KEY_ORIGINALID, KEY_AUTHOR, KEY_AUTHORID, KEY_CREATED, KEY_MODIFIED, KEY_NEWS, KEY_FAVOURITE, KEY_MULTIMEDIA },
				KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	public Cursor fetchFiaba(String field, String search) throws SQLException {
		
		// Matches the section column against field, not against a row id.
		Cursor mCursor =

		mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_SECTION,
				KEY_TITLE, KEY_BODY, KEY_ORIGINALID, KEY_AUTHOR, KEY_AUTHORID, KEY_CREATED, KEY_MODIFIED, KEY_NEWS, KEY_FAVOURITE, KEY_MULTIMEDIA },
				KEY_SECTION + "=?", new String[] { String.valueOf(field) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Return a Cursor data selected by query
	 * 
	 * @param sql
	 * @return Cursor positioned to matching note, if found
	 * @throws SQLException
	 *             if fiaba could not be found/retrieved
	 */
	public Cursor queryFiaba(String sql) {
		
		// Runs the SQL unchanged with no bound arguments. The caller owns the returned cursor and
		// must close it.
		return mDb.rawQuery(sql, null);

	}

	public int maxFiaba(int sectionID) {
		
		// IFNULL turns an empty section into 0, so parseInt never receives null.
		Cursor mCursor = queryFiaba("SELECT IFNULL(MAX(" + KEY_ORIGINALID + "),0) FROM " + DATABASE_TABLE + " WHERE " + KEY_SECTION + "=" + sectionID);
		mCursor.moveToFirst();
		int max = Integer.parseInt(mCursor.getString(0));
		mCursor.close();
		return max;

	}
	
	public String maxFiabaDate() {
		
		Cursor mCursor = queryFiaba("SELECT IFNULL(MAX(" + KEY_MODIFIED + "),0) FROM " + DATABASE_TABLE);
		mCursor.moveToFirst();
		String temp = mCursor.getString(0);
		mCursor.close();
		// Keeps the first 10 characters, so a value shaped "YYYY-MM-DD hh:mm:ss" becomes
		// "YYYY-MM-DD". An empty table yields "0", whose length of 1 returns it unchanged. A
		// stored value from 2 to 9 characters long would throw.
		return (temp.length()>1) ? temp.substring(0, 10) : temp;

	}

	public int getFavourite(int fiabaId) {
		
		// The row must exist, since getString on an empty cursor throws.
		Cursor mCursor = queryFiaba("SELECT " + KEY_FAVOURITE + " FROM " + DATABASE_TABLE + " WHERE " + KEY_ROWID + "=" + fiabaId);
		mCursor.moveToFirst();
		int favourite = Integer.parseInt(mCursor.getString(0));
		mCursor.close();
		return favourite;

	}
	
	/**
	 * Update the fiaba using the details provided. The fiaba to be updated is
	 * specified using the rowId, and it is altered to use the title and body
	 * values passed in
	 * 
	 * @param rowId
	 *            id of fiaba to update
	 * @param title
	 *            value to set fiaba title to
	 * @param body
	 *            value to set fiaba body to
	 * @return true if the fiaba was successfully updated, false otherwise
	 */
	public boolean updateFiaba(long rowId, String title, String body) {
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, title);
		args.put(KEY_BODY, body);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean updateFavourite(long rowId, int isFavourite) {
		ContentValues args = new ContentValues();
		args.put(KEY_FAVOURITE, isFavourite);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean updateNews(long rowId, int isNews) {
		ContentValues args = new ContentValues();
		args.put(KEY_NEWS, isNews);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	// downloads fiabas modified since the newest local one and replaces them locally
	public void db_aggiornaWeb() {		
		// This second adapter's open replaces the shared static mDb, so maxFiabaDate below and the
		// writes through dbHelper use the same connection. Its open and close also close the
		// connection of an adapter opened before, which is opened again at the end.
		boolean wasOpen = mDbHelper != null && mDb.isOpen();
		DatabaseAdapter dbHelper = new DatabaseAdapter(mCtx);
		dbHelper.open();

		String data_last = maxFiabaDate();
		
		try {
			URL url;
			URLConnection urlConnection;
			url = new URL(mCtx.getResources().getString(R.string.par_baseURL) + "/fb-test/android/dbsync_all_new.php?date=" + data_last);
			urlConnection = url.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String str;
			while ((str = in.readLine()) != null) {
				// Each response line must be a complete JSON array. Rows written before an IO or
				// JSON error stay in place, and the remaining entries are skipped.
				JSONArray jdata=new JSONArray(str);
				for(int i=0;i<jdata.length();i++){
					JSONObject e = (JSONObject) jdata.get(i);
					// Deleting by originalid before inserting means a re-sent story replaces the
					// local copy instead of duplicating it. The new row gets news=1 and
					// favourite=0, so a re-sent story loses its favourite mark. A non-numeric id
					// throws NumberFormatException, which neither catch handles.
					dbHelper.deleteFiabaOriginalID(Long.parseLong(e.getString("id")));
					dbHelper.createFiaba(e.getString("title"),e.getString("content"),e.getString("sectionid"),
							e.getString("id"),e.getString("author"),e.getString("authorid"),e.getString("created"),
							e.getString("modified"),1,0,0);
				}
			}
			in.close();

		} catch (IOException e) {
			//downloading error - no internet, nothing to update
		} catch (JSONException je) {
		}

		dbHelper.close();
		if (wasOpen) {
			mDb = mDbHelper.getWritableDatabase();
		}
	}

    public String[] getAuthors() {
		// Grouping by author yields one entry per distinct author, so the array size matches the
		// cursor count.
		Cursor cursor=mDb.query(DATABASE_TABLE, new String[] {KEY_AUTHOR}, null, null, KEY_AUTHOR, null, null);
		String[] result=new String[cursor.getCount()];
		
		int i=0;
	    while (cursor.moveToNext()) {
	        result[i]=cursor.getString(cursor.getColumnIndex(KEY_AUTHOR));
	        i++;
	    }
	    cursor.close();
		  
	    return result;
    }
    
	/**
	 * Ships the database as an asset. Whenever SQLiteOpenHelper would create or upgrade the file,
	 * the bundled copy overwrites it, so raising DATABASE_VERSION replaces all local rows,
	 * favourites included, on the next open.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static File DATABASE_FILE;
		private boolean mInvalidDatabaseFile = false;

		/**
		 * Constructor Takes and keeps a reference of the passed context in
		 * order to access to the application assets and resources.
		 * 
		 * @param context
		 */
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mCtx = context;
			SQLiteDatabase testDatabase=null;
			try {
				// Opening here is what fires onCreate or onUpgrade and sets mInvalidDatabaseFile.
				// The handle is closed before the copy so the file is not overwritten while open.
				testDatabase = getReadableDatabase(); // test if database is ok

				if (testDatabase != null) {
					testDatabase.close();
				}

				DATABASE_FILE = mCtx.getDatabasePath(DATABASE_NAME);

			    if (mInvalidDatabaseFile) {
			        try {
						copyDataBase();
					} catch (IOException e) {
						throw new SQLException("The bundled database could not be copied", e);
					}
			    }
			} catch (SQLiteException e) {
			} finally {
				if (testDatabase != null && testDatabase.isOpen()) {
					testDatabase.close();
				}
			}
		}

		/**
		 * Copies the database file at the specified location over the current
		 * internal application database.
		 * 
		 * */
		private void copyDataBase() throws IOException {

		    InputStream input = null;
		    OutputStream output = null;
		    try {
				AssetManager assets = mCtx.getResources().getAssets();
				input = assets.open(DATABASE_NAME);
				output = new FileOutputStream(DATABASE_FILE);
				copyDB(input, output);
			} catch (IOException e) {
				// The empty file goes, so that the next open creates and copies it again.
				mCtx.deleteDatabase(DATABASE_NAME);
				throw e;
			} finally {
				try {
					if (input != null) {
					input.close();
				}
				} catch (IOException ignore) {}
			    try {
					if (output != null) {
					output.close();
				}
				} catch (IOException ignore) {}
			}

		    setDatabaseVersion();
			mInvalidDatabaseFile = false;
		}

		private void copyDB(InputStream in, OutputStream out) throws IOException {
			// Copies in 1 KB chunks until read returns -1. Closing both streams is left to the
			// caller.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}

		private void setDatabaseVersion() {
			SQLiteDatabase testDatabase = null;
	    	try {
				testDatabase = SQLiteDatabase.openDatabase(DATABASE_FILE.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
				testDatabase.execSQL("PRAGMA user_version = " + DATABASE_VERSION);
			} catch (SQLiteException e) {
			} finally {
				if (testDatabase != null && testDatabase.isOpen()) {
					testDatabase.close();
				}
			}
		}
		
		/**
		 * Closes the database.
		 */
		@Override
		public synchronized void close() {
			// Also closes the static mDb shared by every adapter, not only this helper's own
			// handle.
			if (mDb != null) {
				mDb.close();
			}
			super.close();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// a new empty database was created: mark it to be replaced by the bundled copy
			mInvalidDatabaseFile = true;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// There is no schema migration. Any version change just flags the file for replacement
			// by the bundled copy.
			mInvalidDatabaseFile = true;
		}

	}

}
