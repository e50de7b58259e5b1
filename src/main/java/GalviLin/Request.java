package GalviLin;

/**
 * A request that an operation serves.
 */
public interface Request {
}
