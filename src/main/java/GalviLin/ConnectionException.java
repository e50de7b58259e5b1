/*
 * Models a failed connection attempt: both constructors pass the fixed value 4 to DriverException,
 * and the JDBC conversion turns the exception into a transient SQL exception with SQLSTATE 08001.
 */
package GalviLin;

import java.sql.SQLException;
import java.sql.SQLTransientException;

// The class used for exceptions regarding connections.  See the DriverException class.
public class ConnectionException extends DriverException {

    private static final String sqlState = "08001";
    private static final String failureMessage =
        "The application requester is unable to establish the connection.";

    public ConnectionException(String code, String message) {
        super(4, code, message);
    }

    public ConnectionException(String code, String message, Throwable innerException) {
        super(4, code, message, innerException);
    }

    @Override
    public SQLException toSQLException() {
        // SQLTransientException tells JDBC callers that a retry may succeed, and it keeps this
        // exception's message and cause.
        return new SQLTransientException(this.getMessage(), sqlState, this.getCause());
    }
}
