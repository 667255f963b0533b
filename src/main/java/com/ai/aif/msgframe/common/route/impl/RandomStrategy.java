/*
 * Picks a model uniformly at random and ignores the message and key, so consecutive sends on one
 * subject may land on different clusters.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 随机选择集群
 */
public class RandomStrategy implements ILoadBalanceStrategy {

	@Override
	public ProducerModel routeProducer(SubjectModel subjectModel, MsgFMessage message, String key) {
		return random(subjectModel.getProducerModels());
	}

	@Override
	public ConsumerModel routeConsumer(SubjectModel subjectModel, MsgFMessage message, String key) {
		return random(subjectModel.getConsumerModels());
	}

	private static <T> T random(List<T> models) {
		// The index is drawn from 0 to size-1; an empty list makes nextInt throw
		// IllegalArgumentException.
		return models.get(ThreadLocalRandom.current().nextInt(models.size()));
	}
}
