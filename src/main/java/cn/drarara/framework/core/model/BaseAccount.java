/*
 * Mutable account record with name, password and operator ID, exposed through setters only; every
 * field starts as null.
 */
package cn.drarara.framework.core.model;

/**
 * 用户帐号
 */
public class BaseAccount {
	private String name;//用户名
	private String password;//密码
	private String operatorId;//操作员ID

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}
}
