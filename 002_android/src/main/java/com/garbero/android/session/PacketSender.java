/*
 * Sends one stored buffer of JSON message strings to "device/messages" and acts on the reply.
 * sendPacket() joins the buffer's entries into a JSON array, splices it into a request built as a
 * Tree, sends it through Network, and maps the reply's status to success or failure. On "OK" the
 * buffer's storage is deleted and the session's storage starts a new packet. Every other outcome,
 * including a missing reply, switches the session to offline mode. The messages field holds the
 * current call's buffer for the helper methods, so one instance handles one packet at a time.
 */
package com.garbero.android.session;

import com.garbero.android.common.Tree;
import com.garbero.android.util.ConstrainedBuffer;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs sending a single packet request over the network. Handles all
 * expected responses.
 *
 */
public class PacketSender {

    private static final String TAG = PacketSender.class.getSimpleName();

    private Session session;

    /**
     * Set at the start of each sendPacket() call and read by every helper; it is never cleared
     * afterwards.
     */
    private ConstrainedBuffer<String> messages;

    /**
     * @param session Must not be null.
     */
    public PacketSender(Session session) {
        if (session == null) {
            throw new IllegalArgumentException("Session object must not be null");
        }

        this.session = session;
    }

    /**
     * Tries to send a packet containing the specified messages.
     *
     * @param packet Must not be null.
     * @return Whether or not the sending process was successful. If so, it
     * should be regarded as if the request was valid. If not, it is not needed
     * to send the subsequent pending requests (we'd be switching offline anyway).
     */
    public boolean sendPacket(ConstrainedBuffer<String> packet) {
        if (packet == null)
            throw new IllegalArgumentException("Packet cannot be null.");

        messages = packet;

        String packetRequest = buildPacketRequest();
        // Returning here skips both newPacket() and the offline switch; the empty buffer's storage
        // was already deleted while formatting.
        if (packetRequest == null)
            return true; // it was empty so let's assume it was a success

        JSONObject packetResponse = sendPacketRequest(packetRequest);

        boolean success = processPacketResponse(packetResponse);
        if (success) {
            // Only a successful send starts a new packet in storage; a failure leaves storage
            // alone and goes offline instead.
            session.getStorage().newPacket();
        }
        if (!success)
            session.switchToOfflineMode();

        return success;
    }

    private String buildPacketRequest() {
        String messages = formatMessagesArray();
        if (messages == null)
            return null;

        return formatRequestJson(messages);
    }

    private JSONObject sendPacketRequest(String request) {
        try {
            // An IOException becomes null, which processPacketResponse() treats as a failure.
            return Network.sendRequest("device/messages", request);
        } catch (IOException e) {
            return null;
        }
    }

    private String formatMessagesArray() {
        StringBuffer messagesData = new StringBuffer();
        // Entries that fail to read are skipped with a stack trace and the rest are still joined.
        // Example: entries {"a":1}, an unreadable one, and {"b":2} give [{"a":1},{"b":2}].
        for (int i = 0; i < messages.size(); i++) {
            try {
                String message = messages.get(i);
                if (messagesData.length() > 0)
                    messagesData.append(",");
                messagesData.append(message);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A joined string shorter than two characters counts as having nothing to send, and the
        // packet's storage is deleted.
        if (messagesData.length() < 2) {
            // no messages to send - drop the empty packet
            try {
                messages.deleteStorage();
            } catch (Exception e) {
                LibLog.e(TAG, "Failed to delete empty packet " + messages.getStorageFile().getName());
            }
            return null;
        }
        return "[" + messagesData.toString() + "]";
    }

    private String formatRequestJson(String messages) {
        Tree req = new Tree();
        // The packet id sent to the server is the storage file's name.
        req.setValue("packet_id", this.messages.getStorageFile().getName());
        req.setValue("session_key", session.getSessionKey());
        // Placeholder so that the already serialized messages can be spliced in as a raw array,
        // not encoded as one quoted string. This relies on the minified JSON containing the
        // placeholder in double quotes.
        req.setValue("messages", "#MESSAGES#");

        String requestJson = req.toMinifiedJSON();

        return requestJson.replace("\"#MESSAGES#\"", messages);
    }

    private boolean processPacketResponse(JSONObject packetResponse) {
        if (packetResponse == null) {
        	LibLog.w(TAG, "Invalid response from the server while sending packet " + messages.getStorageFile().getName());
            return false;
        }

        // A reply without a "status" string is read as "INTERNAL_ERROR" and therefore counts as a
        // failure.
        String status = retrievePacketResponseStatus(packetResponse);
        if (status.equals("OK")) {
            return processSuccessfulPacketResponse(packetResponse);
        } else if (status.equals("BAD_SESSION")) {
            return processBadSessionPacketResponse(packetResponse);
        } else if (status.equals("INTERNAL_ERROR")) {
        	LibLog.w(TAG, "Internal server error occurred while trying to send packet " + messages.getStorageFile().getName());
        	return false;
        } else {
        	LibLog.e(TAG, "Unexpected status response from the server: " + status);
            return false;
        }
    }

    private String retrievePacketResponseStatus(JSONObject packetResponse) {
        try {
            return packetResponse.getString("status");
        } catch (JSONException e) {
            return "INTERNAL_ERROR";
        }
    }

    private boolean processSuccessfulPacketResponse(JSONObject packetResponse) {
        try {
            // A failed deletion is only logged; the send still counts as successful because the
            // server accepted it.
            messages.deleteStorage();
        } catch (Exception e) {
            LibLog.e(TAG, "Failed to delete packet " + messages.getStorageFile().getName());
        }
        return true;
    }

    private boolean processBadSessionPacketResponse(JSONObject packetResponse) {
    	LibLog.w(TAG, "BAD_SESSION received - removing session " + session.getSessionKey());
        // The session is discarded only when it is not active; either way, BAD_SESSION returns
        // false, so sendPacket() switches to offline mode.
        if (!session.isActive()) {
            session.discard();
        }
        return false;
    }

}
