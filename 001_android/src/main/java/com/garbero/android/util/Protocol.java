package com.garbero.android.util;

/**
 * Contains static classes that facilitate interaction with API methods of
 * the server. Those classes are never instantiated -- they are instead
 * used to define opcodes, keys and other constants.
 * 
 */
public final class Protocol {

	/**
	 * Private constructor. Should never be called.
	 */
	private Protocol() {
	}

	/**
	 * LC stands for Login Client
	 */
	public static final class LC {

		/**
		 * Class constructor. Should never be called.
		 */
		private LC() {
		}

		/**
		 * a key used to obtain an E-mail from data sent to login server, as
		 * well as to send request with it
		 */
		public static final String EMAIL = "email";

		/**
		 * a key used to obtain a password from data sent to login server, as
		 * well as to send request with it
		 */
		public static final String PASSWORD = "password";

		/**
		 * a key used to obtain an application key from data sent to login
		 * server, as well as to send request with it
		 */
		public static final String APP_KEY = "application_key";

		/**
		 * a key used to obtain an application version from data sent to login
		 * server, as well as to send request with it
		 */
		public static final String APP_VERSION = "application_version";

		/**
		 * a key used to obtain an initial condition from data sent to login
		 * server, as well as to send request with it
		 */
		public static final String INITIAL_CONDITION = "initial_condition";

		/**
		 * a key used to obtain an library version from data sent to login
		 * server, as well as to send request with it
		 */
		public static final String LIBRARY_VERSION = "library_version";

		public static final String BOOTSTRAP = "bootstrap";

		/* Keys */
		public static final String PERMISSIONS = "permissions";
		public static final String PERM_FULL = "FULL";
		public static final String PERM_DONT_LOG = "DONT_LOG";
		public static final String PERM_NONE = "NONE";

		public static final String UPDATE = "update";

		public static final String CURRENT_VERSION = "current_version";
		public static final String LINK = "link";
		public static final String CHANGELOG = "changelog";

		public static final String CONFIGURATION = "configuration";

		public static final String LOG_EMULATOR = "log_emulator";
		public static final String LOG_LEVEL = "logging_level";

		public static final String CONDITION_FILTER = "condition_filter";
	}

	/**
	 * SC stands for Status Codes.
	 */
	public static final class SC {

		/**
		 * Private constructor. Should never be called.
		 */
		private SC() {
		}

		/**
		 * Everybody is OK (request and response completed successfully).
		 */
		public static final String OK = "OK";

		/**
		 * Part of (optional) data necessary to accomplish request (or
		 * response) are missing.
		 */
		public static final String BAD_REQUEST = "BAD_REQUEST";

		/**
		 * (de-)Serializer had a problem with timestamp.
		 */
		public static final String BAD_TIMESTAMP = "BAD_TIMESTAMP";

		/**
		 * A failure of a server-side module occurred.
		 */
		public static final String INTERNAL_ERROR = "INTERNAL_ERROR";

		/**
		 * Bad username or password passed. Sent as a response to login request.
		 */
		public static final String BAD_CREDENTIALS = "BAD_CREDENTIALS";

		/**
		 * Application package name or version is incorrect.
		 */
		public static final String BAD_APPLICATION = "BAD_APPLICATION";

		/**
		 * Number of devices using as a beta testing devices exceeded the maximum
		 * number of devices allowed for the current user.
		 */
		public static final String TOO_MANY_DEVICES = "TOO_MANY_DEVICES";

		/**
		 * Application is not active and thus cannot be used.
		 */
		public static final String APPLICATION_INACTIVE = "APPLICATION_INACTIVE";

		/**
		 * Bad condition passed.
		 */
		public static final String BAD_CONDITION = "BAD_CONDITION";
	}

	/**
	 * CC stands for Common Content.
	 */
	public static final class CC {

		/**
		 * Private constructor. Should never be called.
		 */
		private CC() {
		}

		/**
		 * A key used to encode sequential number of the request in the Request
		 * object and obtain it from server-sent data.
		 */
		public static final String NUMBER = "number";

		/**
		 * A key used to encode opcode of the request or response in the Message
		 * object and obtain it from server-sent data.
		 */
		public static final String NAME = "name";

		/**
		 * A key used to encode an operation status in the Response object and
		 * obtain it from server-sent data.
		 */
		public static final String STATUS = "status";

		/**
		 * A key used to encode client's time stamp in a server readable format
		 * and obtain it from server-sent data.
		 */
		public static final String TIMESTAMP = "timestamp";

		/**
		 * A key used to encode a session key in a Response object and obtain it
		 * from server-sent data.
		 */
		public static final String SESSION_KEY = "session_key";
	}

	/**
	 * MC stands for Messaging Content.
	 */
	public static final class MC {

		/**
		 * Private constructor. Should never be called.
		 */
		private MC() {
		}

		/**
		 * A key that will try to extract a collection of messages as a
		 * {@link JSONArray} instance. All messages are JSON-encoded
		 * {@link JSONObject} instances.
		 */
		public static final String MESSAGES = "messages";

		/**
		 * A key that will try to extract a message group from a
		 * {@link JSONObject} instance.
		 */
		public static final String GROUP = "group";
		public static final String GROUP_ISSUE = "ISSUE";
		public static final String GROUP_LOG = "LOG";
		public static final String GROUP_CONDITION = "CONDITION";
		public static final String[] GROUPS = new String[] {
				GROUP_ISSUE.intern(),
				GROUP_LOG.intern(),
				GROUP_CONDITION.intern()
		};

		/**
		 * A key that will try to extract message's data from a {@link JSONObject}
		 * instance.
		 */
		public static final String DATA = "data";
		public static final String TYPE = "type";
		public static final String MESSAGE = "message";
		public static final String DEBUG_INFO = "debug_info";

		public static final String TYPE_ASSERT = "ASSERT";
		public static final String TYPE_CRASH = "CRASH";
		public static final String TYPE_PROBLEM = "PROBLEM";
		public static final String[] TYPES = new String[] {
				TYPE_ASSERT.intern(),
				TYPE_CRASH.intern(),
				TYPE_PROBLEM.intern()
		};
		public static final String ISSUE_ID = "issue_id";
		public static final String TYPE_DEBUG = "DEBUG";
		public static final String TYPE_METHOD = "METHOD";

		public static final String LEVEL = "level";
		public static final String LEVEL_FATAL = "FATAL";
		public static final String LEVEL_ERROR = "ERROR";
		public static final String LEVEL_WARNING = "WARNING";
		public static final String LEVEL_INFO = "INFO";
		public static final String LEVEL_VERBOSE = "VERBOSE";
		public static final String[] LEVELS = new String[] {
				LEVEL_FATAL.intern(),
				LEVEL_ERROR.intern(),
				LEVEL_WARNING.intern(),
				LEVEL_INFO.intern(),
				LEVEL_VERBOSE.intern()
		};

		public static final String TAG = "tag";

		public static final String UPLOAD_URLS = "upload_urls";

		public static final String ATTACHMENT_SCREENSHOT = "screenshot";
	}
}
