/*
 * Binds one configured destination to one cluster, with the destination name used as the RocketMQ
 * topic. A single plain sender is built at construction and reused, while each call for a
 * transactional sender gets a fresh one.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQMsgForProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQTxMsgForProducer;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Destinations;

/**
 * 一个目的地在一个集群上的发送模型，RocketMQ主题即目的地名
 */
public class ProducerModel {

	private final Clusters.Cluster cluster;
	private final String realQueue;
	/**
	 * True only when the destination type is exactly "queue"; any other type, or none, gives
	 * false.
	 */
	private final boolean queueType;
	private final IMsgForProducerInner normalProducer;

	public ProducerModel(Clusters.Cluster cluster, Destinations.Destination destination) {
		this.cluster = cluster;
		this.realQueue = destination.getName();
		this.queueType = "queue".equals(destination.getType());
		this.normalProducer = new RocketMQMsgForProducer(cluster, realQueue);
	}

	public String getClusterName() {
		return cluster.getName();
	}

	public String getUrl() {
		// Only the first configured address is reported here, while sending uses the cluster's
		// whole address list.
		return cluster.getUrlArray(0);
	}

	public IMsgForProducerInner getNormalProducer() {
		return normalProducer;
	}

	/** 每次返回一个新的事务消息缓存 */
	public IMsgForTxProducerInner getTxProducer() {
		return new RocketMQTxMsgForProducer(cluster, realQueue);
	}

	public boolean isQueueType() {
		return queueType;
	}

	public String getRealQueue() {
		return realQueue;
	}

	@Override
	public String toString() {
		// Consistent hashing also uses this text as the node label, so changing it moves keys to
		// other clusters.
		return "ProducerModel[cluster=" + getClusterName() + ",url=" + getUrl() + ",realQueue=" + realQueue + "]";
	}
}
