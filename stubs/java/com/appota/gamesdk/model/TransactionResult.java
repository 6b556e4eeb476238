// Stand-in for the Appota SDK's result of a payment.
package com.appota.gamesdk.model;

public class TransactionResult {
	public String transactionId;
}
