/*
 * Contract for business handlers: process receives one message string and returns a boolean
 * result.
 */
package com.alvebex.vsme.engine.common;

/**
 * 抽象业务处理类
 *
 */
public abstract class AbstractBizHandle {

	public abstract boolean process(String msg);
}
