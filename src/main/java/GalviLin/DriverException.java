package GalviLin;

import java.sql.SQLException;

/**
 * An error of the data layer, with its category and code, that JDBC callers receive as an
 * SQLException.
 */
public class DriverException extends RuntimeException {
    private final int category;
    private final String code;

    public DriverException(int category, String code, String message) {
        super(message);
        this.category = category;
        this.code = code;
    }

    public DriverException(int category, String code, String message, Throwable cause) {
        super(message, cause);
        this.category = category;
        this.code = code;
    }

    public SQLException toSQLException() {
        return new SQLException(getMessage(), null, getCause());
    }
}
