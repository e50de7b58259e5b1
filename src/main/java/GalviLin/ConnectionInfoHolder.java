package GalviLin;

/**
 * A request context that carries the settings of its connection.
 */
interface ConnectionInfoHolder {

    /**
     * The connection's ConnectionInfo.
     */
    Object getConnectionInfo();
}
