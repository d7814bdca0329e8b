package com.alvebex.vsme.engine.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 获取线程池
 */
public class ThreadPool {

	private static ExecutorService cachedThreadPool = null;
	
	/**
	 * Creates the shared pool lazily under the class lock, so every caller gets one 100-thread
	 * fixed pool.
	 */
	public synchronized static ExecutorService getPool(){
		if(null == cachedThreadPool){
			cachedThreadPool = Executors.newFixedThreadPool(100);
		}
		return cachedThreadPool;
	}
	
	public static void execute(Runnable command){
		getPool().execute(command);
	}
}
