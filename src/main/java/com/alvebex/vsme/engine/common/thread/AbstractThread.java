/*
 * Base class for worker threads: run() only calls doHandle, and stopRequest only clears the
 * volatile isRun flag, so a subclass stops when its doHandle returns.
 */
package com.alvebex.vsme.engine.common.thread;

public abstract class AbstractThread extends Thread {

	private String threadName;
	
	// 关闭请求标识
	public volatile boolean isRun = true;

	public AbstractThread(){
		super();
	}

	public AbstractThread(String name){
		super(name);
		this.threadName = name;
	}
	
	public String getThreadName() {
		return threadName;
	}
	
	/**
	 * 请求线程关闭方法
	 */
	public void stopRequest(){
		isRun = false;
	}
	
	@Override
	public void run(){
		doHandle();
	}
	
	public abstract void doHandle();
}
