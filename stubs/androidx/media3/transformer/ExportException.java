// Stand-in for Media3 (see README).
package androidx.media3.transformer;

public final class ExportException extends Exception {
    ExportException(String errorCodeName, Throwable cause) { super(errorCodeName, cause); }

    /**
     * Returns the message given to the constructor, unlike Media3, which names the exception's int
     * error code.
     */
    public String getErrorCodeName() { return getMessage(); }
}
