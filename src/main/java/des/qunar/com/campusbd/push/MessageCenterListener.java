package des.qunar.com.campusbd.push;

/**
 * Callbacks through which MessageCenter delivers push payloads and new client IDs.
 */
public interface MessageCenterListener {
    public void onReceiveMessage(String message);
    public void onUpdateClientId(String clientId);
}
