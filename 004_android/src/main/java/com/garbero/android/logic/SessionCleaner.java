/*
 * Removes session directories on a background worker thread that the constructor starts at once.
 * Callers enqueue a session key with clean. The worker polls the queue with a ten-second timeout,
 * deletes the directory's files and then the directory itself, and loops until running is cleared.
 * end clears the flag and blocks until the worker exits, so it can wait up to one poll timeout,
 * about ten seconds, while the queue is idle.
 */
package com.garbero.android.logic;

import com.garbero.android.util.LibLog;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Deletes/cleans abandoned session directories.
 *
 * Cleaning a session means deleting its contents and its directory.
 */
public final class SessionCleaner implements Runnable {

	private static final String TAG = SessionCleaner.class.getSimpleName();

	// Poll timeout in seconds
	private static final int GARBAGE_POLL_TIMEOUT = 10;

	private final BlockingQueue<File> directories = new LinkedBlockingQueue<File>();
	private final Thread thread;
	/**
	 * Volatile because callers of scheduleEnd or end set it, while the worker thread reads it on
	 * each pass of its loop.
	 */
	private volatile boolean running = false;

	private final Client client;

	public Client getClient() {
		return client;
	}

	public boolean isRunning() {
		return running;
	}

	public void scheduleEnd() {
		running = false;
	}

	public SessionCleaner(Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}

		this.client = client;

		running = true;

		thread = new Thread(this);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.setName("GarberoSessionCleaner");
		thread.start();
	}

	public boolean clean(String sessionKey) {
		if (sessionKey == null || sessionKey.length() == 0) {
			throw new IllegalArgumentException("Session key must not be null or empty");
		}

		File sessionsDir = new File(client.getContext().getFilesDir(), "garbero_sessions");
		File dir = new File(sessionsDir, sessionKey);

		LibLog.v(TAG, "Enqueuing " + sessionKey + " for deletion");

		// The queue is unbounded, so offer returns true unless Integer.MAX_VALUE entries are
		// already pending. Nothing here checks that the directory exists.
		return directories.offer(dir);
	}

	@Override
	public void run() {
		while (running) {
			File dir = pollNextSessionDirectory();
			if (dir != null) {
				cleanSession(dir);
			}
		}
	}

	private File pollNextSessionDirectory() {
		File dir = null;

		try {
			dir = directories.poll(GARBAGE_POLL_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// An interrupt just yields an empty poll, and the loop then rechecks running instead
			// of stopping.
			return null;
		}

		return dir;
	}

	/**
	 * Do actual session cleaning: delete session files and directory.
	 */
	private void cleanSession(File dir) {
		LibLog.v(TAG, "Attempting to clean session " + dir.getName());

		deleteSessionFiles(dir);
		deleteSessionDirectory(dir);
	}

	private void deleteSessionFiles(File dir) {
		String[] files = dir.list();
		// list returns null when the path is missing or is not a directory. The directory delete
		// is still attempted afterwards and then only logs a warning.
		if (files == null) {
			return;
		}

		// Make sure we never delete messages packets by accident
		if (areMessagesPacketsAmong(files)) {
			// If any entry name starts with messages, no file is removed. The later directory
			// delete then fails on the non-empty directory and only logs a warning.
			LibLog.w(TAG, "Attempted to clean up non-empty session directory " + dir.getAbsolutePath());

			return;
		}

		for (String file : files) {
			File deleteTarget = new File(dir, file);

			if (!deleteTarget.delete()) {
				LibLog.w(TAG, "Could not delete file " + file + " inside " + dir.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns true if at least one of the specified files indicates non-empty
	 * 'messages' directory.
	 */
	private boolean areMessagesPacketsAmong(String[] files) {
		for (String file : files) {
			if (file.startsWith("messages") && !file.equals("has_crash")) {
				return true;
			}
		}

		return false;
	}

	private void deleteSessionDirectory(File dir) {
		if (dir.delete()) {
			LibLog.d(TAG, dir.getAbsolutePath() + " removed by cleaner");
		} else {
			LibLog.w(TAG, dir.getAbsolutePath() + " could not be removed by cleaner");
		}
	}

	public void end() {
		scheduleEnd();

		LibLog.v(TAG, "Joining Cleaner worker thread...");

		while (true) {
			try {
				thread.join();
				break;
			} catch (InterruptedException e) {
				continue;
			}
		}

		LibLog.d(TAG, "Cleaner finished");
	}
}
