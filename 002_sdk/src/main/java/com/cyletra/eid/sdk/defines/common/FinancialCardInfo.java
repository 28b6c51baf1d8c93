/*
 * Holds whether a payment application was found and of which card type. reset() puts both back to
 * the unset state, false and null, so getCardType() returns null until setCardType is called.
 */
package com.cyletra.eid.sdk.defines.common;

/**
 * Whether the card holds a payment application, and of which kind.
 */
public class FinancialCardInfo {
	public enum CardType {
		TYPE_DEBIT_CARD, TYPE_CREDIT_CARD, TYPE_SEMI_CREDIT_CARD, TYPE_CASH_CARD
	}

	private boolean isOK = false;
	private CardType cardType = null;

	public void reset() {
		this.isOK = false;
		this.cardType = null;
	}

	public void setIsOK(boolean isOK) {
		this.isOK = isOK;
	}

	public boolean isOK() {
		return this.isOK;
	}

	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}

	public CardType getCardType() {
		return this.cardType;
	}
}
