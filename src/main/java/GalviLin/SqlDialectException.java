package GalviLin;

import java.sql.SQLException;

/**
 * Raised by a {@link SqlDialect} when it cannot be built or cannot open a connection. It is an
 * {@link SQLException}, checked like the JDBC calls it stands beside.
 */
public class SqlDialectException extends SQLException {

    public SqlDialectException(String message) {
        super(message);
    }
}
