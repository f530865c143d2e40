/*
 * Reads rows from one shared SQLiteDatabase into new entity objects using reflection, and passes
 * execSQL and transaction calls straight through. open keeps a single static wrapper. query runs
 * the SQL, gets the class's cached fields and column names, and calls mapRow for each row, which
 * matches fields to columns by name. The database handle, the wrapper and both caches are static,
 * so every caller sees the same state until close.
 */
package jp.ne.gallenor.lib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.gallenor.lib.exceptions.ApplicationException;

public final class LibDatabase {
    /**
     * Non-null between open and close; open returns this object instead of building a new one.
     */
    public static LibDatabase instance;
    public static SQLiteDatabase database;
    /**
     * Per-class caches: fieldCache maps a Class to its Field[], and columnCache maps it to its
     * column names.
     */
    public static Map fieldCache;
    public static Map columnCache;

    /**
     * Transactions are not tracked here: callers begin, call setTransactionSuccessful on success,
     * and must follow every begin with endTransaction.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void close() {
        database.close();
        instance = null;
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public void execute(String sql, Object... bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    /**
     * Never returns null, since an empty result gives an empty list. Instantiation and access
     * failures are rethrown as ApplicationException, and the cursor is closed whether or not
     * mapping succeeds.
     */
    @NonNull
    public <T> List<T> query(Class<T> type, String sql, String... bindArgs) {
        Cursor cursor = null;
        List<T> result;
        try {
            cursor = database.rawQuery(sql, bindArgs);
            cursor.moveToFirst();
            // numRows drives the loop, so moveToNext is called once per row, after that row is
            // mapped.
            int numRows = cursor.getCount();
            Field[] fields = getCachedFields(type);
            // Once a class has been queried, its column names come from columnCache, so all
            // queries for one class must keep the same columns in the same order.
            String[] columnNames = loadColumnNames(type, cursor);
            result = new ArrayList<>(numRows);
            for (int i = 0; i < numRows; i++) {
                result.add((T) mapRow(type, fields, columnNames, cursor));
                cursor.moveToNext();
            }
        } catch (InstantiationException e) {
            throw new ApplicationException(ApplicationException.PROGRAM_IMPLEMENTS_ERRORS, "InstantiationException from Database.query", e);
        } catch (IllegalAccessException e) {
            throw new ApplicationException(ApplicationException.PROGRAM_IMPLEMENTS_ERRORS, "IllegalAccessException from Database.query", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * Replaces the static database and clears both caches on every call.
     */
    public LibDatabase(SQLiteDatabase inDatabase) {
        database = inDatabase;
        fieldCache = new HashMap();
        columnCache = new HashMap();
    }

    /**
     * A second open before close returns the first wrapper and ignores the new inDatabase.
     */
    public static LibDatabase open(SQLiteDatabase inDatabase) {
        if (instance == null) {
            instance = new LibDatabase(inDatabase);
        }
        return instance;
    }

    /**
     * Calls setAccessible only on non-public fields, since public ones can be set directly; the
     * array is then cached per class.
     */
    public final Field[] getCachedFields(Class type) {
        Field[] fields = (Field[]) fieldCache.get(type);
        if (fields == null) {
            fields = type.getDeclaredFields();
            int length = fields.length;
            for (int i = 0; i < length; i++) {
                Field f = fields[i];
                int accessFlags = f.getModifiers();
                if (!Modifier.isPublic(accessFlags)) {
                    f.setAccessible(true);
                }
            }
            fieldCache.put(type, fields);
        }
        return fields;
    }

    /**
     * Creates the row with the no-arg constructor, then sets every declared field. Example: an
     * Integer field named area_id found at column index 2 gets Integer.valueOf(cursor.getInt(2)).
     */
    public final Object mapRow(Class type, Field fields[], String columnNames[], Cursor cursor)
            throws IllegalAccessException, InstantiationException {
        Object row = type.newInstance();
        List list = Arrays.asList(columnNames);
        int length = fields.length;
        for (int i = 0; i < length; i++) {
            Field f = fields[i];
            // Gives -1 when the field name is not among the columns, so each field must be
            // selected by that name.
            int columnIndex = list.indexOf(f.getName());
            String fieldType = f.getType().getSimpleName();
            if (fieldType.equals("String")) {
                f.set(row, cursor.getString(columnIndex));
            } else if (fieldType.equals("Integer")) {
                f.set(row, Integer.valueOf(cursor.getInt(columnIndex)));
            } else if (fieldType.equals("Long")) {
                f.set(row, Long.valueOf(cursor.getLong(columnIndex)));
            } else if (fieldType.equals("Double")) {
                f.set(row, Double.valueOf(cursor.getDouble(columnIndex)));
            } else if (fieldType.equals("byte[]")) {
                f.set(row, cursor.getBlob(columnIndex));
            } else {
                // Reached for any type outside the five handled, such as a primitive int or a
                // Boolean.
                throw new ApplicationException(ApplicationException.PROGRAM_IMPLEMENTS_ERRORS, "db clumn reflection faild.");
            }
        }

        return row;
    }

    public final String[] loadColumnNames(Class type, Cursor cursor) {
        String columnNames[] = (String[]) columnCache.get(type);
        if (columnNames == null) {
            // Taken from the first cursor seen for this class only.
            columnNames = cursor.getColumnNames();
            columnCache.put(type, columnNames);
        }
        return columnNames;
    }
}
