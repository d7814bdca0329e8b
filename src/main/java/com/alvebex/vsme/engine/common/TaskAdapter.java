/*
 * Base for named, configurable jobs that run as a Runnable and can carry a tree of child jobs.
 * Callers inject configuration, a database connection, a Redis cache and an area number through
 * setters, then call init before running. run times the subclass's doTask, logs the duration, then
 * runs each child in insertion order on the same thread. Because each child's run does the same,
 * the whole tree runs depth-first.
 */
package com.alvebex.vsme.engine.common;

import com.alvebex.vsme.engine.common.dbc.DBConnection;
import com.alvebex.vsme.engine.common.redis.RedisCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务适配器
 *
 */
public abstract class TaskAdapter implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(TaskAdapter.class);
	protected String name = "";
	protected Map<String, String> conf = null;
	protected DBConnection dbc = null;
	protected RedisCache mcc = null;
	protected int currArea = 0;
	protected List<TaskAdapter> subTasks = null;
	/**
	 * Text that subclasses may fill during doTask; run places it straight into the completion log
	 * line.
	 */
	protected String stats = "";

	/**
	 * 初始化加载信息
	 *
	 * @throws Exception
	 */
	public abstract void init() throws Exception;

	/**
	 * 任务处理
	 */
	public abstract void doTask();

	@Override
	public void run() {
		log.info("任务[" + getName() + "]开始执行...");
		long st = System.currentTimeMillis();
		this.doTask();
		long et = System.currentTimeMillis();
		log.info("任务[" + getName() + "]执行完成，" + this.stats + "共耗时：" + Tools.getTime(st, et));
		// Children start only after this task's doTask has returned, and each runs synchronously,
		// so a long child delays its later siblings.
		if (null != subTasks && subTasks.size() > 0) {
			String names = "";
			for (TaskAdapter task : subTasks) {
				names = names + task.getName() + ", ";
			}
			// Strips the trailing ", " separator; the size check above guarantees at least one
			// name, so the substring is never negative.
			log.info("开始执行子任务[" + names.substring(0, names.length() - 2) + "]...");
			for (TaskAdapter task : subTasks) {
				task.run();
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getConf() {
		return conf;
	}

	public void setConf(Map<String, String> conf) {
		this.conf = conf;
	}

	public int getCurrArea() {
		return currArea;
	}

	public void setCurrArea(int currArea) {
		this.currArea = currArea;
	}

	public DBConnection getDbc() {
		return dbc;
	}

	public void setDbc(DBConnection dbc) {
		this.dbc = dbc;
	}

	public RedisCache getMcc() {
		return mcc;
	}

	public void setMcc(RedisCache mcc) {
		this.mcc = mcc;
	}

	/**
	 * 添加子任务
	 *
	 * @param task
	 */
	public void addSubTask(TaskAdapter task) {
		// The list is created lazily on the first child, so getSubTasks returns null for a task
		// that never had children.
		if (null == subTasks) {
			subTasks = new ArrayList<TaskAdapter>();
		}
		subTasks.add(task);
	}

	/**
	 * 获取子任务列表
	 *
	 * @return
	 */
	public List<TaskAdapter> getSubTasks() {
		return subTasks;
	}

	/**
	 * 根据任务名获取子任务
	 *
	 * @param taskName
	 * @return
	 */
	public TaskAdapter getSubTask(String taskName) {
		// Null or empty names, or no children at all, give null; otherwise the first child whose
		// name matches exactly is returned.
		if (null != subTasks && taskName != null && !"".equals(taskName)) {
			for (TaskAdapter task : subTasks) {
				if (taskName.equals(task.getName())) {
					return task;
				}
			}
		} else {
			return null;
		}
		return null;
	}
}
