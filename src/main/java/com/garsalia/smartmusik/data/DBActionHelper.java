package com.garsalia.smartmusik.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Runs a query, insert, delete or update on the given database, using the table and clauses held
 * in a DBParamHelper.
 */
public class DBActionHelper {
	private static final String CLASSTAG = DBActionHelper.class.getSimpleName();

	private SQLiteDatabase db;
	private String TABLE_ORDER_BY = DBInfo.DEFAULT_ORDER_BY;
	/**
	 * Passed as nullColumnHack, so an insert with empty ContentValues still creates a row.
	 */
	private String TABLE_NULL_COLUMN = DBInfo.DEFAULT_NULL_COLUMN;
	
	public DBActionHelper(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * get data list from database
	 * @param pHelper data to complete parameter to get data list
	 * @return cursor of database query
	 */
	public Cursor getList(DBParamHelper pHelper) {
		// When no orderBy is given, rows come back sorted by _id ascending.
		return db.query(pHelper.TABLE_NAME, pHelper.columns,
				pHelper.selection, pHelper.selectionArgs, pHelper.groupBy,
				pHelper.having, (pHelper.orderBy == null ? TABLE_ORDER_BY : pHelper.orderBy), pHelper.limit);
	}

	/**
	 * add data list into database
	 * @param pHelper data to complete parameter to add data list
	 * @return true means add operation success
	 */
	public boolean addList(DBParamHelper pHelper) {
		// A non-null valuesarr takes precedence and values is ignored; an empty array inserts
		// nothing and returns true.
		if (pHelper.valuesarr != null) {
			for (int i=0; i<pHelper.valuesarr.length; i++) {
				// Stops at the first failed insert; rows inserted before it stay in the table.
				if (!(db.insert(pHelper.TABLE_NAME,	TABLE_NULL_COLUMN, pHelper.valuesarr[i]) != -1)) {
					return false;
				}
			}
			return true;
		} else {
			if (db.insert(pHelper.TABLE_NAME,	TABLE_NULL_COLUMN, pHelper.values) != -1) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * delete data list from database
	 * @param pHelper data to complete parameter to delete data list
	 * @return true means delete operation success
	 */
	public boolean delList(DBParamHelper pHelper) {
		// A where clause of "1" deletes every row and still returns the row count; false also
		// means nothing matched.
		if (db.delete(pHelper.TABLE_NAME,
				(pHelper.whereClause == null ? "1" : pHelper.whereClause),
				pHelper.whereArgs) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * update data list in database
	 * @param values data to value update
	 * @param pHelper data to complete parameter to update data list
	 * @return true means update operation success
	 */
	public boolean updateList(ContentValues values, DBParamHelper pHelper) {
		// A null whereClause updates every row; false means no row changed.
		if (db.update(pHelper.TABLE_NAME, values, pHelper.whereClause, pHelper.whereArgs) != 0) {
			return true;
		} else {
			return false;
		}
	}
}
