/*
 * Event with no fields; subscribers react to its type alone.
 */
package com.bralaria.wifienhance.otto;

public class RefreshLevelEvent {
	/**
	 * 改变强度条消息
	 */
	public RefreshLevelEvent() {
	}
}
