package com.garbero.android.logic;

import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * A utility class to store a collection of messages for a session on disk.
 * 
 * A storage object represents a persistent store for the data belonging to a
 * session.
 */
public class Storage {
	public static final String TAG = Storage.class.getSimpleName();

	/**
	 * Client object this storage belongs to.
	 */
	private final Client client;

	/**
	 * User-visible ID for the associated session.
	 */
	private String sessionKey = null;

	/**
	 * Timestamp for the associated session.
	 */
	private double timestamp = -1;

	/**
	 * Garbero e-mail address
	 */
	private String email = null;

	/**
	 * Garbero password
	 */
	private String password = null;

	/**
	 * Garbero application Key
	 */
	private String appKey = null;

	/**
	 * Application version
	 */
	private Version appVersion = null;

	/**
	 * Initial condition (JSON)
	 */
	private String initialCondition = null;

	/**
	 * Directory for storing data of this session.
	 * 
	 */
	private File storageDirectory = null;

	/**
	 * Directory and file prefixes for files used by storage objects.
	 */
	public static final String SESSIONS_DIR = "garbero_sessions";
	public static final String LOGIN_DATA_FILE = "login_data";
	public static final String APP_DATA_FILE = "app_data";
	public static final String INITIAL_CONDITION_FILE = "initial_condition";
	public static final String MESSAGES_PREFIX = "messages";

	/**
	 * File to write message packet to.
	 */
	private File currentPacketFile = null;

	/**
	 * OutputStreamWriter for the messages FileWriter.
	 */
	private OutputStreamWriter currentPacketWriter = null;

	/**
	 * Size of the messages file.
	 */
	private long currentPacketSize = 0L;

	/**
	 * Getter for the client.
	 * 
	 * @return The {@link Client} object.
	 */
	public Client getClient() {
		return client;
	}

	/**
	 * Getter for the sessionKey.
	 * 
	 * @return The current sessionKey or null if none is set.
	 */
	public String getSessionKey() {
		return sessionKey;
	}

	/**
	 * Getter for the associated session's timestamp.
	 * 
	 * @return The timestamp of this object's session.
	 */
	public double getTimestamp() {
		return timestamp;
	}

	/**
	 * Getter for the email
	 * 
	 * @return The email associated with the session.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Getter for the password
	 * 
	 * @return The password associated with the session.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Getter for the appKey
	 * 
	 * @return Application key associated with the session.
	 */
	public String getAppKey() {
		return appKey;
	}

	/**
	 * Getter for the appVersion
	 * 
	 * @return Application version associated with the session.
	 */
	public Version getAppVersion() {
		return appVersion;
	}

	/**
	 * Getter for the initial condition (JSON)
	 * 
	 * @return Initial condition
	 */
	public String getInitialCondition() {
		return initialCondition;
	}

	/**
	 * Instantiates a storage object for an existing session.
	 * 
	 * @param client
	 *            The associated {@link Client} object.
	 * @param sessionKey
	 *            Session key of the session to represent by this object.
	 */
	public Storage(Client client, String sessionKey) {
		LibLog.v(TAG, "Creating storage object for stored session " + sessionKey);
		this.client = client;
		// ensureDirectory must run first: it sets sessionKey and storageDirectory, and readData
		// resolves every file against that directory.
		ensureDirectory(sessionKey);
		readData();
	}

	/**
	 * Instantiates a storage object for a new session.
	 * 
	 * @param client
	 *            The associated {@link Client} object.
	 * @param timestamp
	 *            Timestamp of the session to represent by this object.
	 * @param email
	 *            e-mail address
	 * @param password
	 *            password
	 * @param appKey
	 *            application key
	 * @param appVersion
	 *            application version
	 * @param initial
	 *            initial condition
	 */
	public Storage(Client client, String sessionKey, double timestamp,
			String email, String password, String appKey, Version appVersion,
			Tree initial) {
		LibLog.v(TAG, "Creating storage object for new session " + sessionKey);
		this.client = client;
		this.timestamp = timestamp;
		this.email = email;
		this.password = password;
		this.appKey = appKey;
		this.appVersion = appVersion;
		// initial must not be null. It is serialised once here, and only the JSON text is kept.
		this.initialCondition = initial.toJSON();

		// Fields are assigned before saveData because it writes whatever they hold. String
		// concatenation writes a null field as the text null.
		ensureDirectory(sessionKey);
		saveData();
	}

	/**
	 * Ensures storage directory exists.
	 * 
	 * Creates the application storage directory, if it does not already exist.
	 * 
	 * @param sessionKey
	 *            Session key represented by this {@link Storage} object.
	 */
	private void ensureDirectory(String sessionKey) {
		// Only the first call takes effect. While storageDirectory is set, a different key is
		// ignored, which is why changeSessionKey clears the field first.
		if (storageDirectory == null) {
			this.sessionKey = sessionKey;
			File sessionsDir = new File(client.getContext().getFilesDir(),
					SESSIONS_DIR);
			storageDirectory = new File(sessionsDir, sessionKey);

			// mkdirs also returns false when the directory already exists, which is the normal
			// case for a stored session, so this is only logged.
			if (!storageDirectory.mkdirs()) {
				LibLog.d(TAG, "Failed to create storage directory "
						+ storageDirectory.getAbsolutePath()
						+ "; might already exist");
			} else {
				LibLog.v(TAG,
						"Created storage directory "
								+ storageDirectory.getAbsolutePath());
			}
		}
	}

	/**
	 * Reads data from storage and puts it into the object's fields.
	 * 
	 */
	private void readData() {
		// login_data holds email, password and timestamp on three lines, in the order saveData
		// writes them. A file with fewer lines throws ArrayIndexOutOfBoundsException here.
		String[] loginData = Files.readLines(new File(storageDirectory,
				LOGIN_DATA_FILE));
		if (loginData != null) {
			email = loginData[0];
			password = loginData[1];
			// The timestamp round-trips through Double.toString: a value such as 1.5E12 is written
			// and parsed back unchanged.
			timestamp = Double.parseDouble(loginData[2]);
		} else {
			LibLog.w(TAG, "Could not read login data for session " + sessionKey);
		}

		String[] appData = Files.readLines(new File(storageDirectory,
				APP_DATA_FILE));
		if (appData != null) {
			appKey = appData[0];
			// app_data holds key, version number and version name. The number must parse as an
			// int, or NumberFormatException escapes the constructor.
			appVersion = new Version(Integer.parseInt(appData[1]), appData[2]);
		} else {
			LibLog.w(TAG,
					"Could not read application data for session " + sessionKey);
		}

		String initCond = Files.readFile(new File(storageDirectory,
				INITIAL_CONDITION_FILE));
		// A file that cannot be read leaves its fields at their defaults: null, and -1 for the
		// timestamp.
		if (initCond != null) {
			initialCondition = initCond;
		} else {
			LibLog.w(TAG, "Could not read initial condition for session "
					+ sessionKey);
		}
	}

	/**
	 * Writes session data out to disk.
	 * 
	 */

	private void saveData() {
		FileWriter fw = null;

		// Save login data
		try {
			// Each file is overwritten, since append is false. A failed write returns at once, so
			// the later files are not written.
			fw = new FileWriter(new File(storageDirectory, LOGIN_DATA_FILE),
					false);
			fw.write(email + "\n");
			fw.write(password + "\n");
			fw.write(Double.toString(timestamp) + "\n");
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write login data to file.");
			return;
		} finally {
			// Close errors are ignored; the write step has already succeeded or logged.
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
			}
		}

		// Save application data
		try {
			fw = new FileWriter(new File(storageDirectory, APP_DATA_FILE),
					false);
			fw.write(appKey + "\n");
			// appVersion must not be null here.
			fw.write(appVersion.getNumber() + "\n");
			fw.write(appVersion.getName() + "\n");
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write application data to file.");
			return;
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
			}
		}

		// Save initial condition
		try {
			fw = new FileWriter(new File(storageDirectory,
					INITIAL_CONDITION_FILE), false);
			// The JSON is written without a trailing newline and read back whole by
			// Files.readFile.
			fw.write(initialCondition);
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write initial condition to file.");
			return;
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Convenience method for storing log messages which don't have any
	 * attachments.
	 * 
	 * @param message
	 *            The message to be stored.
	 * @return The packet file which is full, if any.
	 */
	public File storeMessage(String message) {
		return storeMessage(null, message, null);
	}

	/**
	 * Store a message and its attachments in the packet and moves attachments
	 * to storage.
	 * 
	 * @param id
	 *            ID of the message (has to match the ID of the attachments).
	 * @param message
	 *            Log message to be stored.
	 * @param attachments
	 *            Map of {@link Message} {@link File}s included with the
	 *            message.
	 * @return The packet file which is full, if any.
	 */
	public File storeMessage(String id, String message,
			Map<String, File> attachments) {
		File res = null;
		// Packets roll over at 409600 (400 * 1024), counted in characters, not bytes. For example,
		// size 409000 plus a 700-character message reaches 409700, so the current packet is closed
		// and returned and the message starts a new one.
		if (currentPacketFile != null
				&& currentPacketSize + message.length() >= Constants.MAX_MESSAGES_SIZE) {
			// res is the full packet the caller should now handle. It stays null when no roll-over
			// happened.
			res = currentPacketFile;
			closePacket();
		}
		ensurePacket();
		try {
			if (currentPacketWriter == null) {
				throw new IOException("No packet writer available.");
			}
			currentPacketWriter.write(message);
			currentPacketWriter.write(",");
			currentPacketWriter.write('\n');
			currentPacketWriter.flush();
			// Each record is the message followed by ',' and a newline, hence the extra 2.
			currentPacketSize += message.length() + 2;
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write message to packet.");
		}

		// handle attachments
		if (attachments != null) {
			for (Map.Entry<String, File> e : attachments.entrySet()) {
				// The name is key, '_', id, then whatever Files.getExtension returns.
				// getAttachments takes the text before the first '_' as the type, so keys
				// containing '_' come back truncated.
				File attachmentFile = new File(
						storageDirectory,
						e.getKey()
								+ "_"
								+ id
								+ Files.getExtension(e
										.getValue().getName()));
				// renameTo moves the file into storage. On failure the source stays where it was,
				// and the message is still kept.
				if (!e.getValue().renameTo(attachmentFile)) {
					LibLog.e(TAG, "Failed to move attachment file from "
							+ e.getValue() + " to "
							+ attachmentFile.getAbsolutePath());
				}
			}
		}
		return res;
	}

	/**
	 * Returns the current message packets and starts a new one.
	 * 
	 * @return The current message packet, null if empty.
	 */
	public File nextPacket() {
		// ensurePacket runs first so a packet is always open. An empty one is kept open and reused
		// rather than closed.
		ensurePacket();
		// Size 0 means nothing was written since the packet was opened.
		if (currentPacketSize == 0) {
			return null;
		} else {
			File prevPacketFile = currentPacketFile;
			closePacket();
			LibLog.v(TAG, "Closing message packet " + prevPacketFile.getName());
			return prevPacketFile;
		}

	}

	/**
	 * Ensures messages packet is available and valid.
	 * 
	 * If there is no current message packet {@link File} object, provides a new
	 * one.
	 */
	private void ensurePacket() {
		if (currentPacketFile == null) {
			// create new packet file
			String packet = Strings.randomString();
			// Packet names start with MESSAGES_PREFIX so getPackets and the session listings can
			// find them.
			File packetFile = new File(storageDirectory, MESSAGES_PREFIX + "_"
					+ packet);
			LibLog.v(TAG, "Starting new package file " + packetFile.getName());
			OutputStreamWriter fw = null;
			try {
				if (!packetFile.createNewFile())
					LibLog.w(TAG,
							"Failed to 'touch' the new packet file "
									+ packetFile.getName());
				// append false truncates any existing file of the same name.
				fw = new FileWriter(packetFile, false);
			} catch (IOException e) {
				LibLog.e(TAG, "Could not open messages file for writing.");
				return;
			}
			// The fields are set only after the writer opened. On an IOException they stay unset,
			// and the next call starts over with a new name.
			currentPacketFile = packetFile;
			currentPacketWriter = fw;
			currentPacketSize = 0;
		}
	}

	/**
	 * Clears the currentPacket*-variables and closes the file writer
	 * 
	 */
	private void closePacket() {
		// Callers must hold an open packet. The file itself stays on disk after closing.
		if (currentPacketFile == null) {
			throw new IllegalStateException("There is no current packet.");
		}
		try {
			currentPacketWriter.flush();
			currentPacketWriter.close();
		} catch (IOException e) {
			LibLog.w(TAG,
					"Could not correctly close FileWriter for packet "
							+ currentPacketFile.getName());
		}
		// Resetting the fields makes the next ensurePacket start a new file.
		currentPacketFile = null;
		currentPacketWriter = null;
		currentPacketSize = 0;
	}

	/**
	 * Provides a list of the packet files for this session.
	 * 
	 * @return A list of {@link File}s that represents packets under packets
	 *         package's directory.
	 */
	public File[] getPackets() {
		if (sessionKey == null) {
			throw new IllegalStateException("No session key available.");
		}
		ensureDirectory(sessionKey);

		// The packet currently being written also matches, since it already exists on disk.
		File[] res = storageDirectory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(MESSAGES_PREFIX);
			}
		});
		// listFiles returns null on an I/O error or when the path is not a directory.
		return res != null ? res : new File[0];
	}

	/**
	 * Retrieves a list of collected attachments of a single message.
	 * 
	 * File names will be maped to their types.
	 * 
	 * @return A list of {@link Message} attachement {@link File}s maped to
	 *         their types.
	 */
	public Map<String, File> getAttachments(final String id) {
		Map<String, File> res = new HashMap<String, File>();

		// Returns an empty map when no directory is set.
		if (storageDirectory != null) {
			File[] files = storageDirectory.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.contains('_' + id);
				}
			});
			// A later file with the same type replaces an earlier one in the map.
			for (File file : files) {
				String[] splitted = file.getName().split("_");
				String type = splitted[0];
				res.put(type, file);
			}
		}
		return res;
	}

	/**
	 * Changes the session key to a new value.
	 * 
	 * Moves the storage directory to a directory named after the new key.
	 * 
	 * @param sessionKey
	 *            New session key to use for this object.
	 */
	public void changeSessionKey(String sessionKey) {
		LibLog.v(TAG, "Changing session key from " + this.sessionKey + " to "
				+ sessionKey);
		if (sessionKey == null || sessionKey.length() == 0) {
			throw new IllegalArgumentException(
					"Session key must not be null or empty.");
		}
		// move data to the new place
		if (this.sessionKey != null) {
			// Resolve the directory for the old key so there is something to rename.
			ensureDirectory(this.sessionKey); // if not yet set up
		}
		this.sessionKey = sessionKey;
		if (storageDirectory != null) {
			// The directory keeps its parent and takes the new key as its name.
			File newDirectory = new File(storageDirectory.getParentFile(),
					sessionKey);
			if (!storageDirectory.renameTo(newDirectory)) {
				LibLog.e(TAG, "Failed to move storage directory to "
						+ newDirectory.getAbsolutePath());
				return;
			}
		}
		// Cleared so ensureDirectory adopts the new key instead of keeping the old directory.
		storageDirectory = null;
		ensureDirectory(sessionKey);
		if (currentPacketFile != null) {
			currentPacketFile = new File(storageDirectory,
					currentPacketFile.getName());
		}
		LibLog.v(TAG, "Session key changed to " + this.sessionKey);
	}

	/**
	 * Provides a list of currently stored sessions that haven't been completed
	 * yet.
	 * 
	 * @param client
	 *            The Client object for querying the Context.
	 * @return A list of session keys of currently stored sessions that haven't
	 *         completed yet.
	 */
	public static String[] listCurrentSessions(Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}

		File sessionsDir = new File(client.getContext().getFilesDir(),
				SESSIONS_DIR);
		// A session counts as current while its directory still holds at least one packet file.
		String[] res = sessionsDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File sessionDir = new File(dir, filename);
				String[] msgFiles = sessionDir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir2, String filename2) {
						return filename2.startsWith(MESSAGES_PREFIX);
					}
				});
				return msgFiles != null && msgFiles.length > 0;
			}
		});
		return res != null ? res : new String[0];
	}

	/**
	 * Provides a list of currently stored sessions that have been completed.
	 * 
	 * @param client
	 *            The Client object for querying the Context.
	 * @return A list of session keys of currently stored sessions that have
	 *         been completed.
	 */
	public static String[] listCompletedSessions(Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}

		File sessionsDir = new File(client.getContext().getFilesDir(),
				SESSIONS_DIR);
		String[] res = sessionsDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File sessionDir = new File(dir, filename);
				String[] msgFiles = sessionDir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir2, String filename2) {
						return filename2.startsWith(MESSAGES_PREFIX);
					}
				});
				// This is the complement of listCurrentSessions. Entries with no packet files
				// count as completed, including plain files, whose list() is null.
				return msgFiles == null || msgFiles.length == 0;
			}
		});
		return res != null ? res : new String[0];
	}
}
