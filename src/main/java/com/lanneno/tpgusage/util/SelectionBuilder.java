/*
 * A builder is filled by table() and where() calls and then used by query, update or delete, each
 * of which reads the current table, clause and argument list. Clauses and arguments only
 * accumulate, so each call adds to what earlier calls built.
 */
package com.lanneno.tpgusage.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the table and WHERE clause of a query, update or delete. Each where() clause is ANDed
 * with the others, and its arguments stay bound as parameters.
 */
public class SelectionBuilder {
    private String mTable = null;
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * A null or empty selection adds nothing.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from leaking. For example, where("a=? OR
        // b=?", "1", "2") followed by where("_id=?", "5") gives (a=? OR b=?) AND (_id=?) with
        // arguments 1, 2, 5, in placeholder order.
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    /**
     * With no clause this is empty, which SQLiteDatabase treats as no WHERE, so the operation
     * covers every row of the table.
     */
    private String getSelection() {
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String sortOrder) {
        return db.query(mTable, projection, getSelection(), getSelectionArgs(), null, null,
                sortOrder);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
