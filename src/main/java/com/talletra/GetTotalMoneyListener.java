/*
 * Callback for reading a user's total: user id and total, or error.
 */
package com.talletra;

public interface GetTotalMoneyListener
{
	public abstract void getTotalMoneySuccessed(String user_id,long totalMoney);
	public abstract void getTotalMoneyFailed(String error);
}
