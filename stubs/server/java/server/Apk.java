// Stand-in for the app's backend, run on this machine: see the README.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONObject;

/**
 * The /apk/ handler: the upgrade package that config.json's version offers, a zip whose manifest
 * names the offered version; null for any other path.
 */
public class Apk {
	public static byte[] zip(BackendServer s, String path) throws IOException {
		JSONObject version = ((JSONObject) s.data("config.json")).getJSONObject("version");
		if (!path.equals(version.getString("upgradeUrl")))
			return null;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bo)) {
			ZipEntry manifest = new ZipEntry("AndroidManifest.xml");
			manifest.setTime(0L); // the same bytes for the same offer
			zip.putNextEntry(manifest);
			// A plain-text manifest, no code and no signature: Android cannot install this, unlike
			// a real upgrade APK.
			zip.write(("<manifest package=\"com.garmevex.tonight\" versionCode=\"" + version.getString("versionCode")
					+ "\">\n" + version.getString("versionDesc") + "\n</manifest>\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bo.toByteArray();
	}
}
