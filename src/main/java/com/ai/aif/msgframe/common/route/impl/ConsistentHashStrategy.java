/*
 * Routes by consistent hashing. For each model list, a ring of CRC32 points is built once and
 * cached. A key's CRC32 then picks the first point at or after it, wrapping to the start. Each
 * model gets 160 points, labelled by its toString plus "#" and the point index.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.zip.CRC32;

/**
 * 一致性哈希：每个模型在哈希环上有多个虚拟节点，同一个key总是落到同一个模型
 */
public class ConsistentHashStrategy implements ILoadBalanceStrategy {

	private static final int VIRTUAL_NODES = 160;

	/**
	 * Keyed by the model list using List equality. The weak map lets a ring be dropped once its
	 * list is no longer referenced, for example after a config reload replaces the SubjectModels.
	 */
	private final Map<List<?>, TreeMap<Long, Object>> rings = Collections.synchronizedMap(new WeakHashMap<List<?>, TreeMap<Long, Object>>());

	@Override
	public ProducerModel routeProducer(SubjectModel subjectModel, MsgFMessage message, String key) {
		return (ProducerModel) route(subjectModel.getProducerModels(), key);
	}

	@Override
	public ConsumerModel routeConsumer(SubjectModel subjectModel, MsgFMessage message, String key) {
		return (ConsumerModel) route(subjectModel.getConsumerModels(), key);
	}

	private Object route(List<?> models, String key) {
		TreeMap<Long, Object> ring = rings.get(models);
		if (ring == null) {
			ring = new TreeMap<Long, Object>();
			for (Object model : models) {
				for (int i = 0; i < VIRTUAL_NODES; i++) {
					// Points that collide overwrite each other, so the later model in the list
					// owns that point.
					ring.put(hash(model + "#" + i), model);
				}
			}
			rings.put(models, ring);
		}
		// Example: with points at 100, 500 and 900, a key hashing to 600 goes to 900. A key
		// hashing to 950 finds no ceiling and wraps to 100.
		Map.Entry<Long, Object> node = ring.ceilingEntry(hash(key));
		return (node == null ? ring.firstEntry() : node).getValue();
	}

	/**
	 * CRC32 of the UTF-8 bytes, a value from 0 to 4294967295; a null key fails here at getBytes.
	 */
	private static long hash(String key) {
		CRC32 crc32 = new CRC32();
		crc32.update(key.getBytes(StandardCharsets.UTF_8));
		return crc32.getValue();
	}
}
