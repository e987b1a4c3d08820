package com.garbero.android.session;

import android.util.Pair;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.SessionInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.common.tuples.Triple;
import com.garbero.android.logic.Client;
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
 * Class for managing (and storing to storage) session info and messages.
 */
public final class Storage {

	public static final String TAG = Storage.class.getSimpleName();
	
	public static final String SESSIONS_DIR = "garbero_sessions";
	public static final String LOGIN_DATA_FILE = "login_data";
	public static final String APP_DATA_FILE = "app_data";
	public static final String INITIAL_CONDITION_FILE = "initial_condition";
	public static final String BOOTSTRAP_FILE = "bootstrap";
	public static final String CRASH_FILE = "has_crash";
	
	public static final String MESSAGES_PREFIX = "messages";
	
	private final Client client;
	private SessionInfo sessionInfo;

	private File storageDirectory = null;
	private File currentPacketFile = null;
	private OutputStreamWriter currentPacketWriter = null;
	private long currentPacketSize = 0;

	public Client getClient() {
		return client;
	}
	
	public String getSessionKey() {
		return sessionInfo==null ? null : sessionInfo.getSessionKey();
	}
	
	public double getTimestamp() {
		return sessionInfo==null ? Double.NaN : sessionInfo.getTimestamp();
	}
	
	public String getEmail() {
		return sessionInfo==null ? null : sessionInfo.getEmail();
	}
	
	public String getPassword() {
		return sessionInfo==null ? null : sessionInfo.getPassword();
	}
	
	public String getAppKey() {
		return sessionInfo==null ? null : sessionInfo.getAppKey();
	}
	
	public Version getAppVersion() {
		return sessionInfo==null ? null : sessionInfo.getAppVersion();
	}
	
	public String getInitialCondition() {
		return sessionInfo==null ? null : sessionInfo.getInitialCondition();
	}
	
	public Bootstrap getBootstrap() {
		return sessionInfo==null ? null : sessionInfo.getBootstrap();
	}

	/** read data for the given session from storage */
	public Storage(final Client client, final String sessionKey) {
		LibLog.v(TAG, "Creating storage object for stored session " + sessionKey);
		this.client = client;
		this.sessionInfo = new SessionInfo();
		this.sessionInfo.setSessionKey(sessionKey);
		ensureDirectory(sessionKey);
		readData();
	}
	/** create session from given info, overwriting stored one if any */
	public Storage(final Client client, final SessionInfo sessionInfo) {
		if (sessionInfo==null) {
			throw new IllegalArgumentException("Session info must not be null");
		}
		LibLog.v(TAG, "Creating storage object for new session " + sessionInfo.getSessionKey());
		this.client = client;
		updateSessionInfo(sessionInfo);
	}
	/** create session from given info, overwriting stored one if any */
	public Storage(final Client client,
			final double timestamp, final String email, final String password, final String appKey,
			final Version appVersion, final Tree initialCondition, final String sessionKey, final Bootstrap bootstrap) {
		LibLog.v(TAG, "Creating storage object for new session " + sessionKey);
		this.client = client;
		SessionInfo si = new SessionInfo(
				timestamp, email, password, appKey, appVersion,
				initialCondition, sessionKey, bootstrap);
		updateSessionInfo(si);
	}
	
	/** update session info and store it to storage */
	public void updateSessionInfo(final SessionInfo sessionInfo) {
		if (sessionInfo==null) {
			throw new IllegalArgumentException("New session info must not be null");
		}
		// changeSessionKey reads and writes this.sessionInfo, so it must be non-null here; from
		// the constructor it is still unset. The blank instance is replaced by the given one once
		// the directory exists.
		this.sessionInfo = new SessionInfo();
		// changeSessionKey sets up the storage directory for the new key
		changeSessionKey(sessionInfo.getSessionKey());
		this.sessionInfo = sessionInfo;
		saveData();
	}
	
	/** make sure our session's storage directory exists */
	private void ensureDirectory(final String sessionKey) {
		// Runs only once per directory; it also overwrites the session key as a side effect.
		if (storageDirectory==null) {
			sessionInfo.setSessionKey(sessionKey);
			File sessionsDir = new File(client.getContext().getFilesDir(),SESSIONS_DIR);
			storageDirectory = new File(sessionsDir, sessionKey);
			// mkdirs also returns false when the directory already exists, so this is only logged.
			if (!storageDirectory.mkdirs()) {
				LibLog.d(TAG, "Failed to create storage directory "
						+ storageDirectory.getAbsolutePath() + "; might already exist");
			} else {
				LibLog.v(TAG, "Created storage directory " + storageDirectory.getAbsolutePath());
			}
		}
	}
	
	/** read data for this session from the storage */
	private void readData() {
		/* Data that cannot be read falls back to
		 * what the current session info already holds.
		 */
		Triple<Double,String,String> loginData = readLoginData();
		Pair<String,Version> appData = readApplicationData();
		String initialCondition = readInitialCondition();
		Bootstrap bootstrap = readBootstrap();
		sessionInfo = new SessionInfo(
				loginData.first.doubleValue(), loginData.second, loginData.third,
				appData.first, appData.second,
				initialCondition,
				sessionInfo.getSessionKey(), bootstrap);
	}
	
	/** read login data from storage */
	private Triple<Double,String,String> readLoginData() {
		String email;
		String password;
		double timestamp;
		// Format is three lines: email, password, timestamp, in the order saveLoginData writes
		// them.
		String[] loginData = Files.readLines(new File(storageDirectory,LOGIN_DATA_FILE));
		if (loginData==null || loginData.length<=0) {
			LibLog.w(TAG, "Could not read login data for session " + sessionInfo.getSessionKey());
			email = sessionInfo.getEmail();
			password = sessionInfo.getPassword();
			timestamp = sessionInfo.getTimestamp();
		} else {
			email = loginData[0];
			password = loginData[1];
			timestamp = Double.parseDouble(loginData[2]);
		}
		return Triple.create(new Double(timestamp),email,password);
	}
	
	/** read application data from storage */
	private Pair<String,Version> readApplicationData() {
		String appKey;
		Version appVersion;
		// Format is three lines: app key, version number, version name.
		String[] appData = Files.readLines(new File(storageDirectory,APP_DATA_FILE));
		if (appData==null || appData.length<=0) {
			LibLog.w(TAG, "Could not read application data for session " + sessionInfo.getSessionKey());
			appKey = sessionInfo.getAppKey();
			appVersion = sessionInfo.getAppVersion();
		} else {
			appKey = appData[0];
			appVersion = new Version(Integer.parseInt(appData[1]), appData[2]);
		}
		return Pair.create(appKey, appVersion);
	}
	
	private String readInitialCondition() {
		String initialCondition = Files.readFile(new File(storageDirectory,INITIAL_CONDITION_FILE)); 
		if (initialCondition==null) {
			LibLog.w(TAG, "Could not read initial condition for session " + sessionInfo.getSessionKey());
			return sessionInfo.getInitialCondition();
		}
		return initialCondition;
	}
	
	private Bootstrap readBootstrap() {
		// Format: permissions, update flag, then only if the flag is true a "number name" line, an
		// optional link and any number of changelog lines.
		String[] bs = Files.readLines(new File(storageDirectory,BOOTSTRAP_FILE));
		if (bs==null || bs.length<=0) {
			LibLog.w(TAG, "Could not read bootstrap for session " + sessionInfo.getSessionKey());
			return sessionInfo.getBootstrap();
		}
		int permissions = Integer.parseInt(bs[0]);
		boolean update = Boolean.parseBoolean(bs[1]);
		if (update) {
			return parseBootstrapWithUpdate(permissions, bs);
		} else {
			return new Bootstrap(permissions);
		}
	}

	private Bootstrap parseBootstrapWithUpdate(final int permissions, final String[] bs) {
		// Limit 2 keeps spaces inside the version name: "12 1.2 beta" gives number 12 and name
		// "1.2 beta".
		String[] currVersion = bs[2].split(" ",2);
		Version currentVersion = new Version(Integer.parseInt(currVersion[0]), currVersion[1]);
		/*
		 * link and changelog might not be present
		 */
		String updateLink = bs.length>3 ? bs[3] : null;
		String changeLog = null;
		// Every line after the link belongs to the changelog, so a multi-line changelog is joined
		// back with newlines.
		if (bs.length>4) {
			String[] cl = new String[bs.length-4];
			System.arraycopy(bs, 4, cl, 0, cl.length); 
			changeLog = Strings.join(cl,"\n");
		}
		if (updateLink!=null) {
			return new Bootstrap(permissions,currentVersion,updateLink,changeLog);
		} else {
			return new Bootstrap(permissions,currentVersion);
		}
	}
	
	/** store the data for the session */
	private void saveData() {
		saveLoginData();
		saveApplicationData();
		saveInitialCondition();
		saveBootstrap();
	}
	
	/** write login data in storage */
	private void saveLoginData() {
		// Nothing is written when email or password is null, so any earlier login file stays as it
		// was.
		if (sessionInfo.getEmail()==null || sessionInfo.getPassword()==null) {
			return;
		}
		try {
			FileWriter fw = new FileWriter(new File(storageDirectory,LOGIN_DATA_FILE),false);
			try {
				fw.write(sessionInfo.getEmail() + "\n");
				fw.write(sessionInfo.getPassword() + "\n");
				// Double.toString output is read back by Double.parseDouble in readLoginData.
				fw.write(Double.toString(sessionInfo.getTimestamp()) + "\n");
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			LibLog.e(TAG,"Could not write login data to file.");
		}
	}
	
	/** write application data in storage */
	private void saveApplicationData() {
		if (sessionInfo.getAppKey()==null || sessionInfo.getAppVersion()==null) {
			return;
		}
		try {
			FileWriter fw = new FileWriter(new File(storageDirectory,APP_DATA_FILE),false);
			try {
				fw.write(sessionInfo.getAppKey() + "\n");
				fw.write(sessionInfo.getAppVersion().getNumber() + "\n");
				fw.write(sessionInfo.getAppVersion().getName() + "\n");
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			LibLog.e(TAG,"Could not write application data to file.");
		}
	}
	
	private void saveInitialCondition() {
		if (sessionInfo.getInitialCondition()==null) {
			return;
		}
		try {
			FileWriter fw = new FileWriter(new File(storageDirectory,INITIAL_CONDITION_FILE),false);
			try {
				// Written without a trailing newline because the reader takes the whole file as
				// is.
				fw.write(sessionInfo.getInitialCondition());
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			LibLog.e(TAG,"Could not write initial condition to file.");
		}
	}
	
	private void saveBootstrap() {
		if (sessionInfo.getBootstrap() == null) {
			return;
		}
		try {
			FileWriter fw = new FileWriter(new File(storageDirectory,BOOTSTRAP_FILE),false);
			try {
				Bootstrap bs = sessionInfo.getBootstrap();
				fw.write(Integer.toString(bs.getPermissions())+"\n");
				fw.write(Boolean.toString(bs.hasUpdate())+"\n");
				if (bs.hasUpdate()) {
					Version ver = bs.getCurrentVersion();
					fw.write(ver.getNumber() + " " + ver.getName()+"\n");
					/* link and changelog might be null */
					if (bs.getUpdateLink()!=null) {
						fw.write(bs.getUpdateLink() + "\n");
						if (bs.getChangeLog()!=null) {
							fw.write(bs.getChangeLog() + "\n");
						}
					}
				}
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			LibLog.e(TAG,"Could not write bootstrap to file.");
		}
	}

	/** rename this session */
	public void changeSessionKey(final String sessionKey) {
		LibLog.v(TAG, "Changing session key from "
				+ (sessionInfo.getSessionKey()!=null?sessionInfo.getSessionKey():"<none>")
				+ " to " + sessionKey);
		if (sessionKey==null || sessionKey.length()==0) {
			throw new IllegalArgumentException("Session key must not be null or empty.");
		}
		// An already known key gets its directory resolved first, so the rename below moves the
		// existing files to the new key.
		if (sessionInfo.getSessionKey()!=null) {
			ensureDirectory(sessionInfo.getSessionKey());
		}
		sessionInfo.setSessionKey(sessionKey);
		// If the rename fails, the new key gets a new directory from ensureDirectory and the old
		// files stay under the old key.
		if (storageDirectory!=null && !storageDirectory.renameTo(new File(storageDirectory.getParentFile(), sessionKey))) {
			LibLog.e(TAG, "Could not rename storage directory for session with (new) key=" + sessionKey);
		}
		// Cleared so that ensureDirectory resolves the path for the new key rather than returning
		// early.
		storageDirectory = null;
		ensureDirectory(sessionKey);
		if (currentPacketFile!=null && new File(storageDirectory, currentPacketFile.getName()).exists()) {
			currentPacketFile = new File(storageDirectory, currentPacketFile.getName());
		}
		LibLog.v(TAG, "Session key changed to " + sessionInfo.getSessionKey());
	}
	
	/** has the app crashed in that session? */
	public boolean hasCrashed() {
		if (storageDirectory==null) {
			throw new IllegalStateException("No storage directory");
		}
		// The crash state is only whether the marker file exists; its content is never read.
		File crashFile = new File(storageDirectory,CRASH_FILE);
		return crashFile.exists();
	}
	
	/** mark this session as crashed, or not */
	public void setCrashFlag(boolean crashed) {
		if (storageDirectory==null) {
			throw new IllegalStateException("No storage directory");
		}
		File crashFile = new File(storageDirectory,CRASH_FILE);
		boolean crashFileExists = crashFile.exists();
		// The file is touched only when the flag actually changes.
		if (crashed && !crashFileExists) {
			createCrashFile(crashFile);
		} else if (!crashed && crashFileExists) {
			deleteCrashFile(crashFile);
		}
	}

	private void createCrashFile(File crashFile) {
		try {
			// createNewFile returns false when the file already exists.
			if (!crashFile.createNewFile()) {
				LibLog.w(TAG, "Failed to flag the session "
						+ sessionInfo.getSessionKey() + " as crashed");
			}
		} catch (IOException e) {
			LibLog.e(TAG, "Failed to flag the session "
					+ sessionInfo.getSessionKey() + " as crashed", e);
		}
	}
	
	private void deleteCrashFile(File crashFile) {
		if (!crashFile.delete()) {
			LibLog.w(TAG, "Failed to remove the crash flag from session "
					+ sessionInfo.getSessionKey());
		}
	}
	
	/** Store a text message in the buffer without attachment.
	 * The message might be signaled as being full.
	 * @param message must be JSON-compatible
	 * @return null if the current file still has room for some more messages;
	 * 			the <em>file object</em> if the current buffer is full
	 * 			and must be sent out for processing
	 */
	public File storeMessage(final String message) {
		return storeMessage(null, message, null);
	}
	
	/** Store a text message in the buffer with attachment.
	 * The message might be signaled as being full.
	 * @param messageId used to name the attachment files; it may be null
	 * @param message must be JSON-compatible
	 * @param atts if present, all files found in this map
	 * 			will be associated with this message
	 * @return null if the current file still has room for some more messages;
	 * 			the <em>file object</em> if the current buffer is full
	 * 			and must be sent out for processing
	 */
	public File storeMessage(final String messageId, final String message, final Map<String,File> atts) {
		File res = null;
		// The 409600-character limit (400 * 1024) is checked before writing, so a message that
		// would reach it starts a new packet and the filled file is returned to the caller. Size
		// counts characters, not encoded bytes.
		if (currentPacketFile!=null && currentPacketSize + message.length() >= 409600L) {
			res = currentPacketFile;
			closePacket();
		}
		ensurePacket();
		writeMessageContent(message);
		if (atts!=null) {
			moveMessageAttachments(messageId,atts);
		}
		return res;
	}
	
	/** write a message string to the packet writer */
	private void writeMessageContent(final String message) {
		try {
			currentPacketWriter.write(message);
			// Every message is followed by a comma, so a packet is a comma-separated list with a
			// trailing comma; the size below counts that extra character.
			currentPacketWriter.write(",");
			currentPacketWriter.flush();
			currentPacketSize += message.length() + 1;
		} catch (IOException e) {
			LibLog.e(TAG, "Could not write message to packet.");
		}
	}
	
	/** Move the files passed in the param to this session's storage,
	 * and assign a more properly name to each one. */
	private void moveMessageAttachments(final String messageId, final Map<String,File> atts) {
		for (Map.Entry<String,File> e : atts.entrySet()) {
			// The name is <key>_<messageId><extension>, the format getAttachments splits on; a
			// null messageId puts "null" in the name.
			File attachmentFile = new File(storageDirectory,
					e.getKey() + "_" + messageId + Files.getExtension(e.getValue().getName()));
			if (!e.getValue().renameTo(attachmentFile)) {
				LibLog.e(TAG, "Failed to move attachment file from "
						+ e.getValue() + " to " + attachmentFile.getAbsolutePath());
			}
		}
	}
	
	/** 
	 * Empty the buffer file and return the name of
	 * the one on which we were writing.
	 */
	public File nextPacket() {
		// Opening a packet first means that with no packet open, a fresh empty one is created, its
		// size is 0, and null is returned; that empty file stays open as the current packet.
		ensurePacket();
		if (currentPacketSize==0) {
			// no packet
			return null;
		}
		File res = currentPacketFile;
		closePacket();
		LibLog.v(TAG,"Closing message packet " + res.getName());
		return res;
	}
	
	/** if there is no current packet, create a new one */
	private void ensurePacket() {
		if (currentPacketFile!=null) {
			return;
		}
		// Packet files are named "messages_<random>", which getPackets and the session filters
		// match by prefix.
		String packet = Strings.randomString();
		File packetFile = new File(storageDirectory, MESSAGES_PREFIX + "_" + packet);
		LibLog.v(TAG,"Starting new package file " + packetFile.getName());
		FileWriter fw;
		try {
			// A false result is only logged; the FileWriter below creates or truncates the file
			// anyway.
			if (!packetFile.createNewFile()) {
				LibLog.w(TAG, "Failed to 'touch' the new packet file " + packetFile.getName());
			}
			fw = new FileWriter(packetFile,false);
		} catch (IOException e) {
			LibLog.e(TAG, "Could not open messages file for writing.");
			// On failure the packet fields stay unset.
			return;
		}
		currentPacketFile = packetFile;
		currentPacketWriter = fw;
		currentPacketSize = 0;
	}
	
	/** close the packet (don't remove the file) */
	private void closePacket() {
		// Callers must check for an open packet first.
		if (currentPacketFile==null) {
			throw new IllegalStateException("There is no current packet.");
		}
		try {
			currentPacketWriter.flush();
			currentPacketWriter.close();
		} catch (IOException e) {
			LibLog.w(TAG, "Could not correctly close FileWriter for packet " + currentPacketFile.getName());
		}
		// The fields are reset even if closing failed; the file itself stays on disk for the
		// caller.
		currentPacketFile = null;
		currentPacketWriter = null;
		currentPacketSize = 0;
	}
	
	/** get the (proper) messages files in the session's directory */
	public File[] getPackets() {
		if (sessionInfo.getSessionKey()==null) {
			throw new IllegalStateException("No session key available.");
		}
		ensureDirectory(sessionInfo.getSessionKey());
		// The open packet is closed so its writer is flushed before the file is handed out; it is
		// listed with the others.
		if (currentPacketFile!=null) {
			closePacket();
		}
		File[] res = storageDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(MESSAGES_PREFIX);
			}
		});
		// listFiles returns null when the directory cannot be read, so an empty array is returned
		// instead.
		return res!=null ? res : new File[0];
	}
	
	/**
	 * Get the list of attachments for the given message
	 * @param messageId
	 * @return the list of files found in the storage directory
	 * and whose name contains the given messageId.<br />
	 * Each map entry is a pair <type,file>,<br />
	 * where the name of each file has the format<br />
	 * <my_type>_<messageId><extension>
	 */
	public Map<String,File> getAttachments(final String messageId) {
		Map<String,File> res = new HashMap<String,File>();
		if (storageDirectory!=null) {
			File[] files = storageDirectory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith("_" + messageId + Files.getExtension(filename));
				}
			});
			if (files!=null) {
				for (File file : files) {
					// The type is the part before "_<messageId>"; two files with the same type
					// keep only the last one listed.
					String[] splitted = file.getName().split("_"+messageId);
					String type = splitted[0];
					res.put(type, file);
				}
			}
			// Without a storage directory the map is empty.
			return res;
		}
		return res;
	}
	
	/** list the current sessions for the given client */
	public static String[] listCurrentSessions(final Client client) {
		if (client==null) {
			throw new IllegalArgumentException("Client must not be null");
		}
		File sessionsDir = new File(client.getContext().getFilesDir(),SESSIONS_DIR);
		// The list is null when the sessions directory does not exist yet, so an empty array is
		// returned instead.
		String[] res = sessionsDir.list(new SessionsWithMessagesFilter());
		return res!=null ? res : new String[0];
	}
	/** list the new crashed sessions for the given client */
	public static String[] listCrashedSessions(final Client client) {
		if (client==null) {
			throw new IllegalArgumentException("Client must not be null");
		}
		File sessionsDir = new File(client.getContext().getFilesDir(),SESSIONS_DIR);
		String[] res = sessionsDir.list(new SessionsWithCrashFilter());
		return res!=null ? res : new String[0];
	}
	
	public static String[] listCompletedSessions(final Client client) {
		if (client==null) {
			throw new IllegalArgumentException("Client must not be null");
		}
		File sessionsDir = new File(client.getContext().getFilesDir(),SESSIONS_DIR);
		String[] res = sessionsDir.list(new SessionsWithoutMessagesFilter());
		return res!=null ? res : new String[0];
	}
}
