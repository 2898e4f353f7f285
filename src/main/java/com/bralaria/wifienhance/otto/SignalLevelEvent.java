/*
 * Event carrying the real signal level, the enhanced level and network availability, and deriving
 * an enhanced flag from the two levels.
 */
package com.bralaria.wifienhance.otto;

public class SignalLevelEvent {
	public SignalLevelEvent(int signalLevel, int fantasyLevel,
			Boolean isNetWOrkAvailable) {
		this.signalLevel = signalLevel;
		this.fantasyLevel = fantasyLevel;
		this.isNetWorkAvailable = isNetWOrkAvailable;
		// 是否提速完毕，应当增强后的强度和真实强度相等
		this.isEnhanced = (signalLevel == fantasyLevel && signalLevel != 0);
	}

	public int signalLevel, fantasyLevel;
	public Boolean isNetWorkAvailable;
	/**
	 * Set once in the constructor: true for levels 3 and 3, false for 0 and 0 or for 3 and 4.
	 */
	public boolean isEnhanced;

	@Override
	public String toString() {
		return "[isNetWorkAvailable=" + isNetWorkAvailable + ",isEnhanced="
				+ isEnhanced + "]";
	}
}
