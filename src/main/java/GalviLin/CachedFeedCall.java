package GalviLin;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Operation that replays a saved feed from the memory or disk cache.
 */
public class CachedFeedCall implements Operation {
    private String suffix = "";
    private String baseUrl = ""; //base url for the feed. requires suffix for a complete URL.
    private String fullUrl;

    public CachedFeedCall(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Writes the items of the saved feed to the render context.
     *
     * @param rc The render context of the current execution flow.
     * @throws RenderException Thrown when the URL is not a saved feed URL or the feed is not found.
     */
    @Override
    public void load(RenderContext rc, boolean headerOnly) throws RenderException {
        // Rebuilt on every load, so a suffix set after construction changes the target.
        fullUrl = baseUrl + suffix;

        String aliasPart = null;
        String connectionString = null;
        String query = "";
        int timeout = 0;

        Vector items = null;
        // indexOf matches the marker anywhere in the URL. The memory form is checked first.
        if (fullUrl.indexOf("rsbcache://local/mem/") != -1) {
            // we are dealing with a mem cache entry
            items = (Vector) rc.savedFeeds.get(fullUrl);
        } else if (fullUrl.indexOf("rsbcache://local/disk/") != -1) {
            // we are dealing with a disk save entry
            String cacheFile = fullUrl.substring("rsbcache://local/disk/".length());
            int cacheMode = FeedCache.MODE_FILE;
            String baseDir = (String) rc.baseDirs.peek();
            // The name is decoded before the path check, so encoded ".." segments are checked in
            // decoded form.
            String cacheName = RsbUtils.urlDecode(cacheFile);
            checkCachePath(baseDir, cacheName);
            FeedCache cache = new FeedCache(baseDir, cacheName);
            // The file is read under the base folder.
            cache.cacheFile = new File(baseDir == null || baseDir.length() == 0 ? "." : baseDir, cacheName).getPath();
            cache.cacheMode = cacheMode;
            cache.updateMode = FeedCache.MODE_REFRESH;
            cache.refresh(rc);
            items = cache.getItems();
        } else {
            throw new RenderException("rsb:saved_feed", "The URL specified '" + fullUrl + "', is not a valid RSSBus saved feed URL.");
        }
        // An empty item list writes nothing and is not an error. A missing list is an error.
        if (items != null) {
            if (items.size() > 0) {
                DataNode parent = rc.getInfoNode();
                DataNode node = rc.getCurrentItem();

                // The first item goes to the parent node.
                DataNode colSpec = (DataNode) items.get(0);

                // Item 0 only fills the info node, and data items start at index 1.
                parent.copyFrom(colSpec, true);
                // copy data to a new derived node and append it to the return parent.
                for (int i = 1; i < items.size(); i++) {
                    DataNode item = (DataNode) items.get(i);
                    // The same node is reused for every item, so it is cleared to stop fields of
                    // the previous item carrying over.
                    node.clear();
                    node.copyFrom(item, true);
                    rc.pushItem(node);
                }
            }
        } else {
            throw new RenderException("rsb:saved_feed", "The feed '" + fullUrl + "' is not one of the saved feeds.");
        }
    }

    /**
     * Canonical paths resolve ".." and links. Path.startsWith compares whole name elements, so
     * "/base2" is not inside "/base". An empty base means the current directory.
     */
    private void checkCachePath(String baseDir, String name) throws RenderException {
        boolean inside;
        try {
            File base = new File(baseDir == null || baseDir.length() == 0 ? "." : baseDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            inside = target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside. It gets the same message as a
            // missing feed.
            inside = false;
        }
        if (!inside) {
            throw new RenderException("rsb:saved_feed", "The feed '" + fullUrl + "' is not one of the saved feeds.");
        }
    }

    /**
     * Info is not available for cached calls.
     *
     * @param rc The render context of the current execution flow.
     * @return never returns normally
     * @throws RenderException always
     */
    @Override
    public OperationInfo getInfo(RenderContext rc) throws RenderException {
        throw new RenderException("info_not_available", "Info is not available for cached calls.");
    }
}
