package telratec.serchatok.muri.outsidetool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Hands objects between screens of one process: put gives a key, pop gives the object once. An
 * unknown or used key gives an empty list, as the callers read lists.
 */
public class CustomDataHolder {

	private static final HashMap<String, Object> data = new HashMap<String, Object>();

	public static synchronized String putDataHolder(Object object) {
		String id = UUID.randomUUID().toString();
		data.put(id, object);
		return id;
	}

	public static synchronized Object popDataHolder(String id) {
		Object object = data.remove(id);
		return object != null ? object : new ArrayList<HashMap<Object, Object>>();
	}
}
