/*
 * Creates objects by class name through the no-argument constructor and caches each one. The
 * synchronized method stops concurrent callers from creating two instances for the same name.
 */
package com.ai.aif.msgframe.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 按类名创建对象，每个类名只创建一个实例
 */
public final class ObjectInstanceLoaderHelper {

	private static final Map<String, Object> INSTANCES = new HashMap<String, Object>();

	private ObjectInstanceLoaderHelper() {
	}

	public static synchronized Object getCacheObjectByClassName(String className) throws Exception {
		Object instance = INSTANCES.get(className);
		if (instance == null) {
			// If loading or construction throws, nothing is cached and the next call tries again.
			instance = Class.forName(className).newInstance();
			INSTANCES.put(className, instance);
		}
		return instance;
	}
}
