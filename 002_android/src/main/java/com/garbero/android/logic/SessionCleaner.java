/*
 * Deletes session directories on a background worker thread. clean() turns a session key into a
 * directory under the app's files directory and queues it, and the worker started by the
 * constructor polls that queue, deleting the directory's files and then the directory itself. The
 * volatile running flag is shared between callers and the worker: scheduleEnd() clears it, and
 * end() clears it and then waits for the worker to exit. A directory that still holds files named
 * "constrainedbuffer…" or "bufferentry…" keeps its contents, and removing it fails because it is
 * not empty.
 */
package com.garbero.android.logic;

import com.garbero.android.util.LibLog;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SessionCleaner implements Runnable {

    private static final String TAG = SessionCleaner.class.getSimpleName();

    /**
     * Poll timeout in seconds; after running is cleared, the worker can take up to this long, plus
     * any cleanup in progress, to notice.
     */
    private static final int GARBAGE_POLL_TIMEOUT = 10;

    private final BlockingQueue<File> directories = new LinkedBlockingQueue<File>();

    private final Client client;

    public Client getClient() {
        return client;
    }

    /**
     * Volatile so that the worker thread sees a change made by scheduleEnd() from another thread.
     */
    private volatile boolean running = false;

    public boolean isRunning() {
        return running;
    }

    public void scheduleEnd() {
        running = false;
    }

    private final Thread thread;

    public SessionCleaner(Client client) {
        if (client == null)
            throw new IllegalArgumentException("Client must not be null");

        this.client = client;
        // Set before the thread starts so that the run() loop does not exit at once.
        running = true;

        // The worker starts inside the constructor, so clean() may be called as soon as
        // construction returns.
        this.thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.setName("GarberoSessionCleaner");
        thread.start();
    }

    /**
     * Example: key "abc" queues files/garbero_sessions/abc. The queue is unbounded, so offer()
     * only fails at the capacity limit. Directories queued after the worker stops are never
     * processed.
     */
    public boolean clean(String sessionKey) {
    	if (sessionKey == null || sessionKey.length() == 0) {
    		throw new IllegalArgumentException("Session key must not be null or empty");
    	}


        File sessionsDir = new File(client.getContext().getFilesDir(), "garbero_sessions");
        File dir = new File(sessionsDir, sessionKey);

        LibLog.v(TAG, "Enqueuing " + sessionKey + " for deletion");

        return directories.offer(dir);
    }

    @Override
    public void run() {
        // Once running is false, directories still in the queue are left uncleaned.
        while (running) {
            File dir = pollNextSessionDirectory();
            if (dir != null)
                cleanSession(dir);
        }
    }

    private File pollNextSessionDirectory() {
        try {
            return directories.poll(GARBAGE_POLL_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null; // if interrupted, perhaps there's no item; go to next iteration
        }
    }

    private void cleanSession(File dir) {
        LibLog.v(TAG, "Attempting to clean session " + dir.getName());
        deleteSessionFiles(dir);
        deleteSessionDirectory(dir);
    }

    private void deleteSessionFiles(File dir) {
        // File.list() returns null when the path is not a directory or cannot be read; the
        // directory removal is still attempted afterwards.
        String[] files = dir.list();
        if (files == null)
            return;

        if (areMessagesPacketsAmong(files)) {
            LibLog.w(TAG, "Attempted to clean up non-empty session directory " + dir.getAbsolutePath());
            return;
        }

        // Only direct entries are deleted, and each failure is logged without stopping the loop; a
        // non-empty subdirectory fails to delete.
        for (String file : files) {
            if (!new File(dir, file).delete())
                LibLog.w(TAG, "Could not delete file " + file + " inside " + dir.getAbsolutePath());
        }
    }

    /**
     * Example: "bufferentry_3" makes this true; "has_crash" alone leaves it false.
     */
    private boolean areMessagesPacketsAmong(String[] files) {
        for (String file : files) {
            if ((file.startsWith("constrainedbuffer") || file.startsWith("bufferentry"))
                    && !file.equals("has_crash"))
                return true;
        }
        return false;
    }

    private void deleteSessionDirectory(File dir) {
        // File.delete() removes a directory only when it is empty, so a directory skipped above is
        // logged as not removed.
        if (dir.delete())
            LibLog.d(TAG, dir.getAbsolutePath() + " removed by cleaner");
        else
            LibLog.w(TAG, dir.getAbsolutePath() + " could not be removed by cleaner");
    }

    /**
     * Blocks until the worker returns, which can take up to the poll timeout; interrupts during
     * join are swallowed and the join is retried. Calling this from the worker thread itself would
     * wait forever.
     */
    public void end() {
        scheduleEnd();
        LibLog.v(TAG, "Joining Cleaner worker thread...");
        while (true) {
            try {
                thread.join();
                LibLog.d(TAG, "Cleaner finished");
                break;
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

}
