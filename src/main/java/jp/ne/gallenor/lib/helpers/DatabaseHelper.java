/*
 * Creates and rebuilds an SQLite database from SQL script files bundled in the app's assets.
 * onCreate runs every script under sql/create, and onUpgrade runs those under sql/drop, then calls
 * onCreate to build the schema again. executeScripts lists a folder, reads each file as UTF-8 text
 * through readStream, splits it on semicolons and runs each non-blank piece inside one
 * transaction.
 */
package jp.ne.gallenor.lib.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.ne.gallenor.lib.utils.LogUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
    public Context context;

    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        this.context = context;
    }

    /**
     * Files run in the order AssetManager.list returns them. Splitting happens at every semicolon,
     * so a statement must not contain a semicolon of its own, such as one inside a quoted string.
     */
    public final void executeScripts(SQLiteDatabase db, String path) throws IOException {
        LogUtils.dMethodName();
        AssetManager as = context.getResources().getAssets();

        try {
            db.beginTransaction();

            // list script files
            String[] sqlFiles = as.list(path);
            LogUtils.d(path);

            // filenames
            for (int i = 0; i < sqlFiles.length; i++) {
                LogUtils.d(sqlFiles[i]);
                InputStream in = as.open(path + "/" + sqlFiles[i]);
                String execSqls = readStream(in);
                String[] sqlSplit = execSqls.split(";");
                // sql statement
                for (int j = 0; j < sqlSplit.length; j++) {
                    LogUtils.d("execSql = " + sqlSplit[j]);
                    // The text after the final semicolon is usually just a newline, so blank
                    // pieces are skipped rather than passed to execSQL.
                    if (!sqlSplit[j].trim().isEmpty()) {
                        db.execSQL(sqlSplit[j]);
                    }
                }
            }

            // Reached only when every file was read and every statement ran. If reading fails, the
            // IOException is logged and endTransaction rolls back whatever already ran.
            db.setTransactionSuccessful();
        } catch (IOException ex) {
            LogUtils.d(ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public final String readStream(InputStream inputStream) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder readText = new StringBuilder();
            String text;

            while ((text = br.readLine()) != null) {
                // readLine strips line endings, so each line gets a newline back; this also stops
                // a "--" comment from running into the next line once the lines are joined.
                readText.append(text + "\n");
            }

            return readText.toString();
        } finally {
            if (br != null) br.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtils.dMethodName();
        try {
            executeScripts(db, "sql/create");
        } catch (IOException e) {
            LogUtils.d(e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.dMethodName();
        try {
            executeScripts(db, "sql/drop");
        } catch (IOException e) {
            LogUtils.d(e.getMessage());
        }

        // Runs after the drop scripts, so whatever they removed is recreated from sql/create.
        onCreate(db);
    }
}
