package org.droidparts.persist.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.droidparts.model.Entity;
import org.droidparts.persist.sql.stmt.Select;

/**
 * Stand-in for droidparts (not served here): stores entities in the table named after the class in
 * snake case (KeyVal: key_val), one column per public String field; the id is _id.
 */
public class EntityManager<E extends Entity> {
    private final Class<E> cls;
    private final SQLiteDatabase db;
    private final String table;
    private final List<Field> fields = new ArrayList<>();

    public EntityManager(Class<E> cls, Context ctx, SQLiteDatabase db) {
        this.cls = cls;
        this.db = db;
        this.table = cls.getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
        for (Field f : cls.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("id")) {
                fields.add(f);
            }
        }
    }

    public Select select() {
        return new Select();
    }

    /** The first match, or null. */
    public E readFirst(Select select) {
        try (Cursor c = db.query(table, null, select.getSelection(), select.getArgs(), null, null, "_id", "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            E e = cls.newInstance();
            e.id = c.getLong(c.getColumnIndexOrThrow("_id"));
            for (Field f : fields) {
                int i = c.getColumnIndexOrThrow(f.getName());
                f.set(e, c.isNull(i) ? null : c.getString(i));
            }
            return e;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Inserts an entity with no id yet (and sets its id), else updates its row. */
    public boolean createOrUpdate(E e) {
        ContentValues cv = new ContentValues();
        try {
            for (Field f : fields) {
                Object v = f.get(e);
                if (v == null) {
                    cv.putNull(f.getName());
                } else {
                    cv.put(f.getName(), v.toString());
                }
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        if (e.id > 0) {
            return db.update(table, cv, "_id = ?", new String[] {String.valueOf(e.id)}) == 1;
        }
        e.id = db.insert(table, null, cv);
        return e.id != -1;
    }
}
