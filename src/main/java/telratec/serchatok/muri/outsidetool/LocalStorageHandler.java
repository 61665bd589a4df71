package telratec.serchatok.muri.outsidetool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of chat messages. get(rnum) gives a room's rows in the order they were added,
 * with the columns _id, rnum, sender, message, redate, read. Each call opens the database, so the
 * handler stays usable after close().
 */
public class LocalStorageHandler extends SQLiteOpenHelper {

	public LocalStorageHandler(Context context) {
		super(context, "chat.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY AUTOINCREMENT, rnum TEXT, sender TEXT, message TEXT, redate TEXT, read TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(String sender, String rnum, String message, String redate, String read) {
		ContentValues values = new ContentValues();
		values.put("rnum", rnum);
		values.put("sender", sender);
		values.put("message", message);
		values.put("redate", redate);
		values.put("read", read);
		getWritableDatabase().insert("chat", null, values);
	}

	// String.valueOf: a room that was never created has a null rnum, which selection arguments refuse.
	public Cursor get(String rnum) {
		return getWritableDatabase().query("chat", null, "rnum=?", new String[] { String.valueOf(rnum) }, null, null, "_id");
	}

	/** Marks my messages in the room as read by the partner. */
	public void updateRead(String rnum, String myIdx) {
		setRead("rnum=? AND sender=?", rnum, myIdx);
	}

	/** Marks the partner's messages in the room as read by me. */
	public void updateReadOther(String rnum, String myIdx) {
		setRead("rnum=? AND sender<>?", rnum, myIdx);
	}

	private void setRead(String where, String rnum, String myIdx) {
		ContentValues values = new ContentValues();
		values.put("read", "1");
		getWritableDatabase().update("chat", values, where, new String[] { String.valueOf(rnum), String.valueOf(myIdx) });
	}

	public void deleteChatroom(String rnum) {
		getWritableDatabase().delete("chat", "rnum=?", new String[] { String.valueOf(rnum) });
	}

	public void deleteAll() {
		getWritableDatabase().delete("chat", null, null);
	}
}
