/*
 * Holds the table from thread name to class name that ThreadManager reads. It is filled once from
 * thread.properties when the class is first initialized.
 */
package com.alvebex.vsme.engine.common.thread;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程开启列表，程序启动的时候根据其中的配置名称找到对应的线程类运行起来。
 */
class ThreadMap {

	private static final Logger log = LoggerFactory.getLogger(ThreadMap.class);
	
	/**
	 * Written only by the static block below and read afterwards.
	 */
	private static HashMap<String, String> tMap = new HashMap<String, String>(10);

	/**
	 * 从classpath下的thread.properties加载线程列表，每行：线程名称=线程类全名；没有该文件则不启动线程
	 */
	static {
		try (InputStream in = ThreadMap.class.getClassLoader().getResourceAsStream("thread.properties")) {
			if (null != in) {
				Properties props = new Properties();
				props.load(in);
				for (String thName : props.stringPropertyNames()) {
					// Values are trimmed, so trailing spaces after a class name do not break
					// Class.forName.
					tMap.put(thName, props.getProperty(thName).trim());
				}
			}
		} catch (IOException e) {
			log.error("load thread.properties failed.", e);
		}
	}

	public static String getThreadClassName(String thName){
		if((null == thName) || ("".equals(thName))){
			return null;
		}
		// Returns null for a name that is not in the file.
		return tMap.get(thName);
	}

	public static Set<String> getAllThreadName(){
		// Returns HashMap's live key view, not a copy.
		return tMap.keySet();
	}
}
