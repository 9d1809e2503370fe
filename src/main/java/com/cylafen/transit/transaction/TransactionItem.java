/*
 * One line of a Transaction: the purchasable, its quantity and its USD amount.
 */
package com.cylafen.transit.transaction;

public final class TransactionItem {
	public Purchasable purchasable;
	public int quantity;
	public double usd;
}
