/*
 * Indexes an audit summary record taken from a message queue: the target search index name travels
 * in the message under "_esindex" and the document text under "content", and each message becomes
 * one document written through the shared search service. A message with no index name is rejected
 * with an exception before anything is written.
 */
package kd.epm.epbs.business.mq.consumer;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.epm.epbs.common.elasticsearch.ElasticSearchService;
import kd.epm.epbs.common.mq.MQMessage;
import kd.epm.epbs.common.mq.consumer.IConsumer;
import kd.epm.epbs.common.util.StringUtils;

public class AuditSummaryLogConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(AuditSummaryLogConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        LOG.debug("audit_log consume message: " + messageId);

        String indexName = (String) message.getSendMessageValue("_esindex", null);
        if (StringUtils.isEmpty(indexName)) {
            throw new IllegalArgumentException("message body does not contain 'indexName'");
        }

        Map<String, Object> messageBody = message.getSendMessage();
        messageBody.remove("_esindex");

        ElasticSearchService.getInstance().insertDoc(indexName, (String) messageBody.get("content"));
    }
}
