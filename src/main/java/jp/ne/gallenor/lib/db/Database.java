/*
 * Maps SQL query results onto plain entity objects by reflection over one shared SQLiteDatabase.
 * open creates a single wrapper and stores it with the database in static fields. query runs raw
 * SQL, then for each row mapRow builds a new object and fills each declared field from the column
 * with the same name. Fields and column names are cached per entity class in static maps.
 * Transactions pass straight to the database, so callers must pair beginTransaction and
 * endTransaction themselves.
 */
package jp.ne.gallenor.lib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.gallenor.lib.exceptions.ApplicationException;

public final class Database {
    /**
     * Shared by all callers; open returns it while it is non-null, and close clears it.
     */
    public static Database instance;
    public static SQLiteDatabase database;
    /**
     * Keyed by entity Class: fieldCache holds Field[] values and columnCache holds String[] column
     * names.
     */
    public static Map fieldCache;
    public static Map columnCache;
    /**
     * Each construction overwrites the static database and starts empty caches.
     */
    public Database(SQLiteDatabase inDatabase)
    {
        database = inDatabase;
        fieldCache = new HashMap();
        columnCache = new HashMap();
    }
    /**
     * Returns the existing wrapper when there is one and ignores inDatabase in that case; after
     * close, the next call wraps the new argument.
     */
    public static Database open(SQLiteDatabase inDatabase) {
        if(instance == null)
        {
            instance = new Database(inDatabase);
        }
        return instance;
    }
    public void beginTransaction()
    {
        database.beginTransaction();
    }
    public void close()
    {
        database.close();
        instance = null;
    }
    public void endTransaction()
    {
        database.endTransaction();
    }
    public void execute(String sql, Object ... bindArgs)
    {
        database.execSQL(sql, bindArgs);
    }
    /**
     * Returns one object per row in cursor order, or an empty list when no rows match; reflection
     * failures surface as ApplicationException, and the cursor is closed on every path.
     */
    public <T> List<T> query(Class<T> type,String sql, String ... bindArgs)
    {
        Cursor cursor = null;
        try
        {
            cursor = database.rawQuery(sql, bindArgs);
            // On an empty result numRows is 0, so the loop never reads the cursor.
            cursor.moveToFirst();
            int numRows = cursor.getCount();
            Field[] fields = getCachedFields(type);
            // Column names come from the first query run for this type and are then reused, so
            // every query mapped to the same class must return the same columns in the same order.
            String columnNames[] = loadColumnNames(type, cursor);
            List<T> result = new ArrayList<>(numRows);
            for(int i = 0; i < numRows; i++)
            {
                result.add((T) mapRow(type, fields, columnNames, cursor));
                cursor.moveToNext();
            }

            return result;
        }
        catch (InstantiationException e) {
            throw new ApplicationException(ApplicationException.PROGRAM_IMPLEMENTS_ERRORS, "InstantiationException from Database.query", e);
        } catch (IllegalAccessException e) {
            throw new ApplicationException(ApplicationException.PROGRAM_IMPLEMENTS_ERRORS, "IllegalAccessException from Database.query", e);
        } finally {
            if(cursor != null)
            {
                cursor.close();
            }
        }
    }
    /**
     * Marks the open transaction for commit; without this call before endTransaction, SQLite rolls
     * the work back.
     */
    public void setTransactionSuccessful()
    {
        database.setTransactionSuccessful();
    }
    /**
     * Reads the declared fields once per class and makes the non-public ones accessible so mapRow
     * can set them; later calls reuse the cached array.
     */
    public final Field[] getCachedFields(Class type)
    {
        Field fields[] = (Field[])fieldCache.get(type);
        if(fields == null)
        {
            fields = type.getDeclaredFields();
            int length = fields.length;
            for(int i = 0; i < length; i++)
            {
                Field f = fields[i];
                int accessFlags = f.getModifiers();
                if(!Modifier.isPublic(accessFlags))
                {
                    f.setAccessible(true);
                }
            }

            fieldCache.put(type, fields);
        }
        return fields;
    }
    /**
     * The class needs a no-arg constructor that newInstance can reach. Each declared field must be
     * String, Integer, Long, Double or byte[]; any other type, including a primitive long, throws
     * ApplicationException. Example: CountEntity with columns [count] sets count from getLong(0).
     */
    public final Object mapRow(Class type, Field fields[], String columnNames[], Cursor cursor)
            throws IllegalAccessException, InstantiationException
    {
        Object row = type.newInstance();
        List list = Arrays.asList(columnNames);
        int length = fields.length;
        for(int i = 0; i < length; i++)
        {
            Field f = fields[i];
            // indexOf gives -1 when no column has the field's name, so every declared field needs
            // a column with the same name.
            int columnIndex = list.indexOf(f.getName());
            // Matching uses the simple type name, so a boxed Long reads as "Long", while a
            // primitive long reads as "long" and falls through to the throwing branch.
            String fieldType = f.getType().getSimpleName();
            if(fieldType.equals("String"))
            {
                f.set(row, cursor.getString(columnIndex));
            }
            else
            if(fieldType.equals("Integer"))
            {
                f.set(row, Integer.valueOf(cursor.getInt(columnIndex)));
            }
            else
            if(fieldType.equals("Long"))
            {
                f.set(row, Long.valueOf(cursor.getLong(columnIndex)));
            }
            else
            if(fieldType.equals("Double"))
            {
                f.set(row, Double.valueOf(cursor.getDouble(columnIndex)));
            }
            else
            if(fieldType.equals("byte[]"))
            {
                f.set(row, cursor.getBlob(columnIndex));
            }
            else
            {
                throw new ApplicationException(ApplicationException.PROGRAM_IMPLEMENTS_ERRORS, "db clumn reflection faild.");
            }
        }

        return row;
    }
    public final String[] loadColumnNames(Class type, Cursor cursor)
    {
        String columnNames[] = (String[])columnCache.get(type);
        if(columnNames == null)
        {
            // Stored only on a cache miss; for this type, later cursors' column names are never
            // read.
            columnNames = cursor.getColumnNames();
            columnCache.put(type, columnNames);
        }
        return columnNames;
    }
}
