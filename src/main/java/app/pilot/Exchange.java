/*
 * Immutable holder for one server exchange: status, raw body bytes, a date value, a cookie string
 * and a retry-after value, with value-style hashing and printing.
 */
package app.pilot;

public final class Exchange {
  public Exchange(int status, byte[] body, long date, String cookie, long retryAfter) {
    this.status = status;
    this.body = body;
    this.date = date;
    this.cookie = cookie;
    this.retryAfter = retryAfter;
  }

  public final int status; public final byte[] body; public final long date; public final String cookie; public final long retryAfter;
@Override public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof Exchange)) return false;
    Exchange that = (Exchange) other;
    return this.status == that.status && java.util.Arrays.equals(this.body, that.body) && this.date == that.date && java.util.Objects.equals(this.cookie, that.cookie) && this.retryAfter == that.retryAfter;
  }
  /**
   * Combines the fields in declaration order with the usual 31 multiplier. The body is hashed by
   * content, and a null cookie counts as 0.
   */
  @Override public int hashCode() {
    int result = 0;
    result = 31 * result + Integer.hashCode(status);
    result = 31 * result + java.util.Arrays.hashCode(body);
    result = 31 * result + Long.hashCode(date);
    result = 31 * result + (cookie == null ? 0 : cookie.hashCode());
    result = 31 * result + Long.hashCode(retryAfter);
    return result;
  }

  @Override public String toString() {
    StringBuilder result = new StringBuilder("Exchange(");
    result.append("status=").append(status).append(", ");
    // The body prints as its decimal byte list, so large bodies make long log lines.
    result.append("body=").append(java.util.Arrays.toString(body)).append(", ");
    result.append("date=").append(date).append(", ");
    result.append("cookie=").append(cookie).append(", ");
    result.append("retryAfter=").append(retryAfter);
    result.append(")");
    return result.toString();
  }
}
