package com.garbero.android.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of this class is to allow easy communication between the ui
 * process and background process for a single variable. The variable can be any
 * object that implements java.io.Serializable.
 * 
 * After creating an instance of this object with the proper key, the variable
 * can be loaded/managed via the init() uninit() read() write() and
 * addOnDataChangedListener() methods
 * 
 */
public class InterprocessPreferences {

	private static final String TAG = InterprocessPreferences.class.getSimpleName();
	File file;
	long lastModified;
	List<OnDataChangedListener> listeners = new ArrayList<OnDataChangedListener>();

	/**
	 * Interface used for notifying when data in preferences changed (ie another
	 * process changed it)
	 */
	public interface OnDataChangedListener {
		public void dataChanged(Object data);
	}

	/**
	 * Constructs an instance for a variable whose key is <key> using the
	 * Context from <con>. The variable is stored in a file in the cache
	 * directory; it is not usable via the androind.content.SharedPreferences
	 * class.
	 */
	public InterprocessPreferences(Context con, String key) {
		File dir = con.getCacheDir();
		file = new File(dir, key);
		try {
			// createNewFile leaves an existing file and its contents alone. lastModified is taken
			// afterwards, so the watcher reports only later changes. Failures are only logged, and
			// the instance is still created.
			file.createNewFile();
			lastModified = file.lastModified();
			if (!file.isFile()) {
				throw new IOException("not a file problem");
			}
			if (!file.canRead()) {
				throw new IOException("nonreadable file problem");
			}
			if (!file.canWrite()) {
				throw new IOException("nonwritable file problem");
			}
			if (!file.exists()) {
				throw new IOException("nonexisting file problem");
			}
		} catch (IOException e) {
			Log.e(TAG, "create preferences file", e);
		}
	}

	private Object object;

	/**
	 * Starts a watcher thread that reads the variable and calls listeners
	 * whenever the variable changes
	 */
	public void init() {
		// Polls once per second. An interrupt does not end the loop; it stops only when uninit()
		// has set file to null.
		Thread observe = new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// All instances in this process share the class object as lock, but it does
					// not exclude other processes. Listeners run on this thread while the lock is
					// held.
					synchronized (InterprocessPreferences.class) {
						if (file == null) {
							break;

						} else {
							if (file.lastModified() != lastModified) {
								lastModified = file.lastModified();
								Object newObject = null;
								try {
									newObject = readInternal();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// A newly written value equal to the cached one changes the time
								// stamp but notifies no one.
								if (
								// the stored value differs from the known one
								((newObject == null && object != null) || (newObject != null && !newObject
										.equals(object)))) {
									object = newObject;
									for (OnDataChangedListener listener : new ArrayList<OnDataChangedListener>(listeners)) {
										listener.dataChanged(object);
									}
								}
							} else {
								continue;
							}
						}
					}
				}
			}
		};
		observe.start();
	}

	/**
	 * Deletes the file, which also stops the watcher thread (and stops
	 * detecting changes in the variable)
	 */
	public void uninit() {
		Log.e(TAG, "interprocess preferences uninit");
		synchronized (InterprocessPreferences.class) {
			file.delete();
			file = null;
		}
	}

	/**
	 * stores the java.io.Serializable object <ob> in the cache directory of the
	 * application. This is stored in a file, which can then be read by the
	 * other process.
	 */
	public void write(Object ob) {
		synchronized (InterprocessPreferences.class) {
			// Makes a single attempt while holding the class lock; a failed write is logged and not repeated.
			while (true) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
					oos.writeObject(ob);
					oos.close();
					break;
				} catch (IOException e) {
					Log.e(TAG, "write error", e);
					break;
				} finally {
					closeQuietly(fos);
				}
			}
		}
	}

	/**
	 * Reads the file and returns the object in it. Reading can be done from any
	 * process.
	 */
	private Object readInternal() throws ClassNotFoundException {

		Object ob = null;
		synchronized (InterprocessPreferences.class) {
			// Returns null when the file is missing, unreadable or fails to read. A freshly
			// created empty file gives an EOFException and therefore null.
			if ((file.exists()) && (file.canRead())) {
				while (true) {
					FileInputStream fis = null;
					try {
						file.length();
						fis = new FileInputStream(file);
						ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
						ob = ois.readObject();
						ois.close();
						break;
					} catch (IOException e) {
						Log.e(TAG, "read error", e);
						break;
					} finally {
						closeQuietly(fis);
					}
				}
			}

		}
		return ob;

	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Log.e(TAG, "close error", e);
			}
		}
	}

	public Object read() throws ClassNotFoundException {
		// Refreshes the cached value, so the watcher will not report a change that this call
		// already returned.
		object = readInternal();
		return object;
	}

	/**
	 * Adds a event listener that will be called whenever the preference changes
	 * (ie the variable has a new value stored in it). The listener is
	 * called from inside the watcher thread.
	 */
	public void addOnDataChangedListener(OnDataChangedListener listener) {
		// The watcher starts only with the first listener. Removing the last one calls uninit(),
		// which deletes the file and the stored value for every process.
		synchronized (InterprocessPreferences.class) {
			if (listeners.isEmpty()) {
				init();
			}
			listeners.add(listener);
		}
	}

	/**
	 * Removes a formerly added event listener. Will also call uninit() if no
	 * more listeners remain, so the watcher thread will be destroyed and no
	 * variable changes will be detected.
	 */
	public void removeOnDataChangedListener(OnDataChangedListener listener) {
		synchronized (InterprocessPreferences.class) {
			listeners.remove(listener);
			if (listeners.isEmpty()) {
				uninit();
			}
		}
	}
}
