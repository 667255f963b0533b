/*
 * Checks three transactional paths against the in-process broker: the buffering transaction
 * client, RocketMQ's executer-driven transaction messages, and the half-message client. Each test
 * reads back through one shared MF_SEND consumer and waits a few seconds to show that nothing
 * arrives before commit or after rollback.
 */
package com.ai.aif.msgframe;

import static com.ai.aif.msgframe.LocalRocketMQ.arrived;
import static com.ai.aif.msgframe.LocalRocketMQ.bodies;
import static com.ai.aif.msgframe.LocalRocketMQ.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.junit.BeforeClass;
import org.junit.Test;

public class TransactionTest {

	private static BlockingQueue<MsgFMessage> topic;

	@BeforeClass
	public static void startBroker() throws Exception {
		LocalRocketMQ.start();
		topic = LocalRocketMQ.consume("MF_SEND");
	}

	@Test
	public void txClientSendsOnCommitAndDropsOnRollback() throws Exception {
		MfProducerTxClient client = new MfProducerTxClient();
		List<MsgFMessage> committed = messages("tx-1", "tx-2");
		List<MsgFMessage> rolledBack = messages("tx-3");
		client.send("MF_SEND", committed.get(0));
		client.sendOrderMsg("MF_SEND", committed.get(1), "order-1");
		assertEquals(0, arrived(topic, committed, 2000).size());
		client.commit();
		// Compared as sets, because the plain and the ordered message may take different queues
		// and arrive in either order.
		assertEquals(new HashSet<Object>(bodies(committed)), new HashSet<Object>(arrived(topic, committed, 30000)));
		client.send("MF_SEND", rolledBack.get(0));
		client.rollback();
		assertEquals(0, arrived(topic, rolledBack, 3000).size());
		client.send("MF_SEND", new MsgFMessage("crm"));
		// The test expects the client to stay usable for MF_SEND after rollback but to refuse
		// MF_BILL with MsgFrameClientException.
		assertThrows(MsgFrameClientException.class, () -> client.send("MF_BILL", new MsgFMessage("bill")));
	}

	@Test
	public void sendMessageInTransactionDeliversWhatTheExecuterCommits() throws Exception {
		MfProducerTxClient client = new MfProducerTxClient();
		List<MsgFMessage> sent = messages("executer-commit", "executer-rollback");
		client.sendMessageInTransaction("MF_SEND", sent.get(0), (message, arg) -> LocalTransactionState.COMMIT_MESSAGE);
		client.sendMessageInTransaction("MF_SEND", sent.get(1), (message, arg) -> LocalTransactionState.ROLLBACK_MESSAGE);
		// Only the committed message arrives; the rolled-back one must not show up within 5 s.
		assertEquals(bodies(sent.subList(0, 1)), arrived(topic, sent, 5000));
	}

	@Test
	public void halfMessagesArriveOnlyOnCommit() throws Exception {
		MfHalfmessageClient client = new MfHalfmessageClient();
		List<MsgFMessage> sent = messages("half-1", "half-2", "half-3");
		client.send("MF_SEND", sent.get(2));
		// Rolls back half-3, so only half-1 and half-2 should reach the topic after commit.
		assertTrue(client.rollback());
		assertThrows(MsgFrameClientException.class, () -> client.send("MF_BILL", new MsgFMessage("half-off")));
		client.send("MF_SEND", sent.get(0));
		client.sendOrderMsg("MF_SEND", sent.get(1), "order-1");
		// Nothing may be visible before commit, checked over 2 s.
		assertEquals(0, arrived(topic, sent, 2000).size());
		assertTrue(client.commit());
		assertEquals(new HashSet<Object>(bodies(sent.subList(0, 2))), new HashSet<Object>(arrived(topic, sent, 5000)));
	}
}
