package telratec.serchatok.muri.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import telratec.serchatok.muri.R;
import telratec.serchatok.muri.gcm.GCMBroadcastReceiver;
import telratec.serchatok.muri.outsidetool.LocalStorageHandler;

/**
 * Adapter for the chat room rows: the partner's name, and the last message, its time and the
 * unread count read from the local store each time a row is drawn.
 */
public class Helper_ChatList extends BaseAdapter {
	private Context context;
	private final ArrayList<HashMap<Object, Object>> al;
	private String myIdx;
	private LocalStorageHandler localstoragehandler;

	public Helper_ChatList(Context context, String myIdx, String myUsername, ArrayList<HashMap<Object, Object>> al) {
		this.context = context;
		this.myIdx = myIdx;
		this.al = al;
		localstoragehandler = new LocalStorageHandler(context);
	}

	public int getCount() {
		return al.size();
	}

	public Object getItem(int position) {
		return al.get(position);
	}

	public long getItemId(int position) {
		return 0L;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.new_listitem_chatlist, parent, false);
		}
		HashMap<Object, Object> hm = al.get(position);

		// The partner is whichever side is not the signed-in user.
		String nameKey = hm.get("useridx").toString().equals(myIdx) ? "othername" : "username";
		((TextView) convertView.findViewById(R.id.chat_name)).setText(hm.get(nameKey).toString());

		String message = "", time = "";
		int unread = 0;
		Cursor cursor = localstoragehandler.get(hm.get("rnum").toString());
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			message = cursor.getString(3);
			time = cursor.getString(4);
			if (cursor.getString(5).equals("0") && !cursor.getString(2).equals(myIdx)) {
				unread++;
			}
		}
		cursor.close();

		message = GCMBroadcastReceiver.label(message, message);
		((TextView) convertView.findViewById(R.id.chat_message)).setText(message);
		((TextView) convertView.findViewById(R.id.chat_time)).setText(time);
		((TextView) convertView.findViewById(R.id.chat_unread)).setText(unread > 0 ? String.valueOf(unread) : "");
		return convertView;
	}
}
