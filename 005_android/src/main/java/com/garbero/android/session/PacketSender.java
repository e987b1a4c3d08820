/*
 * Uploads one packet file of comma-separated messages to the server's "device/messages" endpoint,
 * then uploads any attachment files the server asks for. sendPacket is the entry point: it stores
 * the file in the packet field that the helpers read, builds the request by splicing the messages
 * array into a minified JSON tree, sends it with the session credentials, and reads the returned
 * status. A true result means the packet was missing, empty, unbuildable or accepted, and any
 * false result switches the session to offline mode. The packet file is deleted on an OK status or
 * when nearly empty, while attachment files are deleted only after their uploads succeed.
 */
package com.garbero.android.session;

import android.util.Log;
import android.util.Pair;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketSender {

    private static final String TAG = PacketSender.class.getSimpleName();

    private Session session;
    /**
     * Helpers read the file from here instead of taking a parameter, so sendPacket must assign it
     * before calling any of them.
     */
    private File packet;

    public PacketSender(Session session) {
        if (session == null) {
            throw new IllegalArgumentException("Session object must not be null");
        }
        this.session = session;
    }

    public boolean sendPacket(File packet) {

        if (packet == null) {
            throw new IllegalArgumentException("Packet cannot be null.");
        }
        this.packet = packet;

        // if the packet does not really exist, just skip it
        if (!packet.exists()) {
            LibLog.w(TAG, "Skipping upload of packet " + packet.getName() + " - does not exist");
            // Returning true keeps a missing file from being counted as a send failure, so it does
            // not trigger offline mode.
            return true;
        }

        // attempt to send the packet
        String packetRequest = buildPacketRequest();
        if (packetRequest == null) {
            // nothing to send or building failed; not treated as a send failure
            return true;
        }
        JSONObject packetResponse = sendPacketRequest(packetRequest);
        boolean success = processPacketResponse(packetResponse);
        if (!success) {
            session.switchToOfflineMode();
        }
        return success;
    }

    private String buildPacketRequest() {
        String messages = formatMessagesArray();
        if (messages == null) {
            return null;
        }
        return formatRequestJson(messages);
    }

    private JSONObject sendPacketRequest(String request) {
        try {
            return Network.sendRequest("device/messages", session.email, session.password, request);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file is expected to end with a trailing comma; text shorter than two characters counts
     * as empty, and the file is deleted. Example: "{a},{b}," is cut at the last comma to "{a},{b}"
     * and wrapped as "[{a},{b}]". With no comma at all, lastIndexOf gives -1 and the text is
     * wrapped unchanged.
     */
    private String formatMessagesArray() {
        // read packet file
        String messages = Files.readFile(packet); // contains comma separated messages
        if (messages.length() < 2) {
            if (!packet.delete()) {
                LibLog.e(TAG, "Failed to delete empty packet " + packet.getName());
            }
            return null;
        }
        int lastCommaIndex = messages.lastIndexOf(',');
        if (lastCommaIndex > 0) {
            messages = messages.substring(0, lastCommaIndex);
        }
        messages = "[" + messages + "]";
        return messages;
    }

    private String formatRequestJson(String messages) {
        // prepare entity to send
        try {
            Tree req = new Tree();
            req.setValue("session_key", session.getSessionKey());
            // The messages are already JSON text, so a quoted placeholder is set here and replaced
            // after minification; setting them directly would store them as an escaped string.
            req.setValue("messages", "#MESSAGES#");
            // Without a current test cycle the id is sent as 0.
            req.setValue("ut_test_cycle_id", (session.getStorage().getTestCycle() == null) ? 0 : session.getStorage().getTestCycle().getId());
            String requestJson = req.toMinifiedJSON();
            Log.i(TAG, "packet ok");
            return requestJson.replace("\"#MESSAGES#\"", messages);
        } catch (Exception e) {
            Log.w(TAG, "packet failed", e);
            return null;
        }
    }

    private boolean processPacketResponse(JSONObject packetResponse) {
        if (packetResponse == null) {
            LibLog.w(TAG, "Invalid response from the server while sending packet " + packet.getName());
            return false;
        }
        String status = retrievePacketResponseStatus(packetResponse);
        if (status.equals("OK")) { // all is fine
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
     * A response without a string "status" is mapped to INTERNAL_ERROR, so it ends as a failure.
     */
    private String retrievePacketResponseStatus(JSONObject packetResponse) {
        try {
            return packetResponse.getString("status");
        } catch (JSONException e) {
            return "INTERNAL_ERROR";
        }
    }

    private boolean processSuccessfulPacketResponse(JSONObject packetResponse) {
        // The packet is deleted before attachments are handled, so a later attachment failure
        // returns false but the messages themselves are not sent again.
        if (!packet.delete()) {
            LibLog.e(TAG, "Failed to delete packet " + packet.getName());
        }

        try {
            JSONObject uploadUrls = packetResponse.getJSONObject("upload_urls");
            JSONObject overlayUrls = packetResponse.getJSONObject("overlay_urls");
            if (uploadUrls.length() <= 0) {
                return true;
            } else if (sendAttachments(uploadUrls, overlayUrls)) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            // A missing "upload_urls" or "overlay_urls" object lands here and still counts as
            // success.
            return true;
        } // OK at this point

    }

    private boolean processBadSessionPacketResponse(JSONObject packetResponse) {
        LibLog.w(TAG, "BAD_SESSION received - removing session " + session.getSessionKey());
        // The session is discarded only when it is not active; either way the result is a failure.
        if (!session.isActive()) {
            session.discard();
        }
        return false;
    }

    /**
     * Stops at the first message whose upload fails, leaving later message ids unattempted.
     */
    private boolean sendAttachments(JSONObject uploadUrls, JSONObject overlayUrls) {
        try {
            Iterator<?> it = uploadUrls.keys();
            while (it.hasNext()) {
                String messageId = it.next().toString();

                if (sendMessageAttachments(uploadUrls, overlayUrls, messageId)) {
                    LibLog.d(TAG, "Uploaded attachments for message " + messageId);
                } else {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            LibLog.e(TAG, "Error while parsing upload_urls section of server response");
            return false;
        }
    }

    /**
     * The server may give each message id either an array of URLs or a single URL string; a string
     * is wrapped into a one-element array. If the id is absent entirely, getString throws and
     * sendAttachments returns false.
     */
    private boolean sendMessageAttachments(JSONObject uploadUrls, JSONObject overlayUrls, String messageId) throws JSONException {
        JSONArray screenshotUploadUrl;
        try {
            screenshotUploadUrl = uploadUrls.getJSONArray(messageId);
        } catch (Exception e) {
            screenshotUploadUrl = new JSONArray();
            screenshotUploadUrl.put(uploadUrls.getString(messageId));
        }

        JSONArray overlayUploadUrl;
        try {
            overlayUploadUrl = overlayUrls.getJSONArray(messageId);
        } catch (Exception e) {
            overlayUploadUrl = new JSONArray();
            overlayUploadUrl.put(overlayUrls.getString(messageId));
        }

        List<Pair<String, File>> attachments = obtainMessageAttachments(messageId);
        if (attachments == null) {
            return true; // nothing stored for this message
        }
        List<Pair<String, File>> screenshots = new ArrayList<Pair<String, File>>();
        List<Pair<String, File>> overlays = new ArrayList<Pair<String, File>>();
        // Entries whose name starts with "screenshot" go to the screenshot list and every other
        // entry counts as an overlay; each is renamed to the generic part name used for the
        // upload.
        for (Pair<String, File> entry : attachments) {
            if (entry.first.startsWith("screenshot")) {
                screenshots.add(new Pair<String, File>("screenshot", entry.second));
            } else
                overlays.add(new Pair<String, File>("overlay", entry.second));
        }
        LibLog.d(TAG, "Uploading " + attachments.size() + " attachments(s)");


        if (!attachments.isEmpty()) {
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

        // Local files are removed only after every needed upload for this message returned true.
        deleteMessageAttachments(attachments);
        return true;
    }

    private List<Pair<String, File>> obtainMessageAttachments(String messageId) {
        List<Pair<String, File>> attachments;
        // The storage read is synchronized on this sender instance.
        synchronized (this) {
            attachments = session.getStorage().getAttachments(messageId);
        }
        // An empty list becomes null so the caller can report success with nothing uploaded or
        // deleted.
        if (attachments.isEmpty()) {
            return null; // there is no file to upload
        }
        return attachments;
    }

    private void deleteMessageAttachments(List<Pair<String, File>> attachments) {
        for (Pair<String, File> attachment : attachments) {
            // A failed delete is only logged and does not change the result.
            if (!attachment.second.delete()) {
                LibLog.w(TAG, "Failed to delete attachment " + attachment.second.getName());
            }
        }
    }

}
