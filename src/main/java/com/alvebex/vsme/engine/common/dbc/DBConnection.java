/*
 * Wraps a JDBC Connection given at construction and hands back that same object from its getter.
 */
package com.alvebex.vsme.engine.common.dbc;

import java.sql.Connection;

/**
 * 任务使用的数据库连接
 *
 */
public class DBConnection {
	/**
	 * 数据库连接
	 */
	private Connection connection = null;

	public DBConnection(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}
}
