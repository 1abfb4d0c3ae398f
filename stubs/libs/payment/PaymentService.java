// Stand-in for the payment services that the config offers (银联, 快钱, 支付宝): a billing service,
// not rebuilt here. It answers "not paid"; only a test's own call of setPaid changes that.
package payment;

public final class PaymentService {

	private static volatile boolean paid;

	private PaymentService() {
	}

	/** Pays, with the method, the payment that the backend signed; true once paid. */
	public static boolean pay(String method, String signKey) {
		return paid;
	}

	/** For tests: whether the payments that follow go through. */
	public static void setPaid(boolean paid) {
		PaymentService.paid = paid;
	}
}
