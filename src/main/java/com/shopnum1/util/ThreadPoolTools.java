/*
 * Lazily creates one shared instance holding one single-thread executor. Both getters are
 * synchronized, so concurrent first calls still get the same objects, and submitted tasks run one
 * at a time in submission order.
 */
package com.shopnum1.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局共用的线程池
 */
public class ThreadPoolTools {

	private static ThreadPoolTools instance;
	private ExecutorService singleThreadExecutor;

	public static synchronized ThreadPoolTools getInstance() {
		if (instance == null) {
			instance = new ThreadPoolTools();
		}
		return instance;
	}

	public synchronized ExecutorService getSingleThreadExecutor() {
		if (singleThreadExecutor == null) {
			singleThreadExecutor = Executors.newSingleThreadExecutor();
		}
		return singleThreadExecutor;
	}
}
