/*
 * Stands in for LitePal's org.litepal.crud.DataSupport (the LitePal library is not available).
 * A small replacement written for this project: model classes extend it and are kept in the app's
 * SQLite database (org.litepal.tablemanager.Connector), one table per model class named after the
 * class, with an "id" column and one column for each non-static, non-transient field.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.tablemanager.Connector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class DataSupport {

	// the row's id once saved, 0 before; transient, so it is no column and Gson leaves it out
	transient long rowId;

	/** The first row of the model's table, or null when the table is empty. */
	public static synchronized <T> T findFirst(Class<T> modelClass) {
		List<T> list = query(modelClass, null, null, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	/** The rows with the given ids, or every row when no id is given, in the order they were saved. */
	public static synchronized <T> List<T> findAll(Class<T> modelClass, long... ids) {
		if (ids.length == 0) {
			return query(modelClass, null, null, null);
		}
		StringBuilder where = new StringBuilder("id in (");
		String[] args = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			where.append(i == 0 ? "?" : ",?");
			args[i] = String.valueOf(ids[i]);
		}
		where.append(")");
		return query(modelClass, where.toString(), args, null);
	}

	/**
	 * Deletes the rows matching conditions[0] (a where clause with ? placeholders, whose values
	 * are the other elements), or every row when no condition is given. Returns how many went.
	 */
	public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
		SQLiteDatabase db = Connector.getDatabase();
		String where = conditions.length > 0 ? conditions[0] : null;
		String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
		return db.delete(table(db, modelClass), where, args);
	}

	/** Inserts the models not saved yet and updates the rows of those already saved. */
	public static synchronized <T extends DataSupport> void saveAll(Collection<T> collection) {
		SQLiteDatabase db = Connector.getDatabase();
		db.beginTransaction();
		try {
			for (T model : collection) {
				String table = table(db, model.getClass());
				ContentValues values = new ContentValues();
				for (Field f : fields(model.getClass())) {
					put(values, f.getName(), f.get(model));
				}
				if (model.rowId > 0 && db.update(table, values, "id = ?",
						new String[] { String.valueOf(model.rowId) }) > 0) {
					continue;
				}
				model.rowId = db.insertOrThrow(table, null, values);
			}
			db.setTransactionSuccessful();
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			db.endTransaction();
		}
	}

	private static <T> List<T> query(Class<T> modelClass, String where, String[] args, String limit) {
		SQLiteDatabase db = Connector.getDatabase();
		List<Field> fields = fields(modelClass);
		List<T> list = new ArrayList<T>();
		Cursor c = db.query(table(db, modelClass), null, where, args, null, null, "id", limit);
		try {
			Constructor<T> constructor = modelClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (c.moveToNext()) {
				T model = constructor.newInstance();
				for (Field f : fields) {
					f.set(model, get(c, c.getColumnIndexOrThrow(f.getName()), f.getType()));
				}
				if (model instanceof DataSupport) {
					((DataSupport) model).rowId = c.getLong(c.getColumnIndexOrThrow("id"));
				}
				list.add(model);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	/** Makes the model's table if it is not there yet and returns its name. */
	private static String table(SQLiteDatabase db, Class<?> modelClass) {
		StringBuilder sql = new StringBuilder("create table if not exists ")
				.append(modelClass.getSimpleName())
				.append(" (id integer primary key autoincrement");
		for (Field f : fields(modelClass)) {
			sql.append(", ").append(f.getName()).append(' ').append(columnType(f.getType()));
		}
		db.execSQL(sql.append(")").toString());
		return modelClass.getSimpleName();
	}

	/** The persisted fields: those of the model class and its superclasses below DataSupport. */
	private static List<Field> fields(Class<?> modelClass) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
						|| columnType(f.getType()) == null) {
					continue;
				}
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static String columnType(Class<?> t) {
		if (t == String.class) {
			return "text";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == short.class || t == Short.class || t == boolean.class || t == Boolean.class) {
			return "integer";
		}
		if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
			return "real";
		}
		return null;
	}

	private static void put(ContentValues values, String name, Object v) {
		if (v == null) {
			values.putNull(name);
		} else if (v instanceof Boolean) {
			values.put(name, (Boolean) v ? 1 : 0);
		} else if (v instanceof Double || v instanceof Float) {
			values.put(name, ((Number) v).doubleValue());
		} else if (v instanceof Number) {
			values.put(name, ((Number) v).longValue());
		} else {
			values.put(name, v.toString());
		}
	}

	private static Object get(Cursor c, int i, Class<?> t) {
		// a NULL reads as null into an object field, and as 0 or false into a primitive one
		if (c.isNull(i) && !t.isPrimitive()) {
			return null;
		}
		if (t == String.class) {
			return c.getString(i);
		} else if (t == boolean.class || t == Boolean.class) {
			return c.getLong(i) != 0;
		} else if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		} else if (t == long.class || t == Long.class) {
			return c.getLong(i);
		} else if (t == short.class || t == Short.class) {
			return c.getShort(i);
		} else if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		}
		return c.getFloat(i);
	}
}
