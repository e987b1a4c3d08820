package com.garbero.android.session;

import android.util.Log;
import android.util.Pair;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.SessionInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.logic.Client;
import com.garbero.android.util.ConstrainedBuffer;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Strings;
import com.garbero.android.variant.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for storing and managing all meta data regarding the session.
 * 
 * The session data is divided into several files which are located in a directory named after the session key
 * 
 */
public final class Storage {

	public static final String TAG = Storage.class.getSimpleName();

	public static final String SESSIONS_DIR = "garbero_sessions";
	public static final String LOGIN_DATA_FILE = "login_data";
	public static final String APP_DATA_FILE = "app_data";
	public static final String INITIAL_CONDITION_FILE = "initial_condition";
	public static final String BOOTSTRAP_FILE = "bootstrap";
	public static final String CRASH_FILE = "has_crash";
	public static final String PACKET_PREFIX = "constrainedbuffer";
	public static final String MESSAGE_PREFIX = "bufferentry";

	private final Client client;
	private SessionInfo sessionInfo;
	private File storageDirectory = null;
	ConstrainedBuffer<String> constrainedBuffer;

	public Client getClient() {
		return client;
	}

	public String getSessionKey() {

		// The getters return null, or NaN for the timestamp, while no SessionInfo is set.
		return sessionInfo == null ? null : sessionInfo.getSessionKey();
	}

	public double getTimestamp() {
		return sessionInfo == null ? Double.NaN : sessionInfo.getTimestamp();
	}

	public String getEmail() {
		return sessionInfo == null ? null : sessionInfo.getEmail();
	}

	public String getPassword() {
		return sessionInfo == null ? null : sessionInfo.getPassword();
	}

	public String getAppKey() {
		return sessionInfo == null ? null : sessionInfo.getAppKey();
	}

	public Version getAppVersion() {
		return sessionInfo == null ? null : sessionInfo.getAppVersion();
	}

	public String getInitialCondition() {
		return sessionInfo == null ? null : sessionInfo.getInitialCondition();
	}

	public Bootstrap getBootstrap() {
		return sessionInfo == null ? null : sessionInfo.getBootstrap();
	}

	/**
	 * Constructor used for loading a stored session.
	 */
	public Storage(Client client, String sessionKey) {
		LibLog.v(TAG, "Creating storage object for stored session " + sessionKey);

		this.client = client;
		sessionInfo = new SessionInfo();
		sessionInfo.setSessionKey(sessionKey);

		// The directory must be resolved before readData, because every read builds its path from
		// storageDirectory.
		ensureDirectory(sessionKey);
		readData();
		try {
			// The buffer lives in the session directory. If creation fails, the field stays null
			// and creation is retried when the buffer is next used.
			constrainedBuffer = new ConstrainedBuffer<String>(storageDirectory);
		} catch (IOException e) {
			LibLog.e(TAG, "cannot create packet buffer", e);
		}
	}

	/**
	 * Constructor used when a new session is started. Can be used to provide all required information in one go.
	 */
	public Storage(Client client, SessionInfo sessionInfo) {
		if (sessionInfo == null) {
			throw new IllegalArgumentException("Session info must not be null");
		}
		LibLog.v(TAG, "Creating storage object for new session " + sessionInfo.getSessionKey());

		this.client = client;
		updateSessionInfo(sessionInfo);
		try {
			constrainedBuffer = new ConstrainedBuffer<String>(storageDirectory);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Storage(Client client, double timestamp, String email, String password, String appKey, Version appVersion, Tree initialCondition,
			String sessionKey, Bootstrap bootstrap) {
		LibLog.v(TAG, "Creating storage object for new session " + sessionKey);

		this.client = client;
		SessionInfo si = new SessionInfo(timestamp, email, password, appKey, appVersion, initialCondition, sessionKey, bootstrap, null);
		updateSessionInfo(si);
	}

	/**
	 * Allows to update the session information in one go, so it is not necessary to call setters separately.
	 */
	public void updateSessionInfo(SessionInfo sessionInfo) {
		if (sessionInfo == null) {
			throw new IllegalArgumentException("New session info must not be null");
		}

		// A blank SessionInfo with no key is installed first, so changeSessionKey skips
		// re-resolving the old key and only renames a directory already held in storageDirectory.
		// The caller's info replaces it afterwards, and saveData writes into the directory for the
		// new key.
		this.sessionInfo = new SessionInfo();
		changeSessionKey(sessionInfo.getSessionKey());

		this.sessionInfo = sessionInfo;
		// Each file is written only when its fields are non-null, so a file saved earlier survives
		// a null value.
		saveData();
	}

	/**
	 * Ensures that the storage directory exists so that it is possible to use a newly configured session object by creating all required
	 * directories.
	 * 
	 * The method should be called each time the session key changes.
	 */
	private void ensureDirectory(String sessionKey) {

		// This only acts while no directory is resolved. It also writes the key into sessionInfo,
		// and a failed mkdirs is only logged.
		if (storageDirectory == null) {
			sessionInfo.setSessionKey(sessionKey);

			// The call to getFilesDir() creates the directory
			File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
			storageDirectory = new File(sessionsDir, sessionKey);
			if (storageDirectory.exists()) {
				return;
			}

			if (!storageDirectory.mkdirs()) {
				LibLog.d(TAG, "Failed to create storage directory " + storageDirectory.getAbsolutePath());
			} else {
				LibLog.v(TAG, "Created storage directory " + storageDirectory.getAbsolutePath());
			}
		}
	}

	/**
	 * Reads all session data from the storage files. This method is used when loading a historical session.
	 */
	private void readData() {
		LoginData loginData = readLoginData();
		Pair<String, Version> appData = readApplicationData();
		String initialCondition = readInitialCondition();
		Bootstrap bootstrap = readBootstrap();

		// The session key comes from the SessionInfo set up by ensureDirectory, because none of
		// the files store it.
		sessionInfo = new SessionInfo(loginData.timestamp, loginData.email, loginData.password, appData.first, appData.second, initialCondition,
				sessionInfo.getSessionKey(), bootstrap, null);
	}

	private LoginData readLoginData() {
		// File layout: email, password, timestamp, one per line. A file shorter than three lines
		// throws inside the try, and all three values then come from sessionInfo, replacing any
		// already parsed.
		String[] loginData = Files.readLines(new File(storageDirectory, LOGIN_DATA_FILE));

		String email = null;
		String password = null;
		double timestamp = Double.NaN;
		if (loginData != null && loginData.length > 0) {
			try {
				email = loginData[0];
				password = loginData[1];
				timestamp = Double.parseDouble(loginData[2]);
			} catch (Exception e) {
				email = sessionInfo.getEmail();
				password = sessionInfo.getPassword();
				timestamp = sessionInfo.getTimestamp();
			}
		} else {
			LibLog.w(TAG, "Could not read login data for session " + sessionInfo.getSessionKey());
			email = sessionInfo.getEmail();
			password = sessionInfo.getPassword();
			timestamp = sessionInfo.getTimestamp();
		}

		return new LoginData(timestamp, email, password, null);
	}

	private Pair<String, Version> readApplicationData() {
		// File layout: app key, version number, version name. There is no try here, so a short
		// file or a non-numeric number throws out of the constructor.
		String[] appData = Files.readLines(new File(storageDirectory, APP_DATA_FILE));

		String appKey = null;
		Version appVersion = null;
		if (appData != null && appData.length > 0) {
			appKey = appData[0];
			appVersion = new Version(Integer.parseInt(appData[1]), appData[2]);
		} else {
			LibLog.w(TAG, "Could not read application data for session " + sessionInfo.getSessionKey());
			appKey = sessionInfo.getAppKey();
			appVersion = sessionInfo.getAppVersion();
		}
		return Pair.create(appKey, appVersion);
	}

	private String readInitialCondition() {
		String initialCondition = Files.readFile(new File(storageDirectory, INITIAL_CONDITION_FILE), 0L);
		// A null result means the file could not be read, so the value already held in sessionInfo
		// is kept.
		if (initialCondition == null) {
			LibLog.w(TAG, "Could not read initial condition for session " + sessionInfo.getSessionKey());
			initialCondition = sessionInfo.getInitialCondition();
		}
		return initialCondition;
	}

	private Bootstrap readBootstrap() {
		// File layout: permissions, then an update flag, then (only when the flag is true) "number
		// name", the update link and change log lines. Boolean.parseBoolean treats anything other
		// than "true", in any case, as false.
		String[] bs = Files.readLines(new File(storageDirectory, BOOTSTRAP_FILE));
		Bootstrap bootstrap = null;

		if (bs != null && bs.length > 0) {
			int permissions = Integer.parseInt(bs[0]);
			boolean update = Boolean.parseBoolean(bs[1]);

			if (update) {
				bootstrap = parseBootstrapWithUpdate(permissions, bs);
			} else {
				bootstrap = new Bootstrap(permissions);
			}
		} else {
			LibLog.w(TAG, "Could not read bootstrap for session " + sessionInfo.getSessionKey());
			bootstrap = sessionInfo.getBootstrap();
		}
		return bootstrap;
	}

	private Bootstrap parseBootstrapWithUpdate(int permissions, String[] bs) {
		// The limit of 2 keeps spaces in the version name. For example, "12 1.2 beta" gives number
		// 12 and name "1.2 beta". A line with no space has no second element and throws.
		String[] currVersion = bs[2].split(" ", 2);
		Version currentVersion = new Version(Integer.parseInt(currVersion[0]), currVersion[1]);
		String updateLink = bs.length > 3 ? bs[3] : null;
		String changeLog = null;

		// Every line after the update link belongs to the change log. For example, ["3","true","12
		// 1.2","<link>","a","b"] gives the change log "a\nb".
		if (bs.length > 4) {
			String[] cl = new String[bs.length - 4];
			System.arraycopy(bs, 4, cl, 0, cl.length);
			changeLog = Strings.join(cl, "\n");
		}

		if (updateLink != null) {
			return new Bootstrap(permissions, currentVersion, updateLink, changeLog, null);
		} else {
			return new Bootstrap(permissions, currentVersion);
		}
	}

	/**
	 * Saves all session related data to the storage files.
	 */
	private void saveData() {
		saveLoginData();
		saveApplicationData();
		saveInitialCondition();
		saveBootstrap();
	}

	private void saveLoginData() {
		// Login data is written only when both email and password are present. Otherwise an
		// existing file is left as it was.
		if (sessionInfo.getEmail() == null || sessionInfo.getPassword() == null) {
			// nothing to write
			return;
		}

		FileWriter fw;
		try {
			// Passing false truncates, so each save replaces the whole file.
			fw = new FileWriter(new File(storageDirectory, LOGIN_DATA_FILE), false);
			try {
				fw.write(sessionInfo.getEmail() + "\n");
				fw.write(sessionInfo.getPassword() + "\n");
				fw.write(Double.toString(sessionInfo.getTimestamp()) + "\n");
			} catch (Exception e) {
				Log.w(TAG, "failed to save login data", e);
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write login data to file.");
		}
	}

	private void saveApplicationData() {
		if (sessionInfo.getAppKey() == null || sessionInfo.getAppVersion() == null) {
			// nothing to write
			return;
		}

		FileWriter fw;
		try {
			fw = new FileWriter(new File(storageDirectory, APP_DATA_FILE), false);
			try {
				fw.write(sessionInfo.getAppKey() + "\n");
				fw.write(sessionInfo.getAppVersion().getNumber() + "\n");
				fw.write(sessionInfo.getAppVersion().getName() + "\n");
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write application data to file.");
		}
	}

	private void saveInitialCondition() {
		if (sessionInfo.getInitialCondition() == null) {
			// nothing to write
			return;
		}

		FileWriter fw;
		try {
			fw = new FileWriter(new File(storageDirectory, INITIAL_CONDITION_FILE), false);
			try {
				fw.write(sessionInfo.getInitialCondition());
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write initial condition to file.");
		}
	}

	private void saveBootstrap() {
		if (sessionInfo.getBootstrap() == null) {
			// nothing to write
			return;
		}

		FileWriter fw;
		try {
			fw = new FileWriter(new File(storageDirectory, BOOTSTRAP_FILE), false);
			try {
				Bootstrap bs = sessionInfo.getBootstrap();
				fw.write(Integer.toString(bs.getPermissions()) + "\n");
				fw.write(Boolean.toString(bs.hasUpdate()) + "\n");

				if (bs.hasUpdate()) {
					Version ver = bs.getCurrentVersion();
					fw.write(Integer.toString(ver.getNumber()) + " " + ver.getName() + "\n");
					// The change log is written only after an update link, because
					// parseBootstrapWithUpdate always reads the fourth line as the link.
					if (bs.getUpdateLink() != null) {
						fw.write(bs.getUpdateLink() + "\n");
						if (bs.getChangeLog() != null) {
							fw.write(bs.getChangeLog() + "\n");
						}
					}
				}
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write bootstrap to file.");
		}
	}

	/**
	 * Changes the session key (also for an existing session) by renaming the session directory if one exists.
	 */
	public void changeSessionKey(String sessionKey) {
		LibLog.v(TAG, "Changing session key from " + (sessionInfo.getSessionKey() != null ? sessionInfo.getSessionKey() : "<none>") + " to "
				+ sessionKey);

		if (sessionKey == null || sessionKey.length() == 0) {
			throw new IllegalArgumentException("Session key must not be null or empty.");
		}

		// This makes sure a directory for the current key is resolved, so there is something to
		// rename below.
		if (sessionInfo.getSessionKey() != null) {
			ensureDirectory(sessionInfo.getSessionKey());
		}
		sessionInfo.setSessionKey(sessionKey);

		// Try to rename the directory if one existed already
		if (storageDirectory != null) {
			if (!storageDirectory.renameTo(new File(storageDirectory.getParentFile(), sessionKey))) {
				LibLog.e(TAG, "Could not rename storage directory for session with (new) key=" + sessionKey);
			}
		}
		// ensureDirectory does nothing while storageDirectory is set, so it must be cleared here
		// for the path to be rebuilt under the new key. If the rename failed, this creates an
		// empty directory for the new key, and the old files stay under the old key.
		storageDirectory = null;
		ensureDirectory(sessionKey);
		// The packet buffer is made again in the directory of the new key when next used.
		constrainedBuffer = null;
		LibLog.v(TAG, "Session key changed to " + sessionInfo.getSessionKey());

	}

	/**
	 * Loads 'crashed' flag from files and returns findings.
	 */
	public boolean hasCrashed() {
		if (storageDirectory == null) {
			throw new IllegalStateException("No storage directory");
		}

		File crashFile = new File(storageDirectory, CRASH_FILE);
		return crashFile.exists();
	}

	/**
	 * Saves 'crashed' flag state to the file on the device.
	 */
	public void setCrashFlag(boolean crashed) {
		if (storageDirectory == null) {
			throw new IllegalStateException("No storage directory");
		}

		File crashFile = new File(storageDirectory, CRASH_FILE);
		boolean crashFileExists = crashFile.exists();
		// The crash flag is the existence of the file, so the file system is touched only when the
		// requested state differs.
		if (crashed && !crashFileExists) {
			createCrashFile(crashFile);
		} else if (!crashed && crashFileExists) {
			deleteCrashFile(crashFile);
		}
	}

	private void createCrashFile(File crashFile) {
		try {
			// createNewFile returns false if the file appeared meanwhile. An IOException leaves
			// the session unflagged and is logged.
			if (!crashFile.createNewFile()) {
				LibLog.w(TAG, "Failed to flag the session " + sessionInfo.getSessionKey() + " as crashed");
			}
		} catch (IOException e) {
			LibLog.e(TAG, "Failed to flag the session " + sessionInfo.getSessionKey() + " as crashed", e);
		}
	}

	private void deleteCrashFile(File crashFile) {
		if (!crashFile.delete()) {
			LibLog.w(TAG, "Failed to remove the crash flag from session " + sessionInfo.getSessionKey());
		}
	}

	/**
	 * Adds the provided message to the current packet.
	 * 
	 * Returns ConstrainedBuffer where message was placed.
	 */
	public ConstrainedBuffer<String> storeMessage(String message) {
		// No id and no attachments are passed, so nothing is moved.
		return storeMessage(null, message, null);

	}

	/**
	 * Adds the provided message to the current packet and moves its attachments, if any, into the session directory.
	 * 
	 * @param id
	 * @param message
	 * @param attachments
	 * @return the buffer where the message was placed, or null if the message could not be stored
	 */
	public ConstrainedBuffer<String> storeMessage(String id, String message, List<Pair<String, File>> attachments) {
		try {
			packetBuffer().add(message);
		} catch (IOException e) {
			LibLog.e(TAG, "cannot store message", e);
			return null;
		}
		if (attachments != null) {
			moveMessageAttachments(id, attachments);
		}
		return constrainedBuffer;
	}

	/**
	 * Moves the provided attachments from their original place to the files storage
	 * 
	 */
	private void moveMessageAttachments(String messageId, List<Pair<String, File>> attachments) {
		for (Pair<String, File> e : attachments) {

			// The name is type + list index + "_" + messageId + extension, for example "image0_42"
			// plus the extension. indexOf returns the first equal pair, so a duplicate pair gets
			// the same name and is skipped as already existing.
			File attachmentFile = new File(storageDirectory, e.first + attachments.indexOf(e) + "_" + messageId
					+ Files.getExtension(e.second.getName()));
			if (!e.second.exists()) {
				LibLog.e(TAG, "File " + e.second + " does not exist");
				continue;
			}
			if (attachmentFile.exists()) {
				LibLog.e(TAG, "File " + attachmentFile + " already exists");
				continue;
			}
			// The source file is moved, not copied. An existing target is never overwritten.
			if (!e.second.renameTo(attachmentFile)) {
				LibLog.e(TAG, "Failed to move attachment file from " + e.second + " to " + attachmentFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns a list of currently existing packets
	 * 
	 */
	public List<ConstrainedBuffer<String>> getPackets() {
		if (sessionInfo.getSessionKey() == null) {
			throw new IllegalStateException("No session key available.");
		}

		// This resolves storageDirectory if it is unset, because the lookup below needs it.
		ensureDirectory(sessionInfo.getSessionKey());

		// Packets are looked up in this session's directory.
		// An entry that cannot be opened is skipped.
		File[] res = storageDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(PACKET_PREFIX);
			}
		});

		if (res == null) {
			return new ArrayList<ConstrainedBuffer<String>>();
		}

		List<ConstrainedBuffer<String>> packets = new ArrayList<ConstrainedBuffer<String>>();
		for (int i = 0; i < res.length; i++) {

			try {
				ConstrainedBuffer<String> packet = new ConstrainedBuffer<String>(res[i]);
				packets.add(packet);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return packets;

	}

	/**
	 * Returns paired list of attachments: id - string by which it can be identified, file - actual location of the attachment Returns empty list
	 * if nothing was found
	 * 
	 */
	public List<Pair<String, File>> getAttachments(String messageId) {
		List<Pair<String, File>> res = new ArrayList<Pair<String, File>>();
		if (storageDirectory == null) {
			return res;
		}

		File[] files = storageDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Only names ending in "_" + messageId plus the extension match, so an id of "4"
				// does not match files for "42".
				return filename.endsWith("_" + messageId + Files.getExtension(filename));
			}
		});
		if (files == null) {
			return res;
		}

		for (File file : files) {
			String[] splitted = file.getName().split("_" + messageId);
			// The type keeps the index added in moveMessageAttachments, for example "image0".
			String type = splitted[0];
			res.add(new Pair<String, File>(type, file));
		}
		return res;
	}

	/**
	 * Provides currently existing sessions with not sent packets.
	 */
	public static String[] listCurrentSessions(Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}

		File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);

		String[] res = sessionsDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File sessionDir = new File(dir, filename);
				String[] msgFiles = sessionDir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.startsWith(PACKET_PREFIX);
					}
				});
				// Only directories holding at least one packet file are listed. A missing sessions
				// directory gives an empty array.
				return msgFiles != null && msgFiles.length > 0;
			}
		});
		return res != null ? res : new String[0];
	}

	/**
	 * Provides a list of sessions which have been flagged as crashed.
	 */
	public static String[] listCrashedSessions(Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}

		File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);

		String[] res = sessionsDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File sessionDir = new File(dir, filename);
				String[] crashFiles = sessionDir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.equals(CRASH_FILE);
					}
				});
				return crashFiles != null && crashFiles.length > 0;
			}
		});

		return res != null ? res : new String[0];
	}

	/**
	 * Provides a list of sessions which don't have packets.
	 */
	public static String[] listCompletedSessions(Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}

		File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);

		String[] res = sessionsDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File sessionDir = new File(dir, filename);
				String[] msgFiles = sessionDir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.startsWith(PACKET_PREFIX);
					}
				});
				// A null listing also covers entries that are not directories, so plain files in
				// the sessions directory count as completed sessions.
				return msgFiles == null || msgFiles.length == 0;
			}
		});
		return res != null ? res : new String[0];
	}

	/**
	 * Starts a new packet by resetting the buffer storage.
	 */
	public void newPacket() {
		try {
			packetBuffer().resetStorage();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private ConstrainedBuffer<String> packetBuffer() throws IOException {
		if (constrainedBuffer == null) {
			constrainedBuffer = new ConstrainedBuffer<String>(storageDirectory);
		}
		return constrainedBuffer;
	}
}
