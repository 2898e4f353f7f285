/*
 * Callback for setting a user's total: user id and total, or error.
 */
package com.talletra;

public interface SetTotalMoneyListener
{
	public abstract void setTotalMoneySuccessed(String user_id,long totalMoney);
	public abstract void setTotalMoneyFailed(String error);
}
