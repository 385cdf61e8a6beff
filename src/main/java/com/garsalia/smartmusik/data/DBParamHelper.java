/*
 * Holds one database operation's table name, query clauses, values and where clause in public
 * fields. A caller fills only the fields its operation uses, and calls clearAllParam before
 * reusing the object so that no value from an earlier operation carries over.
 */
package com.garsalia.smartmusik.data;

import android.content.ContentValues;

/**
 * The table, clauses and values of one database operation, handed to DBActionHelper.
 */
public class DBParamHelper {
	public String TABLE_NAME;

	// query
	public String[] columns;
	public String selection;
	public String[] selectionArgs;
	public String groupBy;
	public String having;
	public String orderBy;
	public String limit;

	// insert and update
	public ContentValues values;
	public ContentValues[] valuesarr;

	// update and delete
	public String whereClause;
	public String[] whereArgs;

	// reset every field before the next operation
	public void clearAllParam() {
		TABLE_NAME = null;
		columns = null;
		selection = null;
		selectionArgs = null;
		groupBy = null;
		having = null;
		orderBy = null;
		limit = null;
		values = null;
		valuesarr = null;
		whereClause = null;
		whereArgs = null;
	}
}
