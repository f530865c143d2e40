/*
 * Builds a DatabaseHelper from the given context, the fixed name in databaseName, and the value
 * 13.
 */
package jp.ne.gallenor.lib.db;

import android.content.Context;

import jp.ne.gallenor.lib.helpers.DatabaseHelper;

public class LibDatabaseHelper extends DatabaseHelper {
    public static final String databaseName = "LibDatabaseHelper";

    public LibDatabaseHelper(Context context) {
        super(context, databaseName, 13);
    }
}
