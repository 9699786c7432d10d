// Stands in for one operation of the bank's mobile-banking web service (test server, not part of the app).
package bankserver;

public interface Handler {
	Reply handle(Request r) throws Exception;
}
