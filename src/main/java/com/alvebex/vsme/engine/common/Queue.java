/*
 * A first-in-first-out buffer that can be shared between threads, backed by a LinkedList. Every
 * method that reads or changes the list is synchronized on the Queue instance, so producers
 * calling offer, add or addAll and consumers calling poll or peek see a consistent list. poll and
 * peek return null when the queue is empty instead of throwing.
 */
package com.alvebex.vsme.engine.common;

import java.util.LinkedList;
import java.util.List;

/**
 * 先进先出队列
 *
 */
public class Queue<T> {

	/**
	 * Created in both constructors and only touched inside synchronized methods; no accessor
	 * exposes it.
	 */
	private LinkedList<T> queue = null;
	private String queueName;

	public Queue() {
		queue = new LinkedList<T>();
	}
	
	public Queue(String queueName){
		queue = new LinkedList<T>();
		this.queueName = queueName;
	}

	public synchronized void offer(T obj) {
		queue.addLast(obj);
	}

	public synchronized void add(T obj){
		queue.addLast(obj);
	}

	/**
	 * The whole list is appended under one lock hold, because the lock is reentrant for the nested
	 * add calls, so no poll can interleave halfway through.
	 */
	public synchronized void addAll(List<T> list){
		for(T t : list){
			add(t);
		}
	}

	/**
	 * Puts an element back at the head, so it is the next one poll returns.
	 */
	public synchronized void addFirst(T obj){
		queue.addFirst(obj);
	}

	/**
	 * The isEmpty check keeps removeFirst from throwing NoSuchElementException on an empty list;
	 * callers must treat null as "nothing queued", which also makes a stored null element look the
	 * same.
	 */
	public synchronized T poll() {
		if (isEmpty()) {
			return null;
		}
		return queue.removeFirst();
	}

	public synchronized T peek(){
		if(isEmpty()){
			return null;
		}
		return queue.getFirst();
	}

	public synchronized void clear() {
		queue.clear();
	}

	public synchronized boolean isEmpty() {
		return queue.isEmpty();
	}

	public synchronized int size() {
		return queue.size();
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	
	
}
