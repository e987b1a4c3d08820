/*
 * Stores reporting messages as packet files through a Storage object and uploads them from a
 * daemon thread that every constructor starts through init. putMessage, flush and
 * switchToOnlineMode add packet files to a blocking queue. The thread's run loop polls that queue
 * and hands each file to a PacketSender, stopping when a send fails, when ending is set, or when
 * the session is no longer the client's active one. login and switchToOnlineMode send a device
 * login request and turn the reply into a LoginResult, updating the bootstrap, configuration,
 * session key and offline flag that canLog and canRun read. end sets the ending flag and joins the
 * thread, interrupting it after each second it is still alive.
 */
package com.garbero.android.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.SessionInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.device.conditions.Condition;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.messages.BaseMessage;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;
import com.garbero.android.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes single reporting session. Messages are stored in the session
 * storage and packets are uploaded to the server by a background thread.
 */
public final class Session implements Runnable {

    public static final String TAG = Session.class.getSimpleName();
    /**
     * Marks keys generated on the device rather than received from the server; switchToOnlineMode
     * checks this prefix to decide whether a login is still needed before uploading.
     */
    public static final String SESSION_LOCAL_PREFIX = "$local$";
    private Client client;
    /**
     * Package-private credentials read by login; login never assigns them itself, so they must be
     * set before login is called.
     */
    String email;
    String password;
    /**
     * Only login sets this, after valid credentials on the active session; isAnonymous refuses to
     * answer while no key exists.
     */
    private boolean anonymous = false;
    /**
     * Null until a constructor or switchToOfflineMode assigns it, and a successful login reply may
     * replace it with a server key; isInitialized and putMessage depend on it being non-null.
     */
    private String sessionKey = null;
    private Bootstrap bootstrap = null;
    private Configuration configuration = null;
    private Storage storage = null;
    private Thread thread = null;
    /**
     * Unbounded queue, so put never waits for space; producers are callers of putMessage, flush
     * and switchToOnlineMode, and the only consumer is the upload thread.
     */
    private final BlockingQueue<File> packets = new LinkedBlockingQueue<>();
    /**
     * In seconds; used both as the upload thread's poll wait and as the minimum gap before
     * putMessage forces out a packet on its own.
     */
    private static final long PACKET_POLL_TIMEOUT = 60;
    private long lastMessageTime = System.currentTimeMillis();
    /**
     * Starts true and is cleared only when a login reply parses successfully or when a session
     * that already holds a server key switches online.
     */
    private boolean offlineMode = true;
    /**
     * Milliseconds of the last forced or flushed packet; putMessage compares against it to decide
     * whether a timed upload is due.
     */
    private long lastPostTime = System.currentTimeMillis();
    /**
     * Volatile because end or scheduleEnd writes it on a caller's thread while the upload thread
     * reads it between polls.
     */
    private volatile boolean ending = false;
    /**
     * Null until a login reply carries a test cycle list that parses completely.
     */
    private TestCycle[] cycles;

    /**
     * @return reference to parent client
     */
    public Client getClient() {
        return client;
    }

    /**
     * @return session key
     */
    public synchronized String getSessionKey() {
        return sessionKey;
    }

    /**
     * @return TRUE if session key is available (session initialized)
     */
    public boolean isInitialized() {
        return sessionKey != null;
    }

    /**
     * Throws while no session key exists; after that it reports the flag login derived from the
     * e-mail, which stays false until a login with valid credentials runs on the active session.
     */
    public boolean isAnonymous() {
        if (!isInitialized()) {
            throw new IllegalStateException(
                    "Session not initialized yet");
        }
        return anonymous;
    }

    /**
     * Identity comparison with the client's current active session; the upload loop and login both
     * use it to decide who finishes the client.
     */
    public boolean isActive() {
        return this == getClient().getActiveSession();
    }

    /**
     * Returns last received {@link Bootstrap} object.
     * 
     * @return owned {@link Bootstrap} object or NULL if there hasn't been any
     *         bootstrap packet stored
     */
    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    /**
     * Returns TRUE if this session holds a bootstrap object that allows running
     * reporting. Without a bootstrap, running is allowed only in offline mode.
     * 
     * @return TRUE if running is allowed
     */
    public boolean canRun() {
        return bootstrap != null ? bootstrap.allowsRunning() : isOffline();
    }

    /**
     * Returns TRUE if this session holds a bootstrap object that allows logging.
     * Without a bootstrap, logging is allowed only in offline mode.
     * 
     * @return TRUE if logging is allowed
     */
    public boolean canLog() {
        return bootstrap != null ? bootstrap.allowsLogging() : isOffline();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Storage getStorage() {
        return storage;
    }

    public synchronized boolean isOffline() {
        return offlineMode;
    }

    /**
     * Elapsed milliseconds since the last stored non-condition message, because putMessage does
     * not refresh the time for the CONDITION group.
     */
    public synchronized long getTimeSinceLastMessage() {
        return System.currentTimeMillis() - lastMessageTime;
    }

    public Thread getUploadThread() {
        return thread;
    }
    
    /**
     * Only sets the flag; the upload thread notices it between packets or when its current poll
     * times out, which can take up to the poll timeout.
     */
    public void scheduleEnd() {
    	ending = true;
    }

    /**
     * Starts the upload thread before either constructor has set the key or storage; the thread's
     * first poll just waits on the still-empty queue, and the daemon flag keeps it from holding
     * the process open.
     */
    private void init(Client client) {
        if (client == null) {
            throw new IllegalArgumentException(
                    "Client must not be null");
        }
        this.client = client;
        // The thread must exist before updateThreadName, which returns early while it is null.
        thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY);
        updateThreadName();
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Constructs new anonymous session. It will be initially switched to offline mode.
     * 
     * @param client Parent client
     */
    public Session(Client client) {
        // init runs first so that the local key generated by switchToOfflineMode renames an
        // existing thread.
        this.init(client);
        switchToOfflineMode();
        // A test cycle saved in the private "session" preferences is restored only if its id is
        // present; otherwise the session info carries a null cycle.
        final SharedPreferences prefs = client.getContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        TestCycle cycle = null;
        if (prefs.contains("testCycleId")) {
            cycle = new TestCycle(prefs.getInt("testCycleId", 0), prefs.getString("testCycleName", ""));
        }
        // The key passed here is the local one just generated by switchToOfflineMode, since this
        // constructor never receives a server key.
        SessionInfo si = new SessionInfo(Common.getCurrentTimestamp(),
                "anonymous@garbero.com", "", (String) null, (Version) null, (String) null, sessionKey,
                (Bootstrap) null, cycle);
        storage = new Storage(client, si);
    }

    /**
     * Constructs new session on basis of the given session key and tries to
     * switch it to online mode.
     * 
     * @param client Parent client
     * @param sessionKey Session key
     * @param cycle Test cycle
     */
    public Session(Client client, String sessionKey, TestCycle cycle) {
        this.init(client);
        if (sessionKey == null) {
            throw new IllegalArgumentException("Invalid session key.");
        }
        this.sessionKey = sessionKey;
        storage = new Storage(client, sessionKey, cycle);
        // The bootstrap kept in storage is loaded immediately, so canLog and canRun give bootstrap
        // answers before any login completes.
        bootstrap = storage.getBootstrap();
        updateThreadName();
        // The login runs on its own thread because switchToOnlineMode may perform network
        // requests.
        tryToStartInOnlineMode();
    }

    /**
     * Each session detail is combined, through Common.pick, from this session's storage and the
     * active session's storage; the result is written back to storage before the switch online, so
     * the login request reads the merged values.
     */
    private void tryToStartInOnlineMode() {
        final Thread switchOnlineThread = new Thread() {
            @Override
            public void run() {
                String email = Common.pick(storage.getEmail(),
                        client.getActiveSession().getStorage().getEmail());
                String password = Common.pick(storage.getPassword(),
                        client.getActiveSession().getStorage().getPassword());
                TestCycle cycle = Common.pick(storage.getTestCycle(),
                        client.getActiveSession().getStorage().getTestCycle());
                String appKey = Common.pick(storage.getAppKey(),
                        client.getActiveSession().getStorage().getAppKey());
                Version appVersion = Common.pick(storage.getAppVersion(),
                        client.getActiveSession().getStorage().getAppVersion());
                String initialCondition = Common.pick(storage.getInitialCondition(),
                        client.getActiveSession().getStorage().getInitialCondition());
                SessionInfo si = new SessionInfo(storage.getTimestamp(),
                        email, password, appKey, appVersion, initialCondition, sessionKey, bootstrap, cycle);
                storage.updateSessionInfo(si);
                switchToOnlineMode();
            }
        };
        // Naming the thread with the key makes concurrent logins of different sessions
        // distinguishable in thread dumps and logs.
        switchOnlineThread.setName("GarberoLogin ("+sessionKey+")");
        switchOnlineThread.start();
    }

    /**
     * Stores the given message in the session storage. A ready packet is
     * queued for upload if the session is online.
     * 
     * @param inputMessage Message object representing the message
     * @return FALSE if logging is not allowed, TRUE otherwise
     */
    public synchronized boolean putMessage(BaseMessage inputMessage) {
        // Refusal is checked before the other preconditions, so when logging is not allowed the
        // message is dropped and false is returned without any exception, even for a null message.
        if (!canLog()) {
            return false;
        }
        if (sessionKey == null) {
            throw new IllegalStateException("Session not yet initialized.");
        }
        if (storage == null) {
            throw new IllegalStateException("Storage not available.");
        }
        if (inputMessage == null) {
          throw new IllegalArgumentException("Message cannot be null");
        }
        File packet = null;
        Tree inData = inputMessage.asDataTree();
        String inputMessageGroup = inputMessage.getGroup();
        // The configuration may reshape the data tree or return null; a null result means nothing
        // is stored, but the timed or issue-driven upload below still runs.
        if (getConfiguration() != null) {
            inData = getConfiguration().filterMessage(inputMessageGroup, inData);
        }
        if (inData != null) {
            Tree msg = inputMessage.asTree();
            // The filtered data replaces the message's original data subtree before serialization.
            msg.replaceTree(
                    "data",
                    inData);
            String issueId = null;
            IssueMessage issueMessage = null;
            // Only ISSUE messages that carry attachments get a random issue id, and only those are
            // stored through the overload that also takes the attachment files.
            if (inputMessageGroup.equals("ISSUE")) {
                issueMessage = (IssueMessage) inputMessage;
                if (issueMessage.getAttachmentCount() > 0) {
                    issueId = Strings.randomString();
                    // The value stored is the number of screenshots: a report adds each one with its
                    // overlay, so 4 gives 2, and a crash adds a lone screenshot, so 1 gives 1.
                    msg.setValue("data/num_attachments", (issueMessage.getAttachmentCount() + 1) / 2);
                    msg.setValue("data/issue_id", issueId);
                }
            }
            String jsonString = msg.toMinifiedJSON();
            // storeMessage hands back a packet file when one is ready to upload, otherwise null,
            // in which case the checks below may still force one out.
            if (issueId == null) {
                packet = storage.storeMessage(jsonString);
            } else {
                packet = storage.storeMessage(issueId, jsonString, issueMessage.getAttachments());
            }
            LibLog.v(TAG, "Stored message: " + jsonString);
        }
        long currTime = System.currentTimeMillis();
        final boolean isIssue = inputMessageGroup.equals("ISSUE");
        // With the 60 second timeout the threshold is 60000 ms; a message arriving 61000 ms after
        // lastPostTime makes this true, one at 59000 ms does not.
        final boolean enoughTimeElapsed = currTime - lastPostTime >= PACKET_POLL_TIMEOUT * 1000;
        // lastPostTime is reset here even when nextPacket returns null, so the next timed attempt
        // waits another full timeout.
        if (packet == null && (isIssue || enoughTimeElapsed)) {
            LibLog.v(TAG, "Issue or more than "+Long.toString(PACKET_POLL_TIMEOUT)+" secs since last upload");
            // use storage if packet was not created before
            packet = storage.nextPacket();
            lastPostTime = currTime;
        }
        // While offline the packet stays only on disk; switchToOnlineMode later queues every
        // stored packet from storage.
        if (packet != null && !isOffline()) {
            try {
                packets.put(packet);
            } catch (InterruptedException e2) {
            }
        }
        if (!inputMessageGroup.equals("CONDITION")) { // condition messages don't update last message time
            lastMessageTime = System.currentTimeMillis();
        }
        return true;
    }

    /**
     * Flush message packet to packets-to-send queue
     */
    public synchronized void flush() {
      // The post time is reset only when there is a packet; while the session is online the loop
      // retries put after an interruption, and once offline the packet is left on disk for a later
      // switch online.
      File packet = storage.nextPacket();
      if (packet != null) {
        lastPostTime = System.currentTimeMillis();
        while(!isOffline()) {
          try {
            packets.put(packet);
            break;
          } catch (InterruptedException e2) {
          }
        }
      }
      else {
        LibLog.w(TAG, "Attempted to manually flush & upload empty packet");
      }
    }

    /**
     * Performs login to the server and updates the session object
     * 
     * @param timestamp Login timestamp
     * @param apiKey Sender's API key
     * @param appVersion Application build version number
     * @return Various return codes (OK, CANT_LOG, CANT_RUN, etc.). See
     *         {@link LoginResult} for the full list of possible return values
     */
    public synchronized LoginResult login(double timestamp, final String apiKey, final Version appVersion) {
        // The device's full condition is collected at login time and sent as the initial
        // condition; it is also saved in the session info on success.
        Tree initialCondition = Condition.getFullCondition(client.getContext());
        final JSONObject resp = performLoginRequest(
                timestamp,
                email,
                password,
                apiKey,
                appVersion,
                initialCondition);
        LoginResult loginRes = processLoginResponse(resp);
        LibLog.v(TAG, "Login result: " + loginRes.toString());
        // Restricted results delete this session's stored packets and hand the key to the session
        // cleaner instead of saving session info.
        if (loginRes.isRestricted()) {
            discard();
            client.getSessionCleaner().clean(sessionKey);
        } else {
            if (loginRes.isOK()) {
                LibLog.v(TAG, "Session key: "+getSessionKey());
                SessionInfo sessionInfo = new SessionInfo(timestamp, email, password,
                        apiKey, appVersion, initialCondition, getSessionKey(),
                        bootstrap, storage.getTestCycle());
                storage.updateSessionInfo(sessionInfo);
                // isOK also covers the OFFLINE result, so an active session that could not reach
                // the server still gets the default logging configuration.
                if (isActive() && (loginRes == LoginResult.OFFLINE)) {
                    LibLog.d(TAG, "Offline session, using default logging configuration");
                    configuration = Configuration.getDefault(client.getContext());
                }
                // Only a full OK result switches online; since a parsed reply already cleared the
                // offline flag, this mainly queues the stored packets.
                if (loginRes == LoginResult.OK) {
                    switchToOnlineMode();
                }
            }
            // Valid credentials are cached for the next start's countdown login. Anonymity is
            // decided by comparing the login e-mail with the anonymous address.
            if (isActive() && loginRes.isValidCredentials()) {
                client.cacheValue("email", email);
                client.cacheValue("password", password);
                anonymous = email.equals("anonymous@garbero.com");
            }
        }
      // The client is finalized and listeners are told the outcome for every result of the active
      // session, including restricted and failed ones.
      if (isActive()) {
        client.finalizeLogin();
        Garbero.dispatchLoginFinish(loginRes.isOK());
      }
        return loginRes;
    }

    /**
     * Serializes the condition tree to minified JSON and delegates to the string overload, which
     * is also used with stored condition text.
     */
    private JSONObject performLoginRequest(double timestamp, final String email,
            final String password, final String appKey,
            final Version appVersion, final Tree condition) {
        return performLoginRequest(timestamp, email, password, 
                appKey, appVersion, condition.toMinifiedJSON());
    }
  
    private JSONObject performLoginRequest(double timestamp,
            final String email,
            final String password, final String apiKey,
            final Version appVersion, String initialCondition) {
        LibLog.v(TAG, "Logging to Garbero with email "+email+", API key="+apiKey);
        Tree req = new Tree();
        req.attachTree("library_version", client.getClientVersion().toTree());
        req.setValue(
          "mode",
          ClientConfig.get().allowsFeedback() ? "QA_MODE" : 
              "SILENT_MODE");
        req.setValue("application_key", apiKey);
        req.setValue("app_platform_id", client.getContext().getPackageName());
        req.attachTree("application_version", appVersion.toTree());
        // A placeholder string is set here and replaced textually below, so the condition text,
        // which is already JSON, is embedded as a raw value rather than a quoted string.
        req.setValue("initial_condition", "#INITIAL_CONDITION#");
        req.setValue("timestamp", timestamp);
        // For example, a condition text {"a":1} turns "initial_condition":"#INITIAL_CONDITION#"
        // into "initial_condition":{"a":1}.
        final String jsonRequest = req.toMinifiedJSON().replace("\"#INITIAL_CONDITION#\"", initialCondition);
        try {
            // A null password is sent as an empty string.
            return Network.sendRequest("device/login", email, password != null ? password : "", jsonRequest);
        } catch (IOException e) {
            Log.w(TAG, e.getMessage() != null ? e.getMessage() : "network:send request failed");
            return null;
        }
    }

    /**
     * Checks run in order: no reply and an unreadable status switch to offline mode, listed error
     * statuses are returned without changing the mode, and any other status is parsed as a
     * successful reply.
     */
    private LoginResult processLoginResponse(JSONObject resp) {
        LibLog.v(TAG, "Processing login response");
        if (resp == null) {
            LibLog.d(TAG, "No response from server found");
            switchToOfflineMode();
            return LoginResult.OFFLINE;
        }
        String status = getLoginResponseStatus(resp);
        if (status.equals("INTERNAL_ERROR")) {
            switchToOfflineMode();
            return LoginResult.OFFLINE;
        }
        LoginResult loginRes = checkForErronousLoginResult(status);
        if (loginRes != null) {
            return loginRes;
        }
        return processSuccessfulLoginResponse(resp);
    }

    /**
     * A reply without a readable status field is reported as INTERNAL_ERROR rather than throwing.
     */
    private String getLoginResponseStatus(final JSONObject resp) {
        String status = "";
        try {
            status = resp.getString("status");
        } catch (JSONException e) {
            LibLog.v(TAG, "Server returned internal error.");
            status = "INTERNAL_ERROR";
        }
        return status;
    }

    /**
     * Null means the status is not one of the listed errors, so the caller treats any other value,
     * including an unknown one, as success.
     */
    private LoginResult checkForErronousLoginResult(final String status) {
        if (status.equals("BAD_REQUEST")) {
            LibLog.e(TAG, "Server returned BAD_REQUEST as login response status.");
            return LoginResult.OFFLINE;
        } else if (status.equals("BAD_CREDENTIALS")) {
            return LoginResult.WRONG_CREDENTIALS;
        } else if (status.equals("BAD_APPLICATION")) {
            LibLog.e(TAG, "BAD_APPLICATION status received - invalid application.");
            return LoginResult.WRONG_APPLICATION;
        } else if (status.equals("TOO_MANY_DEVICES")) {
            LibLog.e(TAG, "TOO_MANY_DEVICES status received - could not register new device with the application");
            return LoginResult.TOO_MANY_DEVICES;
        } else if (status.equals("APPLICATION_INACTIVE")) {
            LibLog.e(TAG, "APPLICATION_INACTIVE status received - application does not have billing plan set up");
            return LoginResult.APPLICATION_INACTIVE;
        } else if (status.equals("BAD_CONDITION")) {
            LibLog.e(TAG, "Server returned BAD_CONDITION as login response status.");
            return LoginResult.OFFLINE;
        } else if (status.equals("BAD_TIMESTAMP")) {
            LibLog.e(TAG, "Server returned BAD_TIMESTAMP as login response status.");
            return LoginResult.OFFLINE;
        } else {
            return null;
        }
    }

    /**
     * Permissions map to results: FULL gives OK, DONT_LOG gives CANT_LOG, and any other value
     * gives CANT_RUN.
     */
    private LoginResult processSuccessfulLoginResponse(JSONObject resp) {
        final Bootstrap bs;
        final Configuration conf;
        final LoginResult loginRes;
        final String key;
        // now parsing response
        try {
            JSONObject jsonBootstrap = resp.getJSONObject("bootstrap");
            bs =
                    Bootstrap.fromJSONObject(jsonBootstrap);
            if (bs.getPermissions() == Bootstrap.FULL) {
                loginRes = LoginResult.OK;
            } else if (bs.getPermissions() == Bootstrap.DONT_LOG) {
                loginRes = LoginResult.CANT_LOG;
            } else {
                loginRes = LoginResult.CANT_RUN;
            }
            // The configuration inside the bootstrap is optional; without it the session's
            // configuration becomes null and putMessage stores messages unfiltered.
            JSONObject jsonConf = jsonBootstrap.optJSONObject("configuration");
            conf = jsonConf != null ? Configuration.fromJSONObject(jsonConf) : null;
            // The server's session key replaces the current one only when present; otherwise the
            // existing key, possibly a local one, is kept.
            key = resp.optString("session_key", sessionKey);
          // The test cycle list is optional; it is built in a local array so that a failure
          // partway leaves the previous cycles untouched.
          try {
            JSONArray testCycles = resp.getJSONArray("ut_test_cycles");
            TestCycle[] parsed = new TestCycle[testCycles.length()];
            for (int i = 0; i < testCycles.length(); i++) {
              parsed[i] = new TestCycle(testCycles.getJSONObject(i).getInt("id"), testCycles.getJSONObject(i).getString("name"));
            }
            cycles = parsed;
          }
          catch (Exception e) {
          }
        } catch (JSONException e) {
            LibLog.d(TAG, "Invalid server response during login.");
            switchToOfflineMode();
            return LoginResult.OFFLINE;
        }
        // if we got here, all data was valid
        bootstrap = bs;
        configuration = conf;
        sessionKey = key;
        synchronized (this) {
            offlineMode = false;
        }
        // Renames the upload thread to show the possibly new key and the ONLINE mode.
        updateThreadName();
        return loginRes;
    }

    /**
     * Switches the reporting to offline mode.
     * <p>
     * If the session has no key yet, a locally generated session key (with
     * the {@link #SESSION_LOCAL_PREFIX} prefix) is assigned.
     */
    public synchronized void switchToOfflineMode() {
        LibLog.v(TAG, "Switching to OFFLINE mode");
        offlineMode = true;
        // An existing key, including a server one, is kept, so going offline and back does not
        // lose the server session.
        if (sessionKey == null) {
            sessionKey = generateLocalSessionKey();
            updateThreadName();
        }
    }

    /**
     * Produces the prefix followed by a random string, which switchToOnlineMode later recognizes
     * by its prefix.
     */
    private String generateLocalSessionKey() {
        return SESSION_LOCAL_PREFIX + Strings.randomString();
    }

    /**
     * Switch this session from offline to online mode. Sessions with a local
     * key log in with stored credentials first. When online and logging is
     * allowed, all stored packets are queued for upload.
     */
    public synchronized void switchToOnlineMode() {
        LibLog.v(TAG, "Switching to ONLINE mode");
        // A local or missing key means no server session exists yet, so one must be obtained from
        // the stored login data before anything is uploaded.
        if (sessionKey == null || sessionKey.startsWith(SESSION_LOCAL_PREFIX)) {
            if (storage != null) {
                JSONObject resp = performLoginRequest(
                        storage.getTimestamp() , storage.getEmail(),
                        storage.getPassword(), storage.getAppKey(),
                        storage.getAppVersion(), storage.getInitialCondition());
                LoginResult loginRes = processLoginResponse(resp);
                // After a successful login the storage is moved from the local key to the server
                // key.
                if (!isOffline() && canLog()) {
                    storage.changeSessionKey(sessionKey);
                } else if (loginRes == LoginResult.WRONG_CREDENTIALS){
                    LibLog.v(TAG, 
                      "Could not log in with stored credentials; uploading as anonymous");
                    resp = performLoginRequest(
                        storage.getTimestamp() , "anonymous@garbero.com",
                        "", storage.getAppKey(),
                        storage.getAppVersion(), storage.getInitialCondition());
                    processLoginResponse(resp);
                    if (!isOffline() && canLog()) {
                        storage.changeSessionKey(sessionKey);
                    }
                }
            }
        } else {
            // A session already holding a server key just clears the flag without sending any
            // request.
            offlineMode = false;
        }
        // Every stored packet is queued for the upload thread once the session is online and
        // allowed to log.
        if (!isOffline() && canLog()) {
            File[] packets = storage.getPackets();
            for (File packet : packets) {
              this.packets.add(packet);
            }
        }
    }

    /**
     * Deletes all stored packets of this session.
     */
    void discard() {
        // Deletes the stored packet files one by one; a file that cannot be deleted is logged and
        // the loop continues.
        LibLog.d(TAG, "Discarding session "+getSessionKey());
        File[] packets = storage.getPackets();
        for (File p : packets) {
            if (!p.delete()) {
                LibLog.w(TAG, "Failed to delete packet "+p.getName());
            }
        }
    }

    /**
     * Posting thread; runs a loop and sends packets to the server
     */
    @Override
    public void run() {
        try {
            executeUploadLoop();
        } catch (InterruptedException e) {
            LibLog.w(TAG, "Worker thread for session "+getSessionKey()+" interrupted");
            // end() interrupts the poll; the active session still finishes the client.
            if (ending && isActive()) {
                client.finish();
            }
        }
    }

    /**
     * After each drain a non-active session removes itself from the client, cleans its key if it
     * has one and returns without finishing the client; the active session keeps looping until
     * ending is set and then finishes the client.
     */
    private void executeUploadLoop() throws InterruptedException {
        do {
            sendQueuedPackets();
            if (!isActive()) { // finished non-active session, no sense holding on to it
                LibLog.v(TAG, "Removing finished non-active session "+getSessionKey());
                client.getSessions().remove(this);
                if (isInitialized()) {
                    client.getSessionCleaner().clean(getSessionKey());
                }
                return;
            }
        } while(!ending);
        LibLog.v(TAG, "Active session ending on request");
        client.finish();
    }

    private void sendQueuedPackets() throws InterruptedException {
        File packet = null;
        // poll waits up to the timeout and returns null when nothing arrives, which ends the drain
        // so the caller can recheck activity and the ending flag.
        while (!ending && (packet = packets.poll(PACKET_POLL_TIMEOUT, TimeUnit.SECONDS)) != null) {
            LibLog.v(TAG, "Preparing to send "+packet.getName());
            // A fresh sender is created for each packet.
            PacketSender packetSender = new PacketSender(this);
            if (packetSender.sendPacket(packet)) {
                LibLog.d(TAG, "Sent packet "+packet.getName());
                continue;
            }
            // A failed send stops this drain; the outer loop calls back in on its next pass.
            break;
        }
        LibLog.d(TAG, "Upload thread loop ended for session "+getSessionKey());
    }

    /**
     * Ends the current session.
     * Blocks until posting thread joins.
     */
    public void end() {
        // Waits one second at a time; if the thread is still alive it is interrupted, which breaks
        // a pending poll and lets run finish the client for the active session.
        scheduleEnd();
        LibLog.v(TAG, "Joining upload thread for session "+sessionKey);
        while (true) {
            try {
                thread.join(1000);
                if (!thread.isAlive()) {
                    break;
                }
                LibLog.v(TAG, "Forcing interrupt on upload thread for session "+sessionKey);
                thread.interrupt();
            } catch (InterruptedException e) {
            }
        }
        LibLog.d(TAG, "Upload thread for session "+sessionKey+" joined");
    }

    /**
     * The name combines the session key, or a placeholder while it is null, with the current mode,
     * and is refreshed whenever either changes.
     */
    private void updateThreadName() {
        if (thread == null) {
            return;
        }
        String threadSessionKey = sessionKey == null ? "<unknown>" : sessionKey;
        String mode = isOffline() ? "OFFLINE" : "ONLINE";
        String name = "GarberoSession ("+threadSessionKey+") - "+mode;
        thread.setName(name);
    }

    /**
     * Null until a login reply provides a test cycle list that parses completely.
     */
    public TestCycle[] getCycles() {
        return cycles;
    }
}
