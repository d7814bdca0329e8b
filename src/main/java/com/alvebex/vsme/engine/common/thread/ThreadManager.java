/*
 * Starts and watches the named worker threads listed by ThreadMap. The constructor starts a
 * monitor thread that creates each configured AbstractThread subclass by reflection and stores it
 * by name in threadContainer. Every 30 seconds it restarts any stored thread that is no longer
 * alive. stopThread and stopAllThread ask threads to stop and remove them from the container, so
 * the monitor does not restart them. stopRequest ends the monitor loop, at the latest after its
 * current sleep. Changes to threadContainer happen under that map's own lock.
 */
package com.alvebex.vsme.engine.common.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadManager {

	private static final Logger log = LoggerFactory.getLogger(ThreadManager.class);

	private HashMap<String, Thread> threadContainer = new HashMap<String, Thread>();

	private Thread monitorThread;
	/**
	 * Read by the monitor loop once per 30-second cycle; cleared by stopRequest.
	 */
	private volatile boolean isRun = true;
	
	public ThreadManager(){
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					runWork();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		};
		monitorThread = new Thread(r);
		monitorThread.start();
	}
	
	private void runWork(){
		String thClazzName = null;
		Thread curThread = null;
		// 获取所有线程的名称和类名称
		Set<String> kSet = ThreadMap.getAllThreadName();
		for (String thName : kSet) {
			thClazzName = ThreadMap.getThreadClassName(thName);
			curThread = runTh(thName, thClazzName);
			// A name with a missing or unloadable class is never put into the container, so watch
			// never retries it.
			if(null == curThread){
				continue;
			}
			synchronized (threadContainer) {
				threadContainer.put(thName, curThread);
			}
		}
		
		while(isRun){
			try {
				Thread.sleep(30000L);
			} catch (InterruptedException e) {
				// An interrupt is only logged; the loop goes on, and only isRun becomes false ends
				// it.
				log.error(e.getMessage(), e);
			}
			synchronized (threadContainer) {
				watch();
			}
		}
	}

	/**
	 * 观察线程是否处于活动状态，如果有返回false则说明该线程不再存活
	 */
	private void watch() {
		// 获取所有线程的名称和类名称
		Set<Map.Entry<String, Thread>> set = threadContainer.entrySet();
		// 线程容器
		Map<String, Thread> tempMap = new HashMap<String, Thread>();
		String thName = null;
		Thread currentThread = null;
		// runWork holds the lock of threadContainer, so stopThread cannot change it during the
		// iteration; restarted threads are collected in tempMap and merged afterwards.
		for(Map.Entry<String, Thread> e : set) {
			thName = e.getKey();
			currentThread = e.getValue();
			// Null values come from restarts that failed in an earlier pass; they are retried on
			// every pass.
			if((null != currentThread) && (currentThread.isAlive())){
				continue;
			}
			// 重新运行该线程
			currentThread = runTh(thName, ThreadMap.getThreadClassName(thName));
			// 放入容器
			tempMap.put(thName, currentThread);
		}
		if(!tempMap.isEmpty()){
			synchronized (threadContainer) {
				threadContainer.putAll(tempMap);
			}
		}
	}

	/**
	 * 运行线程
	 * @param thName
	 * @param thClazzName
	 * @return Thread
	 */
	private Thread runTh(String thName, String thClazzName) {
		AbstractThread aThread = null;
		if(null == thName || "".equals(thName)){
			return null;
		}
		if(null == thClazzName || "".equals(thClazzName)){
			return null;
		}
		try {
			// newInstance calls the public no-argument constructor, so the new thread's threadName
			// stays null. A class that cannot be loaded or cast lands in the catch block and
			// yields null.
			aThread = (AbstractThread) Class.forName(thClazzName).newInstance();
		} catch (Exception e) {
			log.error("start thread "+ thName +" fialed.", e);
			return null;
		}
		aThread.start();
		return aThread;
	}

	/**
	 * 请求停止线程监控
	 */
	public void stopRequest(){
		this.isRun = false;
	}

	/**
	 * 根据线程名称，停止线程
	 * @param thName 线程名称
	 */
	public void stopThread(String thName){
		if(null == thName || "".equals(thName)){
			return;
		}
		AbstractThread aThread = null;
		synchronized (threadContainer) {
			// Removing the thread before asking it to stop keeps watch from restarting it when it
			// ends.
			aThread = (AbstractThread) threadContainer.remove(thName);
		}
		if(null == aThread){
			return;
		}
		// Only signals the thread; it does not wait for the thread to finish.
		aThread.stopRequest();
	}
	
	public void stopAllThread(){
		// 获取所有线程的名称和类名称
		Set<Map.Entry<String, Thread>> set = threadContainer.entrySet();
		AbstractThread currentThread = null;
		synchronized (threadContainer) {
			for (Map.Entry<String, Thread> e : set) {
				currentThread = (AbstractThread) e.getValue();
				if(null == currentThread){
					continue;
				}
				currentThread.stopRequest();
			}
			// 与stopThread相同，移出容器，监控不再重启
			threadContainer.clear();
		}
	}
}
