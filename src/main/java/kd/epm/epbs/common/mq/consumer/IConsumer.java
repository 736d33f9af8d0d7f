/*
 * Callback each consumer implements, given the message, its id, the resend flag and the acker for
 * one delivery.
 */
package kd.epm.epbs.common.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.epm.epbs.common.mq.MQMessage;

/**
 * A consumer of the module's queues, called by the host for each delivered message.
 */
public interface IConsumer {

    void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker);
}
