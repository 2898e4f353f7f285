/*
 * Event whose only payload is the isEnhanced flag.
 */
package com.bralaria.wifienhance.otto;

public class EnhancedEvent {
	public boolean isEnhanced;

	public EnhancedEvent(boolean isEnhanced) {
		this.isEnhanced = isEnhanced;
	}
}
