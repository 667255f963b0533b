/*
 * Plain sends go out at once, while the two transaction sends only leave on commit. The printed
 * list holds the bodies of those four messages that reached MF_SEND within 30 seconds, in arrival
 * order, and System.exit then stops the in-process broker along with the JVM.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * README的示例：启动本机RocketMQ，用MfProducerClient发两条消息、在一个MfProducerTxClient事务中发两条，读回后打印
 */
public class Example {

	public static void main(String[] args) throws Exception {
		LocalRocketMQ.start();
		BlockingQueue<MsgFMessage> topic = LocalRocketMQ.consume("MF_SEND");
		List<MsgFMessage> sent = LocalRocketMQ.messages("hello", "world", "tx-1", "tx-2");
		MfProducerClient.getInstance().send("MF_SEND", sent.get(0));
		MfProducerClient.getInstance().send("MF_SEND", sent.get(1));
		MfProducerTxClient tx = new MfProducerTxClient();
		tx.send("MF_SEND", sent.get(2));
		tx.send("MF_SEND", sent.get(3));
		tx.commit();
		System.out.println("arrived on MF_SEND: " + LocalRocketMQ.arrived(topic, sent, 30000));
		System.exit(0);
	}
}
