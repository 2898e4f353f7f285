/*
 * Callback for an ad account lookup: user id and total, or error text.
 */
package com.talletra;

public interface GetADAcountListener {
	public abstract void getADAcountSuccessed(String user_id,long totalMoney);
	public abstract void getADAcountFailed(String error);
}
