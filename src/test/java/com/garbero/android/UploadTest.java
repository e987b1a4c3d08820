/*
 * Checks how logged lines reach the stub server. Lines are kept as "messages" packet files in the
 * session folder, certain triggers send them, and the server's reply decides what happens to them.
 * Each test logs in through SessionTestCase, writes lines with Log.i and then watches both the
 * folder and the server's recorded requests. offline() and noPacketIn() are predicates for
 * idleUntil. A packet that fails to go out stays on disk until a later login sends it.
 */
package com.garbero.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbero.android.messages.IssueMessage;
import com.garbero.stub.ServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * Messages wait on disk in packets until an issue, a flush, 60 s or 400 KiB sends them; only
 * an OK reply deletes a packet, and an issue's files are then posted one by one and deleted.
 */
public class UploadTest extends SessionTestCase {

	/**
	 * True once the active session has fallen back to offline, which is how a refused or
	 * unreachable post shows.
	 */
	private Callable<Boolean> offline() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Garbero.getClient().getActiveSession().isOffline();
			}
		};
	}

	/**
	 * True when no file in dir starts with "messages", that is, once every packet has been
	 * deleted.
	 */
	private Callable<Boolean> noPacketIn(final File dir) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return files(dir, "messages").isEmpty();
			}
		};
	}

	@Test
	public void flushSendsPacketWithBasicHeaderAndOkDeletesIt() throws Exception {
		logIn();
		Log.i("T", "stored line");
		// After login a logged line is only written to a packet file; no messages request is made
		// until something sends it.
		List<String> packets = files(sessionDir(), "messages");
		assertEquals(1, packets.size());
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(sessionDir(), packets.get(0)).toPath()), "UTF-8")
				.contains("stored line"));
		assertTrue(server.getRequests("/device/messages").isEmpty());
		Garbero.flush();
		assertNotNull(received("LOG", "message", "stored line"));
		// The packet file is deleted only after the server has received it, so the test waits for
		// both.
		idleUntil(noPacketIn(sessionDir()));
		// The login and messages requests carry the same Basic header, built from "email:password"
		// in UTF-8; identify carries no Authorization header.
		String basic = "Basic " + Base64.getEncoder().encodeToString((EMAIL + ":" + PASSWORD).getBytes("UTF-8"));
		assertEquals(basic, server.getRequests("/device/login").get(0).headers.getFirst("Authorization"));
		assertEquals(basic, server.getRequests("/device/messages").get(0).headers.getFirst("Authorization"));
		assertNull(server.getRequests("/device/identify").get(0).headers.getFirst("Authorization"));
	}

	/**
	 * Writes the bytes to a file in the cache dir so it can be attached, replacing any file of the
	 * same name.
	 */
	private File file(String name, byte[] data) throws Exception {
		File f = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	@Test
	public void packetGoesOutOnIssueAfterSixtySecondsAndAtFourHundredKiB() throws Exception {
		logIn();
		// An issue with a screenshot and its overlay, as the problem screen stores it
		Log.i("T", "before issue");
		IssueMessage problem = new IssueMessage("PROBLEM");
		problem.setMessage("The button does nothing");
		problem.addAttachment("screenshot", file("shot.png", new byte[] { 1, 2, 3 }));
		problem.addAttachment("overlay", file("drawing.png", new byte[] { 4, 5 }));
		Garbero.getClient().getActiveSession().putMessage(problem);
		// Storing an issue sends the pending packet, so the line logged just before it arrives as
		// a LOG message.
		assertNotNull(received("LOG", "message", "before issue"));
		String id = received("ISSUE", "message", "The button does nothing").getJSONObject("data").getString("issue_id");
		// Waits up to 5 s for two file uploads, one for each attachment.
		List<ServerStub.Upload> uploads = server.waitForUploads(2, 5000);
		assertEquals(2, uploads.size());
		for (ServerStub.Upload u : uploads) {
			assertEquals(id, u.issueId);
			assertEquals(u.kind, u.field);
			boolean shot = u.kind.equals("screenshot");
			// The file name is the kind, the attachment's index, an underscore, the issue id and
			// .png; for example, the screenshot is added first (index 0) and becomes
			// screenshot0_<id>.png.
			assertEquals(shot ? "screenshot0_" + id + ".png" : "overlay1_" + id + ".png", u.fileName);
			assertArrayEquals(shot ? new byte[] { 1, 2, 3 } : new byte[] { 4, 5 }, u.data);
		}
		final File dir = sessionDir();
		// The attachments' copies in the session folder are deleted once posted, so the test waits
		// until no file there starts with screenshot or overlay.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return files(dir, "screenshot").isEmpty() && files(dir, "overlay").isEmpty();
			}
		});
		// 60 s after the last post the next line takes the packet along (the clock is the real
		// one, so the last post is made 61 s old).
		Log.i("T", "early line");
		// lastPostTime is set by reflection to 61 s ago, so "late line" finds the 60 s limit
		// passed without a real wait.
		ReflectionHelpers.setField(Garbero.getClient().getActiveSession(), "lastPostTime",
				java.lang.System.currentTimeMillis() - 61000);
		Log.i("T", "late line");
		assertNotNull(received("LOG", "message", "early line"));
		// A line that would make the packet pass 400 KiB sends the packet before it.
		Log.i("T", "small line");
		// 400 × 1024 = 409600 characters reach 400 KiB on their own, so adding this line to the
		// packet that holds "small line" would pass the limit, and the packet is sent first.
		char[] big = new char[400 * 1024];
		Arrays.fill(big, 'x');
		Log.i("T", new String(big));
		assertNotNull(received("LOG", "message", "small line"));
	}

	@Test
	public void badSessionLeavesPacketAndSessionOffline() throws Exception {
		logIn();
		// The server forgot the session.
		server.stop();
		// A new stub for the same app has no record of the earlier session, so the messages post
		// is refused.
		server = new ServerStub(hostApp());
		server.start();
		Garbero.setServerURL(server.getURL());
		Log.i("T", "kept line");
		List<String> packets = files(sessionDir(), "messages");
		Garbero.flush();
		idleUntil(offline());
		assertEquals(1, server.getRequests("/device/messages").size());
		// The refused post leaves the session offline and the packet file names unchanged: only an
		// OK reply deletes a packet.
		assertEquals(packets, files(sessionDir(), "messages"));
	}

	@Test
	public void packetStaysWhileServerIsDownAndGoesOutAfterNextLogin() throws Exception {
		logIn();
		File dir = sessionDir();
		// With the server unreachable, flush fails and the packet stays on disk.
		Garbero.setServerURL("http://127.0.0.1:1");
		Log.i("T", "waiting line");
		Garbero.flush();
		idleUntil(offline());
		assertEquals(1, files(dir, "messages").size());
		Garbero.setServerURL(server.getURL());
		Garbero.end();
		// The new login also sends the old folder's packet under the old session key, which is the
		// folder's name; once it is accepted, the packet is deleted.
		logIn();
		assertNotNull(received("LOG", "message", "waiting line"));
		assertEquals(1, server.getMessages(dir.getName()).size());
		idleUntil(noPacketIn(dir));
	}
}
