/*
 * Process-wide singleton that keeps every push payload in arrival order. It forwards payloads and
 * client ID updates to at most one listener, which setListener replaces or clears with null.
 */
package des.qunar.com.campusbd.push;

import java.util.ArrayList;
import java.util.List;

public class MessageCenter {
    private List<String> messages = new ArrayList<String>();

    private static MessageCenter instance = new MessageCenter();

    private MessageCenterListener listener;

    public static MessageCenter getInstance() {
        return instance;
    }

    public void receiveMessage(String message) {
        messages.add(message);
        if (null != listener) {
            listener.onReceiveMessage(message);
        }
    }

    public void updateClientId(String clientID) {
        if (null != listener) {
            listener.onUpdateClientId(clientID);
        }
    }

    /**
     * Returns an empty string rather than null when no message has arrived.
     */
    public String getLastMessage() {
        return messages.isEmpty()?"":messages.get(messages.size()-1);
    }

    /**
     * Hands out the stored list itself, so any change a caller makes alters MessageCenter's
     * contents.
     */
    public List<String> getMessages() {
        return messages;
    }

    public void clear() {
        messages.clear();
    }

    public void setListener(MessageCenterListener newListener) {
        listener = newListener;
    }

    public boolean hasMessages() {
        return !messages.isEmpty();
    }
}
