// Stands in for the bank web service's reply envelope: body plus the X-MB-Error-* headers (test server).
package bankserver;

public final class Reply {
	// Error codes (values of src/main/res/values/integers.xml).
	public static final int SESSION_EXPIRED = 9101, INVALID_USERNAME_PASSWORD = 9102, ACCT_LOCKED = 9103, LOGIN_FAILED = 9104,
			MFA_MAX_ATTEMPTS = 9105, USERNAME_IS_INVALID = 9108, CALL_CUSTOMER_SERVICE = 9113, WRONG_ACCOUNT = 9114,
			TRANSFER_CE_ERROR = 9115, PAYPEOPLE_ERROR = 9116, STEPUP_MESSAGE_FAILED = 9201, STEPUP_QUESTIONS_FAILED = 9202,
			DEF_UNAVAILABLE = 9010, DEF_GET_TRANSACTIONS = 9012, DEF_GET_MESSAGES = 9014, DEF_DELETE_MESSAGE = 9015,
			DEF_TRANSFER = 9016, DEF_GET_CHECK_IMAGE = 9019,
			TRANSFER_1012 = 1012, TRANSFER_1013 = 1013, TRANSFER_1015 = 1015;

	public final int code;
	public final String message;
	public final String body;
	public String contentType = "text/xml; charset=UTF-8";

	private Reply(int code, String message, String body) {
		this.code = code;
		this.message = message == null ? "" : message;
		this.body = body == null ? "" : body;
	}

	public static Reply ok(String body) {
		return new Reply(0, "", body);
	}

	public static Reply error(int code, String message, String body) {
		return new Reply(code, message, body);
	}

	public static Reply html(String body) {
		Reply r = new Reply(0, "", body);
		r.contentType = "text/html; charset=UTF-8";
		return r;
	}

	/** Thrown anywhere in a handler; the server answers with this error code and message. */
	public static class Failure extends RuntimeException {
		public final int code;

		public Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
