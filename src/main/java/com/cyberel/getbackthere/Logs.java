/*
 * Opens the "geologs" SQLite database through SQLiteOpenHelper and holds a single logs table
 * indexed on (ref, time). The int constants give each column's position in the created order,
 * which matches the cursors returned by the SELECT * queries. The no-argument constructor and
 * getInstance take their Context from Application.getContext(), while query methods return open
 * cursors that callers must close.
 */
package com.cyberel.getbackthere;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Logs  extends SQLiteOpenHelper {
	
	/**
	 * These positions equal the column order in onCreate's CREATE TABLE, so they work as indexes
	 * for getInt or getString on SELECT * cursors.
	 */
	public static final int _ID = 0;
	public static final int TIME = 1;
	public static final int REF = 2;
	public static final int AUTHOR = 3;
	public static final int SENSORS = 4;
	public static final int TITLE = 5;
	public static final int DESCRIPTION = 6;
	public static final int URI = 7;
	public static final int DATA = 8;
	public static final int STATUS = 9;

	private static final String DATABASE_NAME = "geologs";
	private static final int DATABASE_VERSION = 1;

	private static Logs singleton = null;

	/**
	 * Builds the helper on the first call and stores it in singleton, which every call returns.
	 */
	public static Logs getInstance(){
		if (singleton == null)
			singleton = new Logs();
        return singleton;      
	}
	
	public Logs(Context context){
	    super(context,DATABASE_NAME,null,DATABASE_VERSION);
	}
	public Logs() {
	    super(Application.getContext(),DATABASE_NAME,null,DATABASE_VERSION);

	}
	@Override protected void finalize () throws Throwable {
		super.finalize(); 
	} 


	@Override
	public void onCreate(SQLiteDatabase db) {
		// Called only when the database file does not exist yet; _id autoincrements, and data
		// holds raw bytes as a BLOB.
		String sql ="CREATE TABLE logs"+
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"time INTEGER, "+
				"ref TEXT, "+
				"author TEXT,"+
				"sensors TEXT, "+
				"title TEXT ,"+
				"description TEXT, "+
				"uri TEXT,"+
				"data BLOB ,"+
				"status TEXT)";


		db.execSQL(sql);
		
		sql="CREATE INDEX logs_ref on logs(ref,time)";
		db.execSQL(sql);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}	
	/**
	 * A null where clause deletes every row; the return value is the number of rows removed.
	 */
	public int deleteAll (){
		SQLiteDatabase db = getWritableDatabase();
	    return db.delete(
	            "logs",
	            null,
	            null
	        );	
	}

	/**
	 * write only selects a writable or a readable database; the query is the same either way, and
	 * "Logs" matches "logs" because SQLite table names ignore case.
	 */
	public Cursor getAll(boolean write){
		Cursor cursor;

		if (write){
			SQLiteDatabase db = getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM Logs", null);	
		}else{
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM Logs", null);			
		}
		return cursor;
	}	
	public Cursor getAllDesc(){
		Cursor cursor;
		SQLiteDatabase db = getReadableDatabase();
		cursor = db.rawQuery("SELECT * FROM Logs ORDER BY _id DESC", null);			
		return cursor;
	}
	/**
	 * _id is the primary key, so the cursor holds zero or one row.
	 */
	public Cursor getById(int id,boolean write){
		Cursor cursor;

		if (write){
			SQLiteDatabase db = getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM Logs WHERE _id="+id, null);	
		}else{
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM Logs WHERE _id="+id, null);			
		}
		return cursor;
	}
    /**
     * Sets only the data column, so the other fields stay null and _id is assigned automatically.
     */
    public void insert(byte[] image) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("data", image);
        Log.e("inserted", "inserted");
        database.insert("logs", null, cv);
     
    }	
}
