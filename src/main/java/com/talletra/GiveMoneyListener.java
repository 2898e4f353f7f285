/*
 * Callback for a give-money request: the amount, or error text.
 */
package com.talletra;

public interface GiveMoneyListener {
	public abstract void giveMoneySuccess(long moneyAmount);

	public abstract void giveMoneyFailed(String error);
}
