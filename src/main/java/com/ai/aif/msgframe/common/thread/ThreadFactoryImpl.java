/*
 * Creates daemon threads named with the prefix plus a counter that starts at 1, for example
 * prefix1, prefix2.
 */
package com.ai.aif.msgframe.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 以prefix加序号命名的守护线程
 */
public class ThreadFactoryImpl implements ThreadFactory {

	private final AtomicLong index = new AtomicLong(0);
	private final String prefix;

	public ThreadFactoryImpl(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, prefix + index.incrementAndGet());
		// Daemon threads do not keep the JVM running at exit.
		thread.setDaemon(true);
		return thread;
	}
}
