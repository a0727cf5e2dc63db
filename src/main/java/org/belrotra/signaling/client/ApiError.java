/*
 * Exception carrying a category, a detail and a numeric code; the message joins all four parts, so
 * ("http", "post", 404, "Not Found") reads "http post: 404 Not Found". Only the code has a getter.
 */
package org.belrotra.signaling.client;

public class ApiError extends Exception {
    public ApiError(String category, String detail, int code, String message) {
        super(category + " " + detail + ": " + Integer.toString(code) + " " + message);
        this.category = category;
        this.detail = detail;
        this.code = code;
    }

    private String category;
    private String detail;
    private int code;

    public int getCode() { return code; }
}
