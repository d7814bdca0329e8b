/*
 * Shares one lazily created fixed pool of 100 threads among all callers.
 */
package com.alvebex.vsme.engine.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 获取线程池
 */
public class ThreadPool {

	private static ExecutorService threadPool = null;
	
	public synchronized static ExecutorService getPool(){
		if(null == threadPool){
			// Created on the first call while holding the class lock; tasks beyond 100 wait in the
			// pool's queue.
			threadPool = Executors.newFixedThreadPool(100);
		}
		return threadPool;
	}
	
	public static void execute(Runnable command){
		getPool().execute(command);
	}
}
