/*
 * Holds a JDBC Statement paired with a human-readable description of its SQL.
 */
package com.alvebex.vsme.engine.common.dbc;

import java.sql.Statement;

public class DBStatement {
	/**
	 * Statement
	 */
	private Statement stmt = null;
	/**
	 * SQL描述
	 */
	private String desc = "";
	
	public DBStatement(){}
	
	public DBStatement(Statement stmt,String desc){
		this.stmt = stmt;
		this.desc = desc;
	}

	public Statement getStmt() {
		return stmt;
	}

	public void setStmt(Statement stmt) {
		this.stmt = stmt;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

}
