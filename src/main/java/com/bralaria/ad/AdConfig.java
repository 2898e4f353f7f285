/*
 * Holds a single constant: the default channel string, "gfan".
 */
package com.bralaria.ad;

public class AdConfig {

	public static final String DEFAULT_CHANNEL="gfan";

}
