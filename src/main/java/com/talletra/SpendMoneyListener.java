/*
 * Callback for a spend request: the amount, or error text.
 */
package com.talletra;

public interface SpendMoneyListener {
	public abstract void spendMoneySuccess(long moneyAmount);
	public abstract void spendMoneyFailed(String error);
}
