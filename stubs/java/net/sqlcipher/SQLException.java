// Stand-in for SQLCipher for Android (its .aar needs native code not available here): the database
// error the called API throws.
package net.sqlcipher;

public class SQLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
