/*
 * Tests MetadataCache and ValueBag. A read returns null when the load state can't vouch for the
 * answer, leaving the caller to ask the server, and returns a list, possibly empty, when the state
 * is Full. Schema and table names match regardless of quotes, brackets and case. Dropping entries
 * lowers the state.
 */
package GalviLin;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;

import GalviLin.Metadata.LoadState;
import GalviLin.Metadata.ObjectType;

public class MetadataCacheTest {

    @Test
    public void cachesSchemasAndTheirTablesByNormalizedName() throws Exception {
        MetadataCache cache = new MetadataCache(null, null);
        cache.put(ObjectType.Schemas, null, "Sales", new SchemaInfo(null, "Sales", null));
        // The quoted upper-case schema name is filed under the same schema as "Sales".
        cache.put(ObjectType.Tables, "\"SALES\"", "Orders", "orders-meta");
        // not all schemas are known yet, but the one asked is
        assertNull(cache.read(ObjectType.Schemas, null, null, null));
        assertEquals("Sales", ((SchemaInfo) cache.read(ObjectType.Schemas, "sales", null, null).get(0)).name);
        // the tables of the schema are only partly known: a hit is served, a miss goes to the server
        cache.setTables("sales", null, LoadState.Partial);
        // Brackets and case are ignored here as well.
        assertEquals("orders-meta", cache.read(ObjectType.Tables, "sales", "[orders]", null).get(0));
        assertNull(cache.read(ObjectType.Tables, "sales", "lines", null));
        cache.setTables(null, null, LoadState.Full);
        // Once the state is Full, a miss means the table does not exist, so the result is an empty
        // list rather than null.
        assertEquals(0, cache.read(ObjectType.Tables, "sales", "lines", null).size());
        // a table dropped from the cache makes it partial again
        cache.apply(ObjectType.Tables, "Sales", "orders");
        assertNull(cache.read(ObjectType.Tables, "sales", "orders", null));
        // a schema not cached: nothing to drop
        cache.apply(ObjectType.Tables, "hr", "staff");
        // Setting the state directly to Full makes the list of all schemas answerable.
        cache.state = LoadState.Full;
        assertEquals(1, cache.read(ObjectType.Schemas, null, null, null).size());
        // hr has no entry, so its tables are unknown.
        assertNull(cache.read(ObjectType.Tables, "hr", null, null));
        // Applying Schemas with no names clears the whole cache and returns it to Empty.
        cache.apply(ObjectType.Schemas, null, null);
        assertEquals(LoadState.Empty, cache.state);
        assertNull(cache.read(ObjectType.Schemas, "sales", null, null));
    }

    @Test
    public void aBagAnswersOnlyWhatItsStateVouchesFor() {
        ValueBag bag = new ValueBag("tables");
        bag.put("A", "1");
        // "A" and "a" are the same key, so the second put replaces the first and the result is
        // [2].
        bag.put("a", "2");
        assertEquals("[2]", bag.getValues("A").toString());
        // A null key asks for every value, and that needs a Full state.
        assertNull(bag.getValues(null));
        assertNull(bag.getValues("b"));
        bag.status = Metadata.LoadState.Full;
        assertEquals("[2]", bag.getValues(null).toString());
        assertEquals(0, bag.getValues("b").size());
        // Removing one key turns Full into Partial, and removing with null empties the bag.
        bag.remove("a");
        assertEquals(Metadata.LoadState.Partial, bag.status);
        assertNull(bag.getValues("a"));
        bag.remove(null);
        assertEquals(Metadata.LoadState.Empty, bag.status);
    }
}
