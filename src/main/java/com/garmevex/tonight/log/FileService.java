/*
 * Stores the in-memory log list as one serialized file and reads it back. The constructor picks
 * the directory once: a folder on external storage when it is mounted, otherwise the app cache. If
 * the folder cannot be created, it falls back to the cache. persistLogs, readLogs and deleteLog
 * all use the same logs.txt file in that directory, so each write replaces the previous contents
 * and a read returns what the last successful write stored.
 */
package com.garmevex.tonight.log;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

public class FileService {

	private Context context;
	public static final String LOG_FILE = "logs";

	private File logDir;

	public FileService(Context context) {
		this.context = context;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 已经挂载SD卡
			logDir = new File(Environment.getExternalStorageDirectory(), "/garmevex/logs");
		} else {
			// 没有SD卡，使用程序CACHE目录
			logDir = context.getCacheDir();
		}
		// Only a missing folder is created. If mkdirs fails, the cache directory is used instead.
		if (!logDir.exists()) {
			boolean result = logDir.mkdirs();
			if (!result) {
				// 如果建立失败，则使用Cache目录
				logDir = context.getCacheDir();
				if (!logDir.exists())
					logDir.mkdirs();
			}
		}
	}

	public void persistLogs(LinkedList<ClientLog.LogBodyItem> logs) {
		FileOutputStream outputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			File saveFile = new File(logDir, LOG_FILE + ".txt");
			// Opening the file truncates it, so each call rewrites the whole list. Write errors
			// are dropped and the caller gets no signal.
			outputStream = new FileOutputStream(saveFile);
			objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(logs);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			// The object stream is closed before the file stream it wraps.
			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (IOException e) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public LinkedList<ClientLog.LogBodyItem> readLogs() {
		FileInputStream inputStream = null;
		ObjectInputStream objectInputStream = null;
		// Stays null when the file is missing, cannot be read or holds an unexpected class, so
		// callers must handle a null result.
		LinkedList<ClientLog.LogBodyItem> logs = null;
		File saveFile = new File(logDir, LOG_FILE + ".txt");
		try {
			inputStream = new FileInputStream(saveFile);
			// resolveClass admits only LinkedList, LogBodyItem and String. Any other class name in
			// the stream throws InvalidClassException, which the IOException handler catches, and
			// the method then returns null.
			objectInputStream = new ObjectInputStream(inputStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!LinkedList.class.getName().equals(name)
							&& !ClientLog.LogBodyItem.class.getName().equals(name)
							&& !String.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in log file");
					}
					return super.resolveClass(desc);
				}
			};
			logs = (LinkedList<ClientLog.LogBodyItem>) objectInputStream.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (objectInputStream != null)
				try {
					objectInputStream.close();
				} catch (IOException e) {
				}
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
				}
		}
		return logs;
	}

	public boolean deleteLog() {
		File saveFile = new File(logDir, LOG_FILE + ".txt");
		// Returns false when the file does not exist or cannot be removed.
		return saveFile.delete();
	}

}
