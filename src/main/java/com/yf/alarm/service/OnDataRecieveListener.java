package com.yf.alarm.service;

/**
 * Only the first size bytes of buffer hold received data.
 */
public interface OnDataRecieveListener {
	/**
	 * @param buffer 数据缓存区
	 * @param size 收到的数据个数
	 */
	public abstract void onDataReceived(byte[] buffer, int size);
}
