/*
 * Groups one destination with one producer model and one consumer model for each cluster it lists,
 * in the listed order. The two lists therefore have equal length and matching indexes.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Destinations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一个目的地及其所在各集群的生产、回复消费模型
 */
public class SubjectModel {

	private final Destinations.Destination destination;
	private final List<ProducerModel> producerModels = new ArrayList<ProducerModel>();
	private final List<ConsumerModel> consumerModels = new ArrayList<ConsumerModel>();

	public SubjectModel(Destinations.Destination destination, Map<String, Clusters.Cluster> clusters) {
		this.destination = destination;
		String[] clusterNames = destination.getClusterArray();
		for (int i = 0; i < clusterNames.length; i++) {
			// A cluster name missing from the map gives a null cluster here, and construction
			// raises no error for it.
			producerModels.add(new ProducerModel(clusters.get(clusterNames[i]), destination));
			// The loop index i is passed to ConsumerModel as the cluster's position in the
			// destination's cluster list.
			consumerModels.add(new ConsumerModel(clusters.get(clusterNames[i]), destination.getName(), i));
		}
	}

	public Destinations.Destination getDestination() {
		return destination;
	}

	public Destinations.Destination getCfg() {
		// Returns the same object as getDestination.
		return destination;
	}

	public List<ProducerModel> getProducerModels() {
		return producerModels;
	}

	public List<ConsumerModel> getConsumerModels() {
		return consumerModels;
	}
}
