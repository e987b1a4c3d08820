/*
 * Uploads one packet file of queued messages to the device/messages endpoint, then the screenshot
 * and overlay files the server asks for. sendPacket reads the file, wraps it into a JSON request,
 * sends it and interprets the status; a false result puts the session into offline mode. The file
 * being sent is kept in a field shared by the helper methods, and each call to sendPacket resets
 * it.
 */
package com.garbero.android.session;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for sending a single packet to the server. It
 * updates current session status accordingly.
 */
public class PacketSender {
	private static final String TAG = PacketSender.class.getSimpleName();

	private Session session;
	private File packet;

	public PacketSender(Session s) {
		if (s == null) {
			throw new IllegalArgumentException("Session object must not be null");
		}
		session = s;
	}

	/**
	 * Returns true when there is nothing to send (a missing or empty file) or the upload fully
	 * succeeded, and false on any network, server or attachment error.
	 */
	public boolean sendPacket(File packet) {
		if (packet == null) {
			throw new IllegalArgumentException("Packet cannot be null.");
		}
		this.packet = packet;
		if (!packet.exists()) {
			LibLog.w(TAG, "Skipping upload of packet " + packet.getName() + " - does not exist");
			return true;
		}

		String packetRequest = buildPacketRequest();
		if (packetRequest == null) {
			return true;
		}

		JSONObject packetResponse = sendPacketRequest(packetRequest);
		boolean success = processPacketResponse(packetResponse);
		if (!success)
			session.switchToOfflineMode();
		return success;
	}

	private String buildPacketRequest() {
		String messages = formatMessagesArray();
		if (messages == null) {
			return null;
		}
		return formatRequestJson(messages);
	}

	/**
	 * An I/O failure is reported as a null response, which processPacketResponse treats as
	 * failure.
	 */
	private JSONObject sendPacketRequest(String request) {
		try {
			return Network.sendRequest("device/messages", request);
		} catch (IOException e) {
			return null;
		}
	}

	private String formatMessagesArray() {
		String messages = Files.readFile(packet);
		// if there are no messages, skip packet upload
		if (messages.length() < 2) {
			if (!packet.delete()) {
				LibLog.e(TAG, "Failed to delete empty packet " + packet.getName());
			}
			return null;
		}
		// there is a comma after the last message
		int lastCommaIndex = messages.lastIndexOf(',');
		if (lastCommaIndex > 0) {
			messages = messages.substring(0, lastCommaIndex);
		}
		messages = "[" + messages + "]";
		return messages;
	}

	private String formatRequestJson(String messages) {
		Tree req = new Tree();
		req.setValue("session_key", session.getSessionKey());
		// placeholder is replaced with the raw messages array after serialization
		req.setValue("messages", "#MESSAGES#");
		String requestJson = req.toMinifiedJSON();
		return requestJson.replace("\"#MESSAGES#\"", messages);
	}

	private boolean processPacketResponse(JSONObject packetResponse) {
		if (packetResponse == null) {
			LibLog.w(TAG, "Invalid response from the server while sending packet " + packet.getName());
			return false;
		}

		String status = retrievePacketResponseStatus(packetResponse);

		if (status.equals("OK")) {
			return processSuccessfulPacketResponse(packetResponse);
		} else if (status.equals("BAD_SESSION")) {
			return processBadSessionPacketResponse(packetResponse);
		} else if (status.equals("INTERNAL_ERROR")) {
			LibLog.w(TAG, "Internal server error occurred while trying to send packet " + packet.getName());
			return false;
		} else {
			LibLog.e(TAG, "Unexpected status response from the server: " + status);
			return false;
		}
	}

	/**
	 * A response without a status field is handled like a server internal error.
	 */
	private String retrievePacketResponseStatus(JSONObject packetResponse) {
		try {
			return packetResponse.getString("status");
		} catch (JSONException e) {
			return "INTERNAL_ERROR";
		}
	}

	private boolean processSuccessfulPacketResponse(JSONObject packetResponse) {
		// The packet is deleted before the attachments are sent, so a later attachment failure
		// does not cause the messages to be resent.
		if (!packet.delete()) {
			LibLog.e(TAG, "Failed to delete packet " + packet.getName());
		}

		JSONObject uploadUrls;
		JSONObject overlayUrls;

		try {
			uploadUrls = packetResponse.getJSONObject("upload_urls");
			overlayUrls = packetResponse.getJSONObject("overlay_urls");

			if (uploadUrls.length() > 0) {
				if (!sendAttachments(uploadUrls, overlayUrls)) {
					return false;
				}
			}

			return true;
		} catch (JSONException e) {
			return true;
		}

	}

	private boolean processBadSessionPacketResponse(JSONObject packetResponse) {
		LibLog.w(TAG, "BAD_SESSION received - removing session " + session.getSessionKey());
		// The session is discarded only when it is not the active one; either way the packet fails
		// and offline mode follows.
		if (!session.isActive())
			session.discard();
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean sendAttachments(JSONObject uploadUrls, JSONObject overlayUrls) {
		try {
			// Stops at the first message whose attachments fail; a message id missing from
			// overlay_urls throws and also yields false.
			Iterator<String> it = uploadUrls.keys();
			while (it.hasNext()) {
				String messageId = it.next().toString();
				if (!sendMessageAttachments(uploadUrls, overlayUrls, messageId)) {
					return false;
				}
				LibLog.d(TAG, "Uploaded attachments for message " + messageId);
			}

			return true;
		} catch (JSONException e) {
			LibLog.e(TAG, "Error while parsing upload_urls section of server response");
			return false;
		}
	}

	private boolean sendMessageAttachments(JSONObject uploadUrls, JSONObject overlayUrls, String messageId)
			throws JSONException {
		String screenshotUploadUrl = uploadUrls.getString(messageId);
		String overlayUploadUrl = overlayUrls.getString(messageId);
		Map<String, File> attachments = obtainMessageAttachments(messageId);
		if (attachments == null) {
			return true;
		}
		Map<String, File> screenshots = new HashMap<String, File>();
		Map<String, File> overlays = new HashMap<String, File>();

		String key;
		for (String s : attachments.keySet()) {
			key = s;
			// Only the attachment keyed "screenshot" goes to the screenshot URL; every other key
			// is sent to the overlay URL.
			if (key.equals("screenshot")) {
				screenshots.put(key, attachments.get(key));
			} else {
				overlays.put(key, attachments.get(key));
			}
		}

		LibLog.d(TAG, "Uploading " + attachments.size() + " attachments(s)");

		if (!screenshots.isEmpty()) {
			if (!Network.uploadFiles(screenshotUploadUrl, screenshots)) {
				LibLog.e(TAG, "Error while uploading attachments");
				return false;
			}
		}

		if (!overlays.isEmpty()) {
			if (!Network.uploadFiles(overlayUploadUrl, overlays)) {
				LibLog.e(TAG, "Error while uploading attachments");
				return false;
			}
		}

		// Files are deleted only after both uploads succeed; after a failed upload they stay on
		// disk.
		deleteMessageAttachments(attachments);

		return true;
	}

	private Map<String, File> obtainMessageAttachments(String messageId) {
		Map<String, File> attachments;
		synchronized (this) {
			attachments = session.getStorage().getAttachments(messageId);
		}
		// An empty storage result becomes null, so the caller skips the message and reports
		// success.
		if (attachments.isEmpty()) {
			return null;
		}
		return attachments;
	}

	private void deleteMessageAttachments(Map<String, File> attachments) {
		for (File file : attachments.values()) {
			if (!file.delete()) {
				LibLog.w(TAG, "Failed to delete attachment " + file.getName());
			}
		}
	}

}
