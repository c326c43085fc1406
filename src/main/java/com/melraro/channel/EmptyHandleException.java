/*
 * Unchecked exception DTC throws when a call finds its handle zero.
 */
package com.melraro.channel;

/**
 * 句柄为空（未创建或已删除）时调用通道方法抛出。
 */
public class EmptyHandleException extends RuntimeException {

	public EmptyHandleException() {
		super("the handle is empty");
	}
}
