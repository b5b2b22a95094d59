// Stand-in for LitePal's LitePal: keeps LitePalSupport rows in the SQLite file litepal.db, one table
// per class (simple name) with an id column and a column per int/long/boolean/float/double/String field.
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class LitePal {
    private static SQLiteOpenHelper helper;

    public static void initialize(Context context) {
        // The file name and version are fixed here, and litepal.xml is not read, unlike LitePal,
        // which takes the database name, version and mapped classes from assets/litepal.xml.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "litepal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The writable database with the table of cls created if missing. */
    public static SQLiteDatabase db(Class<?> cls) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + cls.getSimpleName()
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : columns(cls)) {
            Class<?> t = f.getType();
            sql.append(", ").append(f.getName()).append(t == String.class ? " TEXT"
                    : t == float.class || t == double.class ? " REAL" : " INTEGER");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // A table that already exists is left as it is, so a field added to the class later gets
        // no column; LitePal instead alters its tables when the version in litepal.xml goes up.
        db.execSQL(sql.append(")").toString());
        return db;
    }

    /** Stored fields of cls and its superclasses below LitePalSupport. */
    public static List<Field> columns(Class<?> cls) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = cls; c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                if (!Modifier.isStatic(f.getModifiers()) && (t == int.class || t == long.class || t == boolean.class
                        || t == float.class || t == double.class || t == String.class)) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    /** The row with the lowest id, or null when there is none. */
    public static <T> T findFirst(Class<T> modelClass) {
        try (Cursor c = db(modelClass).query(modelClass.getSimpleName(), null, null, null, null, null, "id", "1")) {
            if (!c.moveToFirst()) return null;
            // Built through the constructor with fewest parameters, given 0/false/null.
            Constructor<?> ctor = null;
            for (Constructor<?> k : modelClass.getDeclaredConstructors())
                if (ctor == null || k.getParameterTypes().length < ctor.getParameterTypes().length) ctor = k;
            Class<?>[] types = ctor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) args[i] = Array.get(Array.newInstance(types[i], 1), 0);
            ctor.setAccessible(true);
            T row = modelClass.cast(ctor.newInstance(args));
            for (Field f : columns(modelClass)) {
                int i = c.getColumnIndex(f.getName());
                Class<?> t = f.getType();
                f.set(row, t == String.class ? c.getString(i) : t == int.class ? (Object) c.getInt(i)
                        : t == long.class ? (Object) c.getLong(i) : t == boolean.class ? (Object) (c.getInt(i) != 0)
                        : t == float.class ? (Object) c.getFloat(i) : (Object) c.getDouble(i));
            }
            Field id = LitePalSupport.class.getDeclaredField("baseObjId");
            id.setAccessible(true);
            id.setLong(row, c.getLong(c.getColumnIndex("id")));
            return row;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
