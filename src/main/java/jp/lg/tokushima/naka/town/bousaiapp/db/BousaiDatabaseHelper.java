/*
 * Opens the app database under the fixed name in databaseName, passing it and the number 10 to the
 * DatabaseHelper base constructor.
 */
package jp.lg.tokushima.naka.town.bousaiapp.db;

import android.content.Context;

import jp.ne.gallenor.lib.helpers.DatabaseHelper;

public class BousaiDatabaseHelper extends DatabaseHelper {
	public static final String databaseName = "BousaiDatabaseHelper";

	public BousaiDatabaseHelper(Context context) {
		super(context, databaseName, 10);
	}

}
