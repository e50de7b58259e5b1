package GalviLin;

/**
 * Maps the column names of a query to the names the database knows them by.
 */
public interface SqlNameMapper {

    String mapName(String name);
}
