// Stand-in for the host's message acknowledger: remembers what the consumer acknowledged or denied.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

public class MessageAcker {

    private final List<String> acked = new ArrayList<>();
    private final List<String> denied = new ArrayList<>();

    public void ack(String messageId) {
        acked.add(messageId);
    }

    public void deny(String messageId) {
        denied.add(messageId);
    }

    public void discard(String messageId) {
        denied.add(messageId);
    }

    public List<String> getAcked() {
        return acked;
    }

    public List<String> getDenied() {
        return denied;
    }
}
