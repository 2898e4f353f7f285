package com.bralaria.ads;

public class DeviceSerialProvider {
	/* 将此方法修改为返回设备中的 Serial 序列号。 */
	/***************Modify this method to return the Serial Number on your device.*/
	public String getSerial() {
		// Returns the same fixed string on every device.
		return "000000000000000";
	}
}
