/*
 * Exercises the producer client end to end against the in-process broker: plain, asynchronous,
 * one-way, ordered and synchronous sends, consistent-hash routing, and two runtime reloads, one of
 * the destination config and one of subject rules. Every send test reads back through the single
 * MF_SEND consumer opened once for the class and matches by msgId, so messages left over from
 * other tests are skipped. The two reload tests change client state for the rest of the JVM.
 */
package com.ai.aif.msgframe;

import static com.ai.aif.msgframe.LocalRocketMQ.arrived;
import static com.ai.aif.msgframe.LocalRocketMQ.bodies;
import static com.ai.aif.msgframe.LocalRocketMQ.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.ai.aif.msgframe.amber.callback.producer.AmberConfigCallBack;
import com.ai.aif.msgframe.amber.callback.producer.DestinationRuleCallBack;
import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.impl.ConsistentHashStrategy;
import com.ai.aif.msgframe.facade.IMsgForProducer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.junit.BeforeClass;
import org.junit.Test;

public class MfProducerClientTest {

	private static final IMsgForProducer CLIENT = MfProducerClient.getInstance();
	private static BlockingQueue<MsgFMessage> topic;

	@BeforeClass
	public static void startBroker() throws Exception {
		LocalRocketMQ.start();
		// Opened before any test sends; since it reads from the first offset, nothing sent later
		// is missed.
		topic = LocalRocketMQ.consume("MF_SEND");
	}

	@Test
	public void sendDeliversToTheDestinationTopic() throws Exception {
		List<MsgFMessage> sent = messages("send");
		CLIENT.send("MF_SEND", sent.get(0));
		assertEquals(bodies(sent), arrived(topic, sent, 30000));
	}

	@Test
	public void asyncSendTellsTheListenerOfEachMessage() throws Exception {
		List<MsgFMessage> sent = messages("async-1", "async-2", "async-3");
		final BlockingQueue<String> completed = new LinkedBlockingQueue<String>();
		CompletionListener listener = new CompletionListener() {
			@Override
			public void onCompletion(MsgFMessage message) {
				completed.add(message.getMsgId());
			}

			@Override
			public void onException(MsgFMessage message, Exception exception) {
				completed.add("failed " + message.getMsgId());
			}
		};
		CLIENT.asyncSend("MF_SEND", sent.get(0), listener);
		// The list overload is expected to call the listener once per message as well. Three polls
		// of up to 30 s each collect one entry per message, and a missed one adds null and breaks
		// the equality.
		CLIENT.asyncSend("MF_SEND", sent.subList(1, 3), listener);
		Set<String> expected = new HashSet<String>();
		Set<String> heard = new HashSet<String>();
		for (MsgFMessage message : sent) {
			expected.add(message.getMsgId());
			heard.add(completed.poll(30, TimeUnit.SECONDS));
		}
		assertEquals(expected, heard);
		// Compared as sets, since async sends may arrive in any order.
		assertEquals(new HashSet<Object>(bodies(sent)), new HashSet<Object>(arrived(topic, sent, 30000)));
	}

	@Test
	public void sendOnewayDelivers() throws Exception {
		List<MsgFMessage> sent = messages("oneway");
		CLIENT.sendOneway("MF_SEND", sent.get(0));
		assertEquals(bodies(sent), arrived(topic, sent, 30000));
	}

	@Test
	public void sendOrderMsgKeepsTheGroupsOrderAndNeedsAGroupCode() throws Exception {
		List<MsgFMessage> sent = messages("order-1", "order-2", "order-3", "order-4", "order-5", "order-6");
		for (MsgFMessage message : sent) {
			CLIENT.sendOrderMsg("MF_SEND", message, "group-1");
		}
		// List equality checks order: all six share group-1 and must arrive in the order sent.
		assertEquals(bodies(sent), arrived(topic, sent, 30000));
		Exception refused = assertThrows(Exception.class, () -> CLIENT.sendOrderMsg("MF_SEND", new MsgFMessage("no group"), ""));
		// An empty group code is refused with this exact message.
		assertEquals("顺序消息的分组编码不能为空！", refused.getMessage());
	}

	@Test
	public void consistentHashGivesAKeyTheSameModelAndUsesEveryModel() throws Exception {
		SubjectModel subject = ContainerModel.getInstance().findDestination("MF_SEND");
		Set<ProducerModel> used = new HashSet<ProducerModel>();
		for (int i = 0; i < 50; i++) {
			ProducerModel model = new ConsistentHashStrategy().routeProducer(subject, null, "key-" + i);
			// Two separate strategy instances must give the identical model for one key, and the
			// 50 keys must together reach every configured producer model.
			assertSame(model, new ConsistentHashStrategy().routeProducer(subject, null, "key-" + i));
			used.add(model);
		}
		assertEquals(subject.getProducerModels().size(), used.size());
	}

	@Test
	public void syncSendReturnsEachReplyAndTimesOutWhenNoOneAnswers() throws Exception {
		DefaultMQProducer replier = new DefaultMQProducer("TEST_REPLIER");
		replier.setNamesrvAddr(LocalRocketMQ.NAMESRV_ADDR);
		replier.start();
		LocalRocketMQ.consume("MF_REQUEST", request -> {
			// The replier echoes each request in upper case, except that the body "file" becomes a
			// java.io.File, which the reply reader's class allow-list rejects.
			request.setBody("file".equals(request.getBody()) ? new File("file") : request.getBody().toString().toUpperCase());
			try {
				// Sent to the topic named in the msg_subject_name header with the request's own
				// filter tag, which is the tag the requesting process subscribes to.
				replier.send(new Message(request.getHeaderAttribute("msg_subject_name"), request.getFilterTag(), SerializationUtils.serialize(request)));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals("HELLO", CLIENT.syncSend("MF_REQUEST", new MsgFMessage("hello")));
		assertEquals("WORLD", CLIENT.syncSend("MF_REQUEST", new MsgFMessage("world")));
		assertThrows(MsgFrameClientException.class, () -> CLIENT.syncSend("MF_REQUEST", new MsgFMessage("file")));
		long start = System.currentTimeMillis();
		assertThrows(MsgFrameClientException.class, () -> CLIENT.syncSend("MF_NOREPLY", new MsgFMessage("nobody")));
		// MF_NOREPLY has no responder, so the call must wait out its timeout, expected to be at
		// least 3000 ms.
		assertTrue(System.currentTimeMillis() - start >= 3000);
	}

	@Test
	public void failedSendIsKeptAndArrivesOnceTheReloadedConfigReachesTheBroker() throws Exception {
		List<MsgFMessage> sent = messages("kept");
		BlockingQueue<MsgFMessage> resendTopic = LocalRocketMQ.consume("MF_RESEND");
		assertThrows(Exception.class, () -> CLIENT.send("MF_RESEND", sent.get(0)));
		MfProducerTxClient tx = new MfProducerTxClient();
		tx.send("MF_RESEND", new MsgFMessage("kept tx"));
		assertFalse(tx.commit());
		assertEquals(0, arrived(resendTopic, sent, 2000).size());
		String cfg = new String(Files.readAllBytes(Paths.get(getClass().getResource("/msgframe.xml").toURI())), UTF_8);
		new AmberConfigCallBack().reload(new ByteArrayInputStream(cfg.replace("127.0.0.1:1<", LocalRocketMQ.NAMESRV_ADDR + "<").getBytes(UTF_8)));
		// The test expects the client to keep the failed message and send it once the reloaded
		// config points at the broker.
		assertEquals(bodies(sent), arrived(resendTopic, sent, 30000));
	}

	@Test
	public void ruleSendsASubjectInNoConfigToItsDestination() throws Exception {
		List<MsgFMessage> sent = messages("ruled");
		assertThrows(MsgFrameClientException.class, () -> CLIENT.send("MF_RULED", sent.get(0)));
		String rules = "<destinationRules><rule subject=\"MF_RULED\" destination=\"MF_SEND\"/></destinationRules>";
		// Loads a rule mapping MF_RULED to MF_SEND; after it, the same send succeeds and the
		// message arrives on MF_SEND.
		new DestinationRuleCallBack().reload(new ByteArrayInputStream(rules.getBytes(UTF_8)));
		CLIENT.send("MF_RULED", sent.get(0));
		assertEquals(bodies(sent), arrived(topic, sent, 30000));
	}
}
