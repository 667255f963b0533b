/*
 * Picks one cluster's producer or consumer model for a destination; an implementation may use the
 * message and a routing key, or ignore them.
 */
package com.ai.aif.msgframe.common.route;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;

/**
 * 在目的地所在的各集群中选择一个
 */
public interface ILoadBalanceStrategy {

	ProducerModel routeProducer(SubjectModel subjectModel, MsgFMessage message, String key);

	ConsumerModel routeConsumer(SubjectModel subjectModel, MsgFMessage message, String key);
}
