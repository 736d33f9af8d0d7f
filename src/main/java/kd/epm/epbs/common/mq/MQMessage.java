/*
 * Carries a message body as a string-keyed map. It is Serializable so it can travel through the
 * queues, and the body is an empty HashMap unless it is replaced.
 */
package kd.epm.epbs.common.mq;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A message of the module's queues: the sent key/value body.
 */
public class MQMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> sendMessage = new HashMap<>();

    public MQMessage() {
    }

    public MQMessage(Map<String, Object> sendMessage) {
        this.sendMessage = sendMessage;
    }

    public Map<String, Object> getSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(Map<String, Object> sendMessage) {
        this.sendMessage = sendMessage;
    }

    /** The body's value under the key, or the default when the key is absent. */
    public Object getSendMessageValue(String key, Object defaultValue) {
        // A key present with a null value returns null, not the default; a null body always
        // returns the default.
        return sendMessage != null && sendMessage.containsKey(key) ? sendMessage.get(key) : defaultValue;
    }
}
