package com.alvebex.vsme.engine.common.thread;

import java.util.HashMap;
import java.util.Set;

/**
 * 线程开启列表，程序启动的时候根据其中的配置名称找到对应的线程类运行起来。
 */
class ThreadMap {
	
	/**
	 * Maps a thread name to the fully qualified name of its AbstractThread class.
	 */
	private static HashMap<String, String> tMap = new HashMap<String, String>(10);

	public static String getThreadClassName(String thName){
		if((null == thName) || ("".equals(thName))){
			return null;
		}
		return tMap.get(thName);
	}

	public static Set<String> getAllThreadName(){
		// Returns the live key set, not a copy.
		return tMap.keySet();
	}
}
