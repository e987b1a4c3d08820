package com.garbero.android.session;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.SessionInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.logic.Client;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is the class which persistently stores all information for a session,
 * which can then be read and sent later.
 * 
 * Storage is just a wrapper for a directory in the file system. It is not
 * configurable in any way. Followings are stored in the directory:
 * <ul>
 * <li>session key (as the directory name)</li>
 * <li>login data (start timestamp, test cycle)</li>
 * <li>application data (key, version)</li>
 * <li>initial condition</li>
 * <li>obtained bootstrap information</li>
 * <li>store of the session's messages in files of 400kB each.</li>
 * <li>an optional 'crash' flag</li>
 * </ul>
 * 
 * The storage can also list the 'raw' files that contain all data from the
 * session. The user of the storage is responsible to read the contents of the
 * files and extract data from there. Files contain 'messages', each followed
 * by a comma. All the attachments are placed in separate files.
 * 
 * The session key can be changed later using
 * {@link #changeSessionKey(String)} method.
 * 
 * @see SessionInfo
 */
public final class Storage {

	/** Class TAG. */
	public static final String TAG = Storage.class.getSimpleName();

	/**
	 * The size of a messages packet file at which a new packet is started.
	 * There is no restriction enforced for a single message, so a packet may
	 * end up larger than this.
	 */
	private static final long MAX_PACKET_SIZE = 400 * 1024;

	/** The directory where all the sessions will reside. */
	public static final String SESSIONS_DIR = "garbero_sessions";

	/** The name of the file that stores the login data. */
	public static final String LOGIN_DATA_FILE = "login_data";

	/**
	 * The name of the file that stores the application data (key and version).
	 */
	public static final String APP_DATA_FILE = "app_data";

	/** The name of the file that stores the initial condition. */
	public static final String INITIAL_CONDITION_FILE = "initial_condition";

	/** The name of the file that stores the bootstrap. */
	public static final String BOOTSTRAP_FILE = "bootstrap";

	/** The name of the file that is created if the session crashed. */
	public static final String CRASH_FILE = "has_crash";

	/**
	 * Prepended to the name of every message packet filname, before the packet
	 * id: the filename starts with this prefix and continues with 'underline'
	 * and packet id.
	 */
	public static final String MESSAGES_PREFIX = "messages";
	/** The client instance that we are storing the session for. */
	private final Client client;
	/**
	 * The information about the session currently stored. If the stored data
	 * cannot be read, the properties keep their current values.
	 */
	private SessionInfo sessionInfo;

	/**
	 * Returns the client for which the session is stored.
	 * 
	 * @return the client for which the session is stored.
	 */
	public Client getClient() {
		return client;
	}

	/**
	 * Returns the session key for the stored session. Can be null.
	 * 
	 * @return the session key for the stored session. Can be null.
	 */
	public String getSessionKey() {
		return getSessionInfo() == null ? null : getSessionInfo()
				.getSessionKey();
	}

	/**
	 * Returns the start timestamp. If there is no session info, it returns NaN.
	 * 
	 * @return The start timestamp. NaN if no session info available.
	 */
	public double getTimestamp() {
		return getSessionInfo() == null ? Double.NaN : getSessionInfo()
				.getTimestamp();
	}

	/**
	 * Returns the email for logging in.
	 * 
	 * @return The email for the logging in. Can be null.
	 */
	public String getEmail() {
		return getSessionInfo() == null ? null : getSessionInfo().getEmail();
	}

	/**
	 * Returns the password for logging in.
	 * 
	 * @return The password for the login in. Can be null.
	 */
	public String getPassword() {
		return getSessionInfo() == null ? null : getSessionInfo().getPassword();
	}

	/**
	 * Returns the key of the application that the session is started with. Can
	 * be null.
	 * 
	 * @return The key of the application for the stored session. Can be null.
	 */
	public String getAppKey() {
		return getSessionInfo() == null ? null : getSessionInfo().getAppKey();
	}

	/**
	 * Returns the version of the application that the session is started with.
	 * Can be null.
	 * 
	 * @return The version of the application for the stored session. Can be
	 *         null.
	 */
	public Version getAppVersion() {
		return getSessionInfo() == null ? null : getSessionInfo()
				.getAppVersion();
	}

	/**
	 * Returns the initial condition for the app session. Can be null.
	 * 
	 * @return The initial condition. Can be null.
	 */
	public String getInitialCondition() {
		return getSessionInfo() == null ? null : getSessionInfo()
				.getInitialCondition();
	}

	/**
	 * Returns the bootstrap for the session. Can be null.
	 * 
	 * @return The bootstrap for the session. Can be null.
	 */
	public Bootstrap getBootstrap() {
		return getSessionInfo() == null ? null : getSessionInfo()
				.getBootstrap();
	}

	/**
	 * Storage directory or null if not assigned yet. It gets assigned by
	 * {@link #ensureDirectory(String)} for the current session key.
	 */
	private File storageDirectory = null;

	/**
	 * This is the file of the current packet, where the messages are stored,
	 * or null if there is no current packet.
	 */
	private File currentPacketFile = null;

	private OutputStreamWriter currentPacketWriter = null;

	private long currentPacketSize = 0L;

	private TestCycle testCycle;

	/**
	 * Creates the storage for a session that has already been stored.
	 * 
	 * @param client
	 *            The client instance.
	 * @param storedSessionKey
	 *            The key of the stored session.
	 * @param testCycle
	 *            The test cycle used if none can be read.
	 */
	public Storage(Client client, String storedSessionKey, TestCycle testCycle) {
		this.testCycle = testCycle;
		LibLog.v(TAG, "Creating storage object for stored session "
				+ storedSessionKey);

		this.client = client;
		// Key and test cycle are set before readData so the read methods can fall back to them
		// when a file is missing.
		this.sessionInfo = new SessionInfo();
		this.getSessionInfo().setSessionKey(storedSessionKey);
		this.getSessionInfo().setTestCycle(testCycle);

		// Read the already existing data if exists.
		ensureDirectory(storedSessionKey);
		// Replaces sessionInfo with the values read, falling back per file to the values set
		// above.
		readData();
	}

	/**
	 * Creates the storage for session with given session info.
	 * 
	 * @param client
	 *            The client instance.
	 * @param sessionInfo
	 *            The session info. Must not be null.
	 */
	public Storage(Client client, SessionInfo sessionInfo) {
		if (sessionInfo == null)
			throw new IllegalArgumentException(
					"Session info must not be null");

		LibLog.v(TAG, "Creating storage object for new session "
				+ sessionInfo.getSessionKey());

		// The client is set before updateSessionInfo because creating the storage directory reads
		// client.getContext().
		this.client = client;

		updateSessionInfo(sessionInfo); // Saves the data.
	}

	/**
	 * Creates the storage for a new session. All values of the session need to
	 * be set.
	 * 
	 * @param client
	 *            The client instance.
	 * @param timeStamp
	 *            The session timestamp.
	 * @param email
	 *            Email for connecting - not necessarily working one.
	 * @param password
	 *            Password for connecting - not necessarily working one.
	 * @param appKey
	 *            The key of the application that the session is started with.
	 * @param appVersion
	 *            The version of the application that the session is started
	 *            with.
	 * @param initialCondition
	 *            The initial condition for the app.
	 * @param sessionKey
	 *            The key of the session.
	 * @param bootstrap
	 *            The bootstrap for the session.
	 * @param testCycle
	 *            The test cycle of the app.
	 */
	public Storage(Client client, double timeStamp, String email,
			String password, String appKey, Version appVersion,
			Tree initialCondition, String sessionKey, Bootstrap bootstrap,
			TestCycle testCycle) {

		LibLog.v(TAG, "Creating storage object for new session " + sessionKey);

		// The client must be set before updateSessionInfo creates the directory, which reads
		// client.getContext().
		this.client = client;

		SessionInfo si = new SessionInfo(timeStamp, email, password, appKey,
				appVersion, initialCondition, sessionKey, bootstrap, testCycle);
		updateSessionInfo(si);
	}

	/**
	 * Updates the session info of the storage. The storage directory is
	 * switched to the session key of the new session info and then the new
	 * session info is saved with {@link #saveData()}.
	 * 
	 * @param newSessionInfo
	 *            The new session info to assign.
	 */
	public void updateSessionInfo(SessionInfo newSessionInfo) {
		if (newSessionInfo == null)
			throw new IllegalArgumentException(
					"New session info must not be null");

		// The placeholder keeps getSessionInfo() non-null while changeSessionKey runs, since a
		// constructor calls this before sessionInfo is set. It also makes the current key null, so
		// changeSessionKey does not assign a directory for the old key. A directory that is
		// already assigned is still renamed to the new key.
		this.sessionInfo = new SessionInfo();
		this.changeSessionKey(newSessionInfo.getSessionKey());
		// The placeholder is replaced only after the key change, so the directory name equals
		// newSessionInfo's key. changeSessionKey rejects a null or empty key, so newSessionInfo
		// must carry one.
		this.sessionInfo = newSessionInfo;
		this.testCycle = newSessionInfo.getTestCycle();

		saveData();
	}

	/**
	 * This methods ensures that the storage directory exists. If no storage
	 * directory is assigned yet, the <tt>sessionKey</tt> is set in the
	 * {@link #sessionInfo} and the directory is created if needed.
	 * 
	 * @param sessionKey
	 *            The key of the session for which the directory needs to
	 *            exist.
	 */
	private void ensureDirectory(String sessionKey) {
		// Once a directory is assigned this does nothing, even for a different key;
		// changeSessionKey clears the field first.
		if (this.storageDirectory != null) {
			return;
		}

		this.getSessionInfo().setSessionKey(sessionKey);
		File sessionsDir = new File(client.getContext().getFilesDir(),
				SESSIONS_DIR);
		this.storageDirectory = new File(sessionsDir, sessionKey);
		// mkdirs returns false when the directory already exists, which is the normal case for a
		// stored session, so this is logged only at debug level.
		if (this.storageDirectory.mkdirs()) {
			LibLog.v(TAG, "Created storage directory "
					+ this.storageDirectory.getAbsolutePath());
		} else {
			LibLog.d(TAG, "Failed to create storage directory "
					+ this.storageDirectory.getAbsolutePath()
					+ "; might already exist");
		}
	}

	/**
	 * This method reads the current session's data. A new SessionInfo instance
	 * built from the read data is assigned to the current {@link #sessionInfo}.
	 */
	private void readData() {
		LoginData loginData = this.readLoginData();
		Pair<String, Version> applicationData = readApplicationData();
		String initialCondition = this.readInitialCondition();
		Bootstrap bootstrap = this.readBootstrap();

		this.sessionInfo = new SessionInfo(loginData.timestamp, loginData.email,
				loginData.password, applicationData.first,
				applicationData.second, initialCondition,
				this.getSessionKey(), bootstrap, loginData.testCycle);
	}

	/**
	 * Attempts to read the login data from the session file: the timestamp and
	 * the test cycle. Email and password are not stored and are returned as
	 * empty strings.
	 * 
	 * @return The login data read. If no data was read the returned timestamp
	 *         and test cycle default to the current values.
	 */
	private final LoginData readLoginData() {
		String[] loginData = Files.readLines(new File(this.storageDirectory,
				LOGIN_DATA_FILE));
		double timestamp;
		if (loginData == null || loginData.length <= 0) {
			LibLog.w(TAG, "Could not read login data for session "
					+ this.getSessionInfo().getSessionKey());
			timestamp = this.getSessionInfo().getTimestamp();
			// This also updates the testCycle field, which getTestCycle returns.
			testCycle = this.getSessionInfo().getTestCycle();
		} else {
			try {
				timestamp = Double.parseDouble(loginData[0]);
				// A missing line or an unparsable number throws into the catch below. The catch
				// falls back to the current values for both fields together.
				testCycle = new TestCycle(Integer.parseInt(loginData[1]),
						loginData[2]);
			} catch (Exception ex) {
				timestamp = this.getSessionInfo().getTimestamp();
				testCycle = this.getSessionInfo().getTestCycle();
			}
		}
		// Email and password are never stored, so they come back as empty strings rather than
		// null. saveLoginData skips saving only on null.
		return new LoginData(timestamp, "", "",
				testCycle);

	}

	/**
	 * Attempts to read the application data from the session file.
	 * 
	 * @return The application data read. If no data was read the returned app
	 *         key and app version default to the current values.
	 */
	private final Pair<String, Version> readApplicationData() {
		String[] appData = Files.readLines(new File(this.storageDirectory,
				APP_DATA_FILE));
		String appKey;
		Version appVersion;

		if (appData == null || appData.length <= 0) {
			LibLog.w(TAG, "Could not read application data for session "
					+ this.getSessionInfo().getSessionKey());
			appKey = this.getSessionInfo().getAppKey();
			appVersion = this.getSessionInfo().getAppVersion();
		} else {
			appKey = appData[0];
			// There is no fallback here. A file with fewer than three lines or a non-numeric
			// version number throws out of the constructor.
			appVersion = new Version(Integer.parseInt(appData[1]), appData[2]);
		}

		return Pair.create(appKey, appVersion);
	}

	/**
	 * Attempts to read the initial condition of the session.
	 * 
	 * @return The read initial condition. If no initial condition is set or
	 *         cannot be read, defaults the current initial condition.
	 */
	private final String readInitialCondition() {
		String initialCondition = Files.readFile(new File(this.storageDirectory,
				INITIAL_CONDITION_FILE));
		if (initialCondition != null)
			return initialCondition;

		LibLog.w(TAG, "Could not read initial condition for session "
				+ this.getSessionInfo().getSessionKey());
		return this.getSessionInfo().getInitialCondition();
	}

	/**
	 * Attempts to read the bootstrap of the session.
	 * 
	 * @return The read bootstrap or the current reported bootstrap if cannot be
	 *         read.
	 */
	private final Bootstrap readBootstrap() {
		String[] bs = Files.readLines(new File(this.storageDirectory,
				BOOTSTRAP_FILE));
		if (bs == null || bs.length <= 0) {
			LibLog.w(TAG, "Could not read bootstrap for session "
					+ this.getSessionInfo().getSessionKey());
			return this.getSessionInfo().getBootstrap();
		}

		// The layout matches saveBootstrap: permissions first, then "true" or "false".
		// Boolean.parseBoolean gives false for anything other than "true", ignoring case.
		int permissions = Integer.parseInt(bs[0]);
		boolean update = Boolean.parseBoolean(bs[1]);
		if (!update)
			return new Bootstrap(permissions);

		return parseBootstrapWithUpdate(permissions, bs);
	}

	/**
	 * This method handles the more complicated case when parsing stored
	 * bootstrap with update (file contents). The third line holds the version
	 * number and name, separated by the first space. Next the (optional) update
	 * link follows, followed by 0 or more lines of changes.
	 * 
	 * @param permissions
	 *            The already extracted permissions of the bootstrap.
	 * @param bs
	 *            The bootstrap contents.
	 * @return The correctly assigned bootstrap of the given contents.
	 */
	private Bootstrap parseBootstrapWithUpdate(int permissions, String[] bs) {
		// Splits at the first space only, so the name may contain spaces: "12 1.2 beta" gives
		// number 12 and name "1.2 beta". A line without a space throws when currVersion[1] is
		// read.
		String[] currVersion = bs[2].split(" ", 2);
		Version currentVersion = new Version(Integer.parseInt(currVersion[0]),
				currVersion[1]);

		String updateLink = (bs.length > 3 ? bs[3] : null);
		String changeLog = null;
		// Lines from index 4 onward are the change log, rejoined with "\n". saveBootstrap writes a
		// change log only after an update link, so the fourth line is always the link.
		if (bs.length > 4) {
			String[] cl = new String[bs.length - 4];
			System.arraycopy(bs, 4, cl, 0, cl.length);
			changeLog = Strings.join(cl, "\n");
		}

		if (updateLink != null) {
			return new Bootstrap(permissions, currentVersion, updateLink,
					changeLog);
		}

		return new Bootstrap(permissions, currentVersion);
	}

	/**
	 * Stores the current session information.
	 */
	private final void saveData() {
		this.saveLoginData();
		this.saveApplicationData();
		this.saveInitialCondition();
		this.saveBootstrap();
	}

	/**
	 * Saves the login data (timestamp and test cycle) to the session file. If
	 * {@link #sessionInfo session's info} does not contain email, password and
	 * test cycle, the data is not saved.
	 * 
	 * If for some reason write to the file fails, the session continues as if
	 * the data has been saved, but later the file would be imcomplete or even
	 * empty.
	 */
	private final void saveLoginData() {
		// Email and password are only checked here, never written. The file holds the timestamp,
		// the test cycle id and the test cycle name, one per line, as readLoginData expects.
		if (this.getSessionInfo().getEmail() == null
				|| this.getSessionInfo().getPassword() == null
				|| this.getSessionInfo().getTestCycle() == null)
			return;

		try {
			// Passing false truncates the previous file, so each save replaces it whole.
			FileWriter fw = new FileWriter(new File(this.storageDirectory,
					LOGIN_DATA_FILE), false);
			try {
				fw.write(Double.toString(this.getSessionInfo().getTimestamp()) + "\n");
				fw.write(this.getSessionInfo().getTestCycle().id + "\n");
				fw.write(this.getSessionInfo().getTestCycle().name + "\n");
			} catch (Exception ex) {
				Log.e(TAG, "Failed to write login data", ex);
			} finally {
				fw.close();
			}
		} catch (IOException ex) {
			LibLog.e(TAG, "Could not write login data to file.");
		}
	}

	/**
	 * Saves the application data to the session file. If
	 * {@link #sessionInfo session's info} does not contain app key and app
	 * version, the data is not saved.
	 * 
	 * If for some reason write to the file fails, the session continues as if
	 * the data has been saved, but later the file would be imcomplete or even
	 * empty.
	 */
	private final void saveApplicationData() {
		if (this.getSessionInfo().getAppKey() == null
				|| this.getSessionInfo().getAppVersion() == null)
			return;

		try {
			FileWriter fw = new FileWriter(new File(this.storageDirectory,
					APP_DATA_FILE), false);
			try {
				fw.write(this.getSessionInfo().getAppKey() + "\n");
				fw.write(this.getSessionInfo().getAppVersion().getNumber()
						+ "\n");
				fw.write(this.getSessionInfo().getAppVersion().getName() + "\n");
			} finally {
				fw.close();
			}
		} catch (IOException ex) {
			LibLog.e(TAG, "Could not write application data to file.");
		}
	}

	/**
	 * Saves the initial condition to the session file. If initial condition is
	 * null, it is not saved.
	 * 
	 * If the initial condition cannot be written correctly, the session assumes
	 * that everything is ok, but the file will contain invalid data.
	 */
	private final void saveInitialCondition() {
		if (this.getSessionInfo().getInitialCondition() == null)
			return;

		try {
			FileWriter fw = new FileWriter(new File(this.storageDirectory,
					INITIAL_CONDITION_FILE), false);
			try {
				fw.write(this.getSessionInfo().getInitialCondition());
			} finally {
				fw.close();
			}
		} catch (IOException ex) {
			LibLog.e(TAG, "Could not write initial condition to file.");
		}

	}

	/**
	 * Saves the bootstrap to the session file.
	 * 
	 * @see #readBootstrap()
	 */
	private final void saveBootstrap() {
		if (this.getSessionInfo().getBootstrap() == null)
			return;

		try {
			FileWriter fw = new FileWriter(new File(this.storageDirectory,
					BOOTSTRAP_FILE), false);
			try {
				Bootstrap bs = this.getSessionInfo().getBootstrap();

				// Write the permissions
				fw.write(Integer.toString(bs.getPermissions()) + "\n");

				// Write whether there is an update.
				fw.write(Boolean.toString(bs.hasUpdate()) + "\n");
				if (bs.hasUpdate()) {
					Version ver = bs.getCurrentVersion();
					// Number and name go on one line; parseBootstrapWithUpdate splits them again
					// at the first space.
					fw.write(Integer.toString(ver.getNumber()) + " "
							+ ver.getName() + "\n");
					// The change log is written only together with an update link, because the
					// reader takes the fourth line as the link.
					if (bs.getUpdateLink() != null) {
						fw.write(bs.getUpdateLink() + "\n");
						if (bs.getChangeLog() != null)
							fw.write(bs.getChangeLog() + "\n");
					}
				}
			} finally {
				fw.close();
			}
		} catch (IOException ex) {
			LibLog.e(TAG, "Could not write bootstrap to file.");
		}
	}

	/**
	 * Changes the session key, renaming the storage directory accordingly.
	 * 
	 * @param sessionKey
	 *            The new session key. Must not be null or empty.
	 */
	public void changeSessionKey(String sessionKey) {
		LibLog.v(TAG, "Changing session key from "
				+ (this.getSessionInfo().getSessionKey() != null ? this
						.getSessionInfo().getSessionKey() : "<none>") + " to "
				+ sessionKey);
		if (sessionKey == null || sessionKey.length() == 0)
			throw new IllegalArgumentException(
					"Session key must not be null or empty.");

		// Assigns the directory of the current key, if none is assigned yet, so that this
		// directory is the one renamed below.
		if (this.getSessionInfo().getSessionKey() != null)
			ensureDirectory(this.getSessionInfo().getSessionKey());

		this.getSessionInfo().setSessionKey(sessionKey);
		if (this.storageDirectory != null) {
			File newDirectory = new File(this.storageDirectory.getParentFile(), sessionKey);
			if (!this.storageDirectory.renameTo(newDirectory)) {
				LibLog.e(TAG,
						"Could not rename storage directory for session with (new) key="
								+ sessionKey);
			} else if (this.currentPacketFile != null) {
				this.currentPacketFile = new File(newDirectory, this.currentPacketFile.getName());
			}
		}
		// ensureDirectory does nothing while a directory is assigned, so the field must be cleared
		// to switch to the new key. If the rename above failed, mkdirs then creates an empty
		// directory under the new key, and the stored data stays under the old one.
		this.storageDirectory = null;
		this.ensureDirectory(sessionKey);
		LibLog.v(TAG, "Session key changed to " + this.getSessionInfo().getSessionKey());
	}

	/**
	 * Checkes whether the session has crashed. This is done simply by verifying
	 * whether the 'crash' file exists in the session directory. If this
	 * directory has not been assigned in the Storage object, an
	 * {@link IllegalStateException} is thrown.
	 * 
	 * @return True if the 'crash' file exists.
	 */
	public boolean hasCrashed() {
		if (this.storageDirectory == null)
			throw new IllegalStateException("No storage directory");

		File crashFile = new File(this.storageDirectory, CRASH_FILE);
		return crashFile.exists();
	}

	/**
	 * Sets the crashed flag of the session.
	 * 
	 * @param crashed
	 *            If true, the session becomes crashed.
	 */
	public void setCrashFlag(boolean crashed) {
		if (this.storageDirectory == null)
			throw new IllegalStateException("No storage directory");

		File crashFile = new File(this.storageDirectory, CRASH_FILE);
		boolean crashFileExists = crashFile.exists();

		// The file is touched only when the flag differs from the current state, so repeated calls
		// change nothing.
		if (crashed && !crashFileExists)
			createCrashFile(crashFile);
		else if (!crashed && crashFileExists)
			deleteCrashFile(crashFile);
	}

	/**
	 * Removes the crash file from the session directory.
	 * 
	 * @param crashFile
	 *            The file that needs to be removed.
	 */
	private void deleteCrashFile(File crashFile) {
		if (!crashFile.delete()) {
			LibLog.w(TAG, "Failed to remove the crash flag from session "
					+ this.getSessionInfo().getSessionKey());
		}
	}

	/**
	 * Creates a crash file in the session directory.
	 * 
	 * @param crashFile
	 *            The file that needs to be created.
	 */
	private void createCrashFile(File crashFile) {
		try {
			if (!crashFile.createNewFile()) {
				LibLog.w(TAG, "Failed to flag the session "
						+ this.getSessionInfo().getSessionKey() + " as crashed");
			}
		} catch (IOException ex) {
			LibLog.e(TAG, "Failed to flag the session "
					+ this.getSessionInfo().getSessionKey() + " as crashed", ex);
		}
	}

	/**
	 * Writes a message into the current packet file. If the packet would
	 * reach 400kB with this message, the current packet is closed first and
	 * a new packet file is created. Messages with attachments should use
	 * {@link #storeMessage(String, String, List)} method.
	 * 
	 * @param message
	 *            The json representation of the message excluding the
	 *            attachments.
	 * 
	 * @return The packet file for sending, or null if the current packet does
	 *         not have to be send.
	 */
	public File storeMessage(String message) {
		return this.storeMessage(null, message, null);
	}

	/**
	 * Writes a message into the current packet file. If the packet would
	 * reach 400kB with this message, the current packet is closed first and
	 * a new packet file is created.
	 * 
	 * @param messageId
	 *            The ID of the message that we are writing. Must be non-null if
	 *            there are attachments.
	 * @param message
	 *            The json representation of the message excluding the
	 *            attachments.
	 * @param attachments
	 *            The attachments of the message, with message type and file for
	 *            it.
	 * @return The packet file for sending, or null if the current packet does
	 *         not have to be send.
	 */
	public File storeMessage(String messageId, String message,
			List<Pair<String, File>> attachments) {
		File res = null;

		// Size is counted in chars from String.length, not in bytes written. With 409000 chars
		// stored, a 700-char message gives 409700 >= 409600, so the full packet is returned for
		// sending and the message starts a new one.
		if (this.currentPacketFile != null
				&& this.currentPacketSize + message.length() >= MAX_PACKET_SIZE) {
			res = this.currentPacketFile;
			closePacket();
		}

		ensurePacket();
		writeMessageContent(message);
		if (attachments != null) {
			moveMessageAttachments(messageId, attachments);
		}

		return res;
	}

	/**
	 * Writes the message to the current packet file.
	 * 
	 * @param message
	 *            The contents to write in the file.
	 */
	private void writeMessageContent(String message) {
		try {
			if (this.currentPacketWriter == null) {
				throw new IOException("No packet writer available.");
			}
			this.currentPacketWriter.write(message);
			this.currentPacketWriter.write(",");
			// Flushing after each message leaves every stored message in the packet file even if
			// closePacket never runs.
			this.currentPacketWriter.flush();

			// This keeps the same char count as the check in storeMessage, plus one for the comma,
			// so a 50-char message adds 51.
			this.currentPacketSize += message.length() + 1 /* comma */;
		} catch (IOException ex) {
			LibLog.e(TAG, "Could not write message to packet.");
		}
	}

	/**
	 * Moves attachments from their current position to the place they belong
	 * to.
	 * 
	 * @param messageId
	 *            The id of the message for which the attachments are added.
	 * @param attachments
	 *            List of message types and attachment files to move to the
	 *            storage directory.
	 */
	private void moveMessageAttachments(String messageId,
			List<Pair<String, File>> attachments) {

		for (final Pair<String, File> attachment : attachments) {
			// The target name is the type, the list position, an underscore, the message id and
			// the source's extension. getAttachments splits on "_" plus the id, so the type it
			// returns still ends with the position digits. indexOf returns the first equal pair,
			// so a repeated pair maps to the same name and is skipped by the exists check below.
			File attachmentFile = new File(storageDirectory,
					attachment.first + attachments.indexOf(attachment) + "_"
							+ messageId + Files.getExtension(attachment.second.getName()));
			
			if (!attachment.second.exists()) {
				LibLog.e(TAG, "File " + attachment.second + " does not exist");
				continue;
			}
			
			// An existing target is never overwritten; the source file then stays where it was.
			if (attachmentFile.exists()) {
				LibLog.e(TAG, "File " + attachmentFile + " already exists");
				continue;
			}
			
			if (!attachment.second.renameTo(attachmentFile)) {
				LibLog.e(TAG,
						"Failed to move attachment file from "
								+ attachment.second + " to "
								+ attachmentFile.getAbsolutePath());
				
			}
		}
	}

	/**
	 * Ensures there is a current packet. If it has messages written, it is
	 * closed and returned; if it is empty, null is returned and the packet
	 * stays open.
	 * 
	 * @return The packet which should be sent.
	 */
	public File nextPacket() {
		this.ensurePacket();

		// An empty packet is not returned and stays open, including one just created here.
		if (this.currentPacketSize == 0L)
			return null;

		File prevPacketFile = this.currentPacketFile;
		closePacket();
		LibLog.v(TAG, "Closing message packet " + prevPacketFile.getName());
		return prevPacketFile;
	}

	/**
	 * Creates a packet file if currently we don't have one.
	 */
	private void ensurePacket() {
		if (currentPacketFile != null)
			return;

		String packet = Strings.randomString();
		File packetFile = new File(this.storageDirectory, MESSAGES_PREFIX + "_" + packet);
		LibLog.v(TAG,
				"Starting new package file " + packetFile.getName());

		OutputStreamWriter fw;
		try {
			// createNewFile returns false if the random name already exists; the FileWriter below
			// truncates the file either way.
			if (!packetFile.createNewFile()) {
				LibLog.w(TAG,
						"Failed to 'touch' the new packet file "
								+ packetFile.getName());
			}
			fw = new FileWriter(packetFile, false);
		} catch (IOException ex) {
			LibLog.e(TAG, "Could not open messages file for writing.");
			// On failure the packet fields stay unset, so the next call tries again with a new
			// name.
			return;
		}

		this.currentPacketFile = packetFile;
		this.currentPacketWriter = fw;
		this.currentPacketSize = 0L;
	}

	/**
	 * Closes the current packet. Flushes everything to the file and closes it.
	 */
	private void closePacket() {
		if (this.currentPacketFile == null)
			throw new IllegalStateException("There is no current packet.");
		try {
			this.currentPacketWriter.flush();
			this.currentPacketWriter.close();
		} catch (IOException ex) {
			LibLog.w(TAG,
					"Could not correctly close FileWriter for packet "
							+ this.currentPacketFile.getName());
		}

		// Fields are cleared even if closing failed, so the next ensurePacket starts a new file
		// instead of reusing this writer.
		this.currentPacketFile = null;
		this.currentPacketWriter = null;
		this.currentPacketSize = 0L;
	}

	/**
	 * Lists all the packets belonging to the session. The returned files can be
	 * either filled or empty packets. If there is a current packet, it is
	 * closed first and included in the list.
	 * 
	 * @return All the packet files, belonging to the session, in undefined
	 *         order.
	 */
	public File[] getPackets() {
		if (this.getSessionInfo().getSessionKey() == null)
			throw new IllegalStateException("No session key available.");

		ensureDirectory(this.getSessionInfo().getSessionKey());

		// Closing first flushes the open packet, so its file is listed with its full contents; the
		// next message then starts a new packet.
		if (this.currentPacketFile != null)
			closePacket();

		File[] res = this.storageDirectory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Matches every name starting with "messages", so all packets are listed,
				// including ones closed with no messages in them.
				return filename.startsWith(MESSAGES_PREFIX);
			}
		});

		// listFiles returns null when the directory cannot be listed, so an empty array is
		// returned instead.
		return res != null ? res : new File[0];
	}

	/**
	 * Returns the list of attachments that are associated with a particular
	 * message.
	 * 
	 * @param messageId
	 *            The id of the message which's attachments are retrieved.
	 * @return The list of attachment types (as they are described in the
	 *         message, that this attachment belongs to) and corresponding
	 *         attachment files.
	 */
	public List<Pair<String, File>> getAttachments(final String messageId) {
		List<Pair<String, File>> res = new ArrayList<Pair<String, File>>();

		if (this.storageDirectory != null) {
			File[] files = this.storageDirectory.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					// Matches names ending in "_" plus the id and the extension, the pattern
					// produced by moveMessageAttachments, so an id of "4" does not match "42".
					return filename.endsWith("_" + messageId + Files.getExtension(filename));
				}
			});
			if (files == null) {
				return res;
			}

			for (File file : files) {
				String[] splitted = file.getName().split("_" + messageId);
				String type = splitted[0];
				res.add(new Pair<String, File>(type, file));
			}
			// The index in this list is the upload slot, so the attachments keep the position that
			// moveMessageAttachments put at the end of their type, not the listing order.
			Collections.sort(res, new Comparator<Pair<String, File>>() {

				@Override
				public int compare(Pair<String, File> lhs, Pair<String, File> rhs) {
					return position(lhs.first) - position(rhs.first);
				}

				private int position(String type) {
					return Integer.parseInt(type.substring(type.replaceAll("\\d+$", "").length()));
				}
			});
		}

		return res;
	}

	/**
	 * Lists all session stored in the garbero_sessions directory. The list is
	 * unsorted.
	 * 
	 * @param client
	 *            The client for which the list of sessions must be retrieved.
	 *            Must not be null.
	 * @return The list of session keys for the stored sessions.
	 */
	public static String[] listCurrentSessions(Client client) {
		if (client == null)
			throw new IllegalArgumentException("Client must not be null");
		File sessionsDir = new File(client.getContext().getFilesDir(),
				SESSIONS_DIR);
		String[] res = sessionsDir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Accepts every entry, plain files as well as session directories.
				return true;
			}
		});

		// list returns null when the sessions directory does not exist yet.
		return res != null ? res : new String[] {};
	}

	/**
	 * Returns the keys of all crashed sessions.
	 * 
	 * @param client
	 *            The client for which the list of crashed sessions must be
	 *            obtained. Not null.
	 * @return List of crashed session keys.
	 */
	public static String[] listCrashedSessions(Client client) {

		if (client == null)
			throw new IllegalArgumentException("Client must not be null");

		File sessionsDir = new File(client.getContext().getFilesDir(),
				SESSIONS_DIR);

		String[] res = sessionsDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// A session counts as crashed exactly when its directory holds the crash file.
				// listCompletedSessions uses the negation, so the two lists split all entries
				// between them.
				return new File(dir, filename + "/" + CRASH_FILE).exists();
			}
		});

		return res != null ? res : new String[] {};
	}

	/**
	 * Returns the keys of the sessions that are not crashed.
	 * 
	 * @param client
	 *            The client for which the list of completed sessions must be
	 *            obtained. Not null.
	 * @return Array of session keys for the sessions that are not crashed.
	 */
	public static String[] listCompletedSessions(Client client) {

		if (client == null)
			throw new IllegalArgumentException("Client must not be null");

		File sessionsDir = new File(client.getContext().getFilesDir(),
				SESSIONS_DIR);
		String[] res = sessionsDir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Any entry without the crash file counts as completed, including plain files in
				// the sessions directory.
				return !new File(dir, filename + "/" + CRASH_FILE).exists();
			}
		});

		return res != null ? res : new String[] {};
	}

	public TestCycle getTestCycle() {
		return testCycle;
	}

	public void setTestCycle(TestCycle testCycle) {
		this.testCycle = testCycle;

		// Keeps the field and the session info in step; the choice is also kept in the "session"
		// preferences, from which the next session starts.
		this.sessionInfo.setTestCycle(testCycle);
		client.getContext().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
				.putInt("testCycleId", testCycle.getId()).putString("testCycleName", testCycle.getName()).commit();
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

}
