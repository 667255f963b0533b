/*
 * Holds two process-wide flags, both false at start and shared through their getters, and sets the
 * default for the config path property.
 */
package com.ai.aif.msgframe.common.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 配置中心(amber)回调的状态及环境配置
 */
public final class AmberUtil {

	private static final AtomicBoolean ISCONSUMED = new AtomicBoolean(false);
	private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

	private AmberUtil() {
	}

	public static AtomicBoolean getIsconsumed() {
		return ISCONSUMED;
	}

	public static AtomicBoolean getInitialized() {
		return INITIALIZED;
	}

	/** 未设置msgframe.config.path时取默认配置文件msgframe.xml，即{msgframe.config.path}所指的文件 */
	public static void initEnvironmentConfig() {
		// Blank means null, empty or whitespace only, so a property made only of spaces is
		// replaced too.
		if (StringUtils.isBlank(System.getProperty("msgframe.config.path"))) {
			System.setProperty("msgframe.config.path", "msgframe.xml");
		}
	}
}
