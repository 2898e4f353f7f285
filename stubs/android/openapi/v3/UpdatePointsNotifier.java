/*
 * Stand-in for the listener of the offer-wall ad SDK (AppConnect), as its callers use it.
 */
package android.openapi.v3;

public interface UpdatePointsNotifier {

	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
