package GalviLin;

import java.util.Hashtable;

/**
 * The connection property lists of each platform. The names follow the cache properties each
 * list declares: jdbc has CacheDriver and the pooling properties, ado has CacheProvider, odbc
 * has neither.
 */
class PlatformProperties {
    static final Hashtable PLATFORMS = new Hashtable();

    static {
        PLATFORMS.put("jdbc", new ConnectionPropertyMetadata());
        PLATFORMS.put("ado", new ConnectionPropertyList());
        PLATFORMS.put("odbc", new ConnectionProperties());
    }

    /**
     * A cursor over the properties of the platform (any letter case), or null for an unknown one.
     */
    public static PropertyCursor loadConnectionProperties(String platform) {
        PropertyProvider provider = (PropertyProvider) PLATFORMS.get(platform.toLowerCase());
        return provider == null ? null : new PropertyCursor(provider.getProperties());
    }

    /**
     * The properties of the default platform (jdbc) by position.
     */
    public static ConfigStore getConfigStore() {
        return new ConfigStore(((PropertyProvider) PLATFORMS.get("jdbc")).getProperties());
    }
}
