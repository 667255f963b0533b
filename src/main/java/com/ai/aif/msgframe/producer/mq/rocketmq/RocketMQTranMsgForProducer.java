/*
 * Sends half messages through a TransactionMQProducer, then commits or rolls them back by their
 * SendResult. The producer comes from the shared cache under the MF_TX_PRODUCER_ group, so all
 * instances for one cluster use one started producer. send resolves the topic through
 * ContainerModel, including redirect rules, and marks the message as prepared before sending it on
 * this producer's cluster.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import com.ai.aif.msgframe.common.IHalfMsgForProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.asiainfo.msgframe.Clusters;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageConst;

/**
 * RocketMQ half消息：发送后对消费者不可见，按发送结果提交或回滚
 */
public class RocketMQTranMsgForProducer implements IHalfMsgForProducer {

	private final TransactionMQProducer producer;

	public RocketMQTranMsgForProducer(Clusters.Cluster cluster, TransactionCheckListener checkListener) throws MQClientException {
		this.producer = producer(cluster, checkListener);
	}

	/** 集群上的事务生产者，首次取时以checkListener创建并启动 */
	static TransactionMQProducer producer(Clusters.Cluster cluster, TransactionCheckListener checkListener) throws MQClientException {
		// The creator runs only on first use for a cluster, so a checkListener passed later is
		// ignored. The cast holds because this group prefix is only ever created as a
		// TransactionMQProducer.
		return (TransactionMQProducer) RocketMQMsgForProducer.producer(cluster, "MF_TX_PRODUCER_", () -> {
			TransactionMQProducer producer = new TransactionMQProducer();
			producer.setTransactionCheckListener(checkListener);
			return producer;
		});
	}

	@Override
	public SendResult send(String subject, MsgFMessage message) throws MsgFrameClientException {
		try {
			// Throws MsgFrameClientException when the subject has no destination; that exception
			// is rethrown unchanged below.
			String topic = ContainerModel.getInstance().findDestination(subject).getDestination().getName();
			Message halfMessage = RocketMQMsgForProducer.toMessage(topic, message);
			// The prepared flag makes the broker keep the message invisible, and the group
			// property lets the broker check back with this producer group.
			MessageAccessor.putProperty(halfMessage, MessageConst.PROPERTY_TRANSACTION_PREPARED, "true");
			MessageAccessor.putProperty(halfMessage, MessageConst.PROPERTY_PRODUCER_GROUP, producer.getProducerGroup());
			return producer.send(halfMessage);
		} catch (MsgFrameClientException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure is wrapped together with the subject and the message text.
			throw new MsgFrameClientException("half消息发送失败,主题=" + subject + ",消息=" + message, e);
		}
	}

	@Override
	public void commitMessage(SendResult sendResult) throws Exception {
		// Only the send result identifies the half message, and no local exception is reported.
		producer.getDefaultMQProducerImpl().endTransaction(null, sendResult, LocalTransactionState.COMMIT_MESSAGE, null);
	}

	@Override
	public void rollbackMessage(SendResult sendResult) throws Exception {
		// The same call as in commit but with the rollback state, so the broker discards the half
		// message.
		producer.getDefaultMQProducerImpl().endTransaction(null, sendResult, LocalTransactionState.ROLLBACK_MESSAGE, null);
	}
}
