package GalviLin;

/**
 * A request context that carries the settings of its connection.
 */
interface Connection3 {

    /**
     * The connection's ConnectionInfo.
     */
    Object getConnectionInfo();
}
