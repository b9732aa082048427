/*
 * Checked exception whose message carries a transport failure code.
 * Checked failure for a pilot request, carrying status, code, retry delay and an optional result;
 * its message is pilot_request_failed, except that the String constructor uses the code as the
 * message.
 */
package app.pilot;

public class TransportException extends Exception {
  public final int status;
  public final String safeCode;
  public final long retryAfter;
  public final TransportResult result;

    public TransportException(String code) {
        super(code);
        this.status = 0; this.safeCode = code; this.retryAfter = 0L; this.result = null;
    }
  public TransportException(int status, String safeCode) { this(status, safeCode, 0L, null); }
  public TransportException(int status, String safeCode, long retryAfter) { this(status, safeCode, retryAfter, null); }

  // Бит 4 в defaults означает retryAfter по умолчанию (0).
  public TransportException(int status, String safeCode, long retryAfter, int defaults) {
    // Example: defaults 6 forces retryAfter to 0, while defaults 2 keeps it. Result is always null
    // here.
    this(status, safeCode, (defaults & 4) != 0 ? 0L : retryAfter, null);
  }
  public TransportException(int status, String safeCode, long retryAfter, TransportResult result) { super("pilot_request_failed"); this.status = status; this.safeCode = safeCode; this.retryAfter = retryAfter; this.result = result; }
  public String getSafeCode() { return safeCode; }
  public int getStatus() { return status; }
}
