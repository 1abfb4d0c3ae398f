// Stand-in for the SAF framework (cn.salesuite.saf): a wrapper over one SharedPreferences file; edits wait for save().
package cn.salesuite.saf.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BasePrefs {

	private final SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	protected BasePrefs(Context context, String prefsName) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor editor() {
		if (editor == null) {
			editor = prefs.edit();
		}
		return editor;
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		editor().putString(key, value);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		editor().putBoolean(key, value);
	}

	/** Stores a Serializable as Base64 of its Java serialisation. */
	public void putObject(String key, Object value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			editor().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
		} catch (IOException e) {
			throw new IllegalArgumentException("not serialisable: " + key, e);
		}
	}

	/** The stored object, or null if absent or unreadable. */
	public Object getObject(String key) {
		String s = prefs.getString(key, null);
		if (s == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public void remove(String key) {
		editor().remove(key);
	}

	public void clear() {
		editor().clear();
	}

	public void save() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}
}
