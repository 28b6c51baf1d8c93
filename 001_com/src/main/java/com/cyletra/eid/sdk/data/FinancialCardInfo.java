package com.cyletra.eid.sdk.data;

/**
 * Payment application of the card as the old stack fills it: the card type by its number and the
 * card number.
 */
public class FinancialCardInfo extends com.cyletra.eid.sdk.defines.common.FinancialCardInfo {
	private String cardNo;

	/**
	 * 1 semi-credit, 2 debit, 3 credit, 4 cash; any other number leaves the type unchanged.
	 */
	public void setCardType(int type) {
		switch (type) {
		case 1:
			setCardType(CardType.TYPE_SEMI_CREDIT_CARD);
			break;
		case 2:
			setCardType(CardType.TYPE_DEBIT_CARD);
			break;
		case 3:
			setCardType(CardType.TYPE_CREDIT_CARD);
			break;
		case 4:
			setCardType(CardType.TYPE_CASH_CARD);
			break;
		default:
			break;
		}
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
}
