package com.bralaria.ads;

/**
 * Callbacks arrive on OffersManager's background threads, not on the main thread.
 */
public interface HiNotifier {
	/**
	 * getUpdatePoints updates points after the points request succeeds
	 * 
	 * @param pointsBalance current user points balance
	 * 
	 */
	abstract void getUpdatePoints(int pointsBalance);

	/**
	 * getUpdatePointsFailed updates when update points fails
	 * 
	 * @param error error string
	 * 
	 */
	abstract void getUpdatePointsFailed(String error);
	/**
	 * getUpdatePoints updates points balance and points earned
	 * 
	 * @param pointsBalance current user points balance
	 * @param pointsEarned
	 * 
	 */
	abstract void getUpdatePoints(int pointsBalance, int pointsEarned);
}
