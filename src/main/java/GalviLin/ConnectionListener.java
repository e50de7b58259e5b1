package GalviLin;

/**
 * Told of the events of a connection.
 */
interface ConnectionListener {
}
