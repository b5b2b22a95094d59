// Stand-in for LitePal's LitePalSupport: save() inserts the object as a row the first time and
// updates that row afterwards.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;

public class LitePalSupport {
    /** Row id once saved or loaded, 0 before; not a column. */
    protected long baseObjId;

    public boolean save() {
        SQLiteDatabase db = LitePal.db(getClass());
        ContentValues cv = new ContentValues();
        try {
            for (Field f : LitePal.columns(getClass())) {
                Object v = f.get(this);
                String k = f.getName();
                if (v == null) cv.putNull(k);
                else if (v instanceof String) cv.put(k, (String) v);
                else if (v instanceof Boolean) cv.put(k, (Boolean) v);
                else if (v instanceof Float || v instanceof Double) cv.put(k, ((Number) v).doubleValue());
                else cv.put(k, ((Number) v).longValue());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String table = getClass().getSimpleName();
        if (baseObjId > 0)
            return db.update(table, cv, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0;
        baseObjId = db.insert(table, null, cv);
        return baseObjId > 0;
    }
}
