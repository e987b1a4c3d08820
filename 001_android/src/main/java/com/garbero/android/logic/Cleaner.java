package com.garbero.android.logic;

import com.garbero.android.util.LibLog;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This part of the client works in the background and deletes session
 * directories in which no more interesting data can be stored. It does not
 * perform any UI-related work.
 */
public final class Cleaner implements Runnable {
	/**
	 * Cleaner runs unboundedly in its own thread; everything it removes is under
	 * filesDir/garbero_sessions.
	 */
	private static final String TAG = Cleaner.class.getSimpleName();

	/**
	 * After this interval elapses, the cleaner stops waiting for jobs and
	 * checks running flag.
	 */
	private static final int GARBAGE_POLL_TIMEOUT = 10;

	/**
	 * Created without a capacity bound, so offer() in clean() takes every directory up to
	 * Integer.MAX_VALUE entries.
	 */
	private final BlockingQueue<File> directories = new LinkedBlockingQueue<File>();

	private final Client client;
	private volatile boolean running = false;

	public Client getClient() {
		return client;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The worker sees the cleared flag only after its current poll returns, up to
	 * GARBAGE_POLL_TIMEOUT (10) seconds later. Directories still queued at that point are left on
	 * disk.
	 */
	public synchronized void finish() {
		running = false;
	}

	/**
	 * Creates and starts to cleaner.
	 * 
	 * @param client
	 *            A Client whose working sessions the cleaner will clean up.
	 */
	public Cleaner(Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}

		this.client = client;
		// Set before the thread starts so the loop in run() does not exit on its first check.
		running = true;

		Thread thread = new Thread(this);
		// One below normal priority, so deletions give way to the application's own threads.
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.start();
	}

	/**
	 * Enqueues a session for removal.
	 * 
	 * @param sessionKey
	 *            The key of the session to be removed.
	 * @return true if the session has been scheduled for removal, false on
	 *         fatal error (e.g., internal queue is full).
	 */
	public boolean clean(String sessionKey) {
		if (sessionKey == null || sessionKey.length() == 0) {
			throw new IllegalArgumentException("Session key must not be null or empty");
		}

		// The key is used as a directory name as given. Nothing checks here that the directory
		// exists.
		File sessions = new File(client.getContext().getFilesDir(), "garbero_sessions");
		File dir = new File(sessions, sessionKey);

		LibLog.v(TAG, "Enqueuing " + sessionKey + " for deletion");
		return directories.offer(dir);
	}

	@Override
	public void run() {
		while (running) {
			File dir;
			try {
				// A timed poll instead of take(), so the running flag is rechecked at least every
				// 10 seconds even with an empty queue.
				dir = directories.poll(GARBAGE_POLL_TIMEOUT, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Interruption is handled like a timeout and does not stop the loop; only finish()
				// does.
				dir = null;
			}

			if (dir == null) {
				// timed out
				continue;
			}

			// delete all files and folder containing them, or fail
			String[] files = dir.list();
			if (files != null) {
				// first pass - look for pending messages
				boolean canDelete = true;
				// Any entry whose name starts with "messages" means unsent data, and the whole
				// directory is kept.
				for (String file : files) {
					if (file.startsWith("messages")) {
						LibLog.w(TAG, "Attempted to clean up non-empty session directory " + dir.getAbsolutePath());
						canDelete = false;
						break;
					}
				}

				if (canDelete) {
					// second pass - delete everything
					for (String file : files) {
						// Deletion goes one level deep. A subdirectory that still has content
						// fails here and is only logged.
						if (!new File(dir, file).delete()) {
							LibLog.w(TAG, "Could not delete file " + file + " inside " + dir.getAbsolutePath());
						}
					}
				}
			} else {
				// list() returns null when the path is missing or not a directory. Removal is
				// still attempted below.
				LibLog.w(TAG, "Unexpected empty session directory");
			}

			// File.delete() fails on a non-empty directory, so a directory kept for pending
			// messages survives this with a warning.
			if (!dir.delete()) {
				LibLog.w(TAG, dir.getAbsolutePath() + " could not be removed by cleaner");
			} else {
				LibLog.d(TAG, dir.getAbsolutePath() + " removed by cleaner");
			}
		}
	}

}
