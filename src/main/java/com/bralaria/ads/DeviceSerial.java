/*
 * getSerial returns the same constant string on every call, whatever the device.
 */
package com.bralaria.ads;

public class DeviceSerial {

	public String getSerial() {
		String serial = "000000000000000";

		return serial;

	}
}
