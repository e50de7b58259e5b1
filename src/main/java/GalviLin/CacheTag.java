/*
 * Implements a cache keyword that may only sit directly under a script element and stores that
 * script's output either under a key or in a file. The parsing constructor reads the tag's
 * attributes into expressions, and execute evaluates them on each render: when the cache is fresh
 * it replays the stored results, otherwise it routes output through a CacheWriter or turns on row
 * collection so that closeCache can store what the script produced. Output is handled as raw bytes
 * when the source is an .rst or .aspx page with an output stream, and as data items otherwise
 * (xmlMode). The written flag, set once cached content has been served, stops those same results
 * from being cached again. The second constructor and evaluate let compiled code rebuild the tag
 * from the same settings.
 */
package GalviLin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

public class CacheTag implements KeywordHandler
{
	/**
	 * The only value the format attribute accepts, and also the default.
	 */
	private      final static int                FORMAT_RSS                = 0;
	/**
	 * The tag's own name is taken from these via nameFor(node) and appears in every ParseException
	 * and OperationException this class raises.
	 */
	final static       ScriptNames               TAG_NAME                  = new ScriptNames("cache", "rsb:cache", "api:cache", "arc:cache");


	private String name = null;
	private CacheWriter writer = null;
	private String priority = "default"; //The priority is not used in the java implementation.
	/**
	 * Cache lifetime in minutes; -1 means no duration attribute was given.
	 */
	long   duration = -1;
	private DynamicContentCompiler fileExpr = null;
	private DynamicContentCompiler dependencyExpr = null;
	private DynamicContentCompiler recurseExpr = null;
	private DynamicContentCompiler keyExpr = null;
	private DynamicContentCompiler updateExpr = null;
	/**
	 * execute sets cacheKey when a key expression exists and cacheFilePath otherwise;
	 * appendCachedResults returns early when neither has been set.
	 */
	private String cacheFilePath = null;
	private String tableName = null;
	private String cacheKey = null;
    /**
     * True unless execute finds a .rst or .aspx source with an output stream; chooses between
     * item-based and byte-based caching.
     */
    public boolean xmlMode = true;
	private OperationDef node;
    /**
     * Set once cached content has been sent; appendCachedResults then returns without writing.
     */
    private boolean written = false;
	private int         format   = FORMAT_RSS;

	private String source = null;

    /**
     * Validates placement first: the parent must pass ElementUtils.checkParent and carry one of
     * the script tag names, so only a script's results can be cached.
     */
    public CacheTag(OperationDef p_node)
        throws ParseException {
        this.node = p_node;
        name = TAG_NAME.nameFor(node);
        source = node.document.filePath;
        ElementUtils.checkParent(node.getParent());

        if (!ScriptElement.scriptNames.contains(node.getParent().getTagName())) {
            throw new ParseException(name, "Only results of a script can be cached, " + name + " cannot be a child of " + node.getParent().getTagName() + ".", node);
        }

        Enumeration   en = node.attributes.elements();

        while (en.hasMoreElements()) {
            ElementAttribute    attr = (ElementAttribute)en.nextElement();
            String              name = attr.getName();
            String              value = attr.getValue();

            // The duration must parse as an integer; for example "15" keeps results for fifteen
            // minutes, while "15m" fails to parse and raises a ParseException.
            if (name.equals("duration")) {
                try {
                    this.duration = Integer.parseInt(value);
                }
                catch (Exception e) {
                    throw new ParseException(this.name, "Duration is specifed as number of minutes a feed may be cached before it is refreshed, '" + value + "' does not represent minutes.", this.node);
                }
            }
            else if (name.equals("file")) {
                fileExpr = new DynamicContentCompiler(value, node);
            }
            else if (name.equals("key")) {
                keyExpr = new DynamicContentCompiler(value, node);
            }
            else if (name.equals("update")) {
                updateExpr = new DynamicContentCompiler(value, node);
            }
            else if (name.equals("priority")) {
                // Every priority attribute ends in a ParseException: a recognised level, compared
                // in lower case, is recorded and then rejected as unsupported, and anything else
                // gets the list of accepted levels.
                value = value.toLowerCase();
                if (value.equals("low") || value.equals("belownormal") || value.equals("normal") || value.equals("abovenormal") || value.equals("high") || value.equals("notremoveable")) {
                    this.priority = value;
                    throw new ParseException(this.name, "The Java version of the RSSBus engine does not support cache priority.", node);
                }
                else {
                    throw new ParseException(this.name, "Cache priority must be one of the following: Low, BelowNormal, Normal, AboveNormal, High, NotRemovable.", node);
                }
			}
			else if (name.equals("dependency")) {
                dependencyExpr = new DynamicContentCompiler(value, node);
			}
			else if (name.startsWith("recursedep")) {
                recurseExpr = new DynamicContentCompiler(value, node);
			}
			else if (name.equals("format")) {
                value = value.toLowerCase();
                if (value.equals("rss")) {
                    this.format = FORMAT_RSS;
                }
                else {
                    throw new ParseException(this.name, "Format must be one of the following: Rss.", node);
                }
            }
            else if (name.equals("table")) {
                this.tableName = value;
            }
            else {
                throw new ParseException(this.name, "Unknown attribute " + name + ".", node);
            }
		}


		// A file cache needs a way to expire, so without a duration or a dependency it is
		// rejected; key caches are not subject to this check.
		if (this.duration == -1 && this.dependencyExpr == null && this.fileExpr != null) {
		    throw new ParseException(this.getName(), "The 'duration' (in minutes) or dependency must be specified to use the file cache.", node);
		}

		// At least one storage target is required; when both are given, execute uses the key.
		if (this.fileExpr == null && this.keyExpr == null) {
		    throw new ParseException(this.getName(), "Either a file or a key must be specified to cache contents.", node);
		}

	}

	/**
	 * Writes collected results to the cache file when execute resolved a file path. Nothing is
	 * written if this render served cached content, and an exception from FeedCache.writeCache is
	 * dropped so that it doesn't reach closeCache.
	 */
	public void appendCachedResults(RenderContext context, Vector resultSets) {
                if (written) return;
		if (this.cacheFilePath == null && this.cacheKey == null) return;
		try {
			if (this.cacheFilePath != null) {
				FeedCache.writeCache(context, resultSets, this.cacheFilePath);
			}
        }
        catch (Exception e) {
        }
    }

    /**
     * On a hit, replays the stored value, which is a Vector of data sets in xmlMode and a byte
     * array otherwise; on a miss in byte mode, wraps the output stream so the script's output is
     * recorded under the key.
     */
    private void writeKeyedCache(RenderContext context) throws OperationException {
        Object     cached = CacheFileSpec.lookup(cacheKey);

        if (cached != null) {
            if (this.xmlMode) {
                try {
                    Vector     results = (Vector)cached;

                    if (results.size() > 0) {
                        // The first stored set fills the current item and each later set is pushed
                        // as a new item named "*"; a three-entry vector yields the current item
                        // plus two pushed items.
                        DataSet      ds = (DataSet)results.elementAt(0);

                        context.getCurrentItem().copyFrom(ds, false);
                        for (int i = 1; i < results.size(); i++) {
                            context.getPendingItem().setName("*");
                            context.getPendingItem().copyFrom((DataSet)results.elementAt(i), false);
                            context.pushItem(context.getPendingItem());
                        }
                        // An empty vector leaves written false.
                        this.written = true;
                    }
                }
                catch (Exception e) {
                }
            }
            else {
                try {
                    byte[]     data = (byte[])cached;
                    context.getOutputStream().write(data);
                    this.written = true;
                }
                catch (Exception e) {
                }
            }
        }
        else {
            // In xmlMode a miss sets nothing up here.
            if (!this.xmlMode) {
                try {
                    String      depend = null;

                    if (this.dependencyExpr != null) {
                        depend = this.dependencyExpr.evaluate(context);
                    }

                    boolean     recurse = false;
                    if (this.recurseExpr != null) {
                        recurse = StringUtils.toBooleanOrDefault(this.recurseExpr.evaluate(context), false);
                    }

                    // The duration is narrowed to int for CacheFileSpec, while the dependency and
                    // recurse expressions are evaluated for this render.
                    CacheFileSpec     cfs        = new CacheFileSpec(cacheKey, (int)duration, priority, depend, recurse);
                    this.writer = new CacheWriter(context.getOutputStream(), cfs, context);
                    // From here on the script writes through the CacheWriter, which closeCache
                    // commits only when rendering succeeded.
                    context.setOutputStream(this.writer);
                }
                catch (Exception e) {
                    context.logger.error("Could not open the cache file " + cacheFilePath + ".", e);
                }
            }
        }
    }

	@Override
	public void execute(RenderContext context) throws OperationException {
      // Byte mode is chosen from the source file's extension; nothing in this class sets xmlMode
      // back to true afterwards.
      if (source != null && (source.endsWith(".rst") || source.endsWith(".aspx")) && context.getOutputStream() != null) {
         xmlMode = false;
      }
		if (keyExpr != null) {
			//Key Caching
            cacheKey = RsbUtils.getKeyPrefix() + "_" + keyExpr.evaluate(context);
            writeKeyedCache(context);
		} else {
			//File Caching
			String fullPath = fileExpr.evaluate(context);
            // Tilde paths are resolved against the context before the file service sees them.
            cacheFilePath = RsbUtils.resolveTildePath(context, fullPath);

            // lastModified is a one-element array so that isCacheFresh can hand back the cache
            // file's time along with its boolean result.
            FileService fas = (FileService) (context.getService("file.service"));
            long[] lastModified = new long[1];
            // A fresh file is replayed to the output either as bytes or as data items, matching
            // xmlMode.
            if (isCacheFresh(context, lastModified, fas)) {
                if (touchCache(context, fullPath, lastModified[0])) {
                    if (this.xmlMode) {
                        copyFileToXmlCache(context, fas);
                    }
                    else {
                        copyFileToCache(context, fas);
                    }
                }
                else{
                    this.written = true;
                }
            }
            else {
                // A stale or missing cache in byte mode records the script's output through a
                // CacheWriter on the resolved path.
                if (!this.xmlMode) {
                    try {
			                CacheFileSpec     cfs        = new CacheFileSpec(cacheFilePath, context);
                        this.writer = new CacheWriter(context.getOutputStream(), cfs, context);
                        context.setOutputStream(this.writer);
                    }
                    catch (Exception e) {
                        context.logger.error("Could not open the cache file " + cacheFilePath + ".", e);
                    }
                }
                else {
                    // The items the script writes are kept; closeCache writes them to the file.
                    context.dispatcher.setCollectRows(true);
                }
            }
		}
	}

  /**
   * Decides whether the cache file may be served; a readable cache file also leaves its
   * last-modified time in a_lastModified[0].
   */
  private boolean isCacheFresh(final RenderContext context, final long[] a_lastModified, final FileService a_fas) throws OperationException {
    // An update expression that evaluates to true, in any letter case, forces a refresh.
    final boolean c_alwaysUpdate = (this.updateExpr != null) && this.updateExpr.evaluate(context).equalsIgnoreCase("true");
    if (c_alwaysUpdate) {
        return false;
    }

		try {
            // Any failure to read the time, such as a missing file, counts as stale.
            a_lastModified[0] = a_fas.lastModified(cacheFilePath);
		} catch (Exception e) {
            return false;
        }

        // The cache must be newer than the script's source file, so editing the script invalidates
        // the cache even within the duration.
        final File c_file = new File(this.source);
        if (c_file.lastModified() < a_lastModified[0]) {
	        if (this.dependencyExpr == null) {
	            // Duration is converted from minutes to milliseconds. For example, 5 minutes adds
	            // 300000 ms to the cache file time; the cache is served while that is still ahead
	            // of now.
	            if (a_lastModified[0] + this.duration * 60 * 1000 > System.currentTimeMillis()) {
	                return true;
                }
                return false;
            }

            // With a dependency list, freshness rests only on those entries and not on the
            // duration.
            final String a_depend = this.dependencyExpr.evaluate(context);
            if (RsbUtils.isEmpty(a_depend)) {
                throw new OperationException(this.getName(), "The dependency list should not be empty.");
            }

            boolean c_recurse = false;
            if (this.recurseExpr != null) {
                final String c_depSubDirs = this.recurseExpr.evaluate(context);
                c_recurse = StringUtils.toBooleanOrDefault(c_depSubDirs, false);
            }

            return !hasNewerDependency(a_lastModified[0], a_depend, c_recurse, a_fas);
        }
        return false;
    }

// At this point we check the cache time versus the dependencies
  private boolean hasNewerDependency(final long a_cacheModified,
                                     final String a_dependencyList,
                                     final boolean a_recurse,
                                     final FileService a_fas)
    throws OperationException {
    // Dependencies are comma-separated names; the first one found newer than the cache decides the
    // result, and the rest are not checked.
    final Vector a_dependencies = RsbUtils.splitTokens(a_dependencyList, ",");
    for (int i=0; i < a_dependencies.size(); ++i) {
      final String a_name = (String)a_dependencies.elementAt(i);
      try {
        // sub directory processing
        if (a_fas instanceof DirFileService) {
          if (hasNewerDirDependency(a_cacheModified, a_name, a_recurse, (DirFileService)a_fas)) {
            return true;
          }
        }
        else {
          if (a_recurse) {
            throw new OperationException(this.getName(), "File service does not support Recurse Dependency mode. "
                                                       + a_fas.toString());
          }
          if (a_fas.lastModified(a_name) > a_cacheModified) {
            return true;
          }
        }
      }
      catch (Exception e) {
        // A failure while checking a dependency is rethrown as an OperationException naming that
        // dependency.
        throw new OperationException(this.getName(), "Could not check the last modified time for the dependency: " + a_name + ". The error was " + CodedException.messageOf(e));
      }
    }
    return false;
  }

  /**
   * Returns true if the entry itself, or for a directory any file directly inside it, changed
   * after a_filterTime; subdirectories are searched only when a_recursive is set, so with
   * recursion off a change inside a subfolder is not seen.
   */
  private boolean hasNewerDirDependency(final long a_filterTime,
                                        final String a_name,
                                        final boolean a_recursive,
                                        final DirFileService a_FAS)
    throws IOException, OperationException {
    if (a_FAS.lastModified(a_name) > a_filterTime) {
      return true;
    }

    final String a_type = a_FAS.getFileType(a_name, "");
    if (RsbUtils.equalsIgnoreCaseNullSafe(a_type, "dir")) {
      // Lists every child with the "*" pattern; a null listing is treated as empty.
      final FileEntry [] a_fileArray = a_FAS.list(a_name, "*", "");
      for (int i=0; a_fileArray != null && i < a_fileArray.length; ++i) {
        final String a_fileName = a_fileArray[i].path;
        final String a_fileType = a_FAS.getFileType(a_fileName, "");
        if (RsbUtils.equalsIgnoreCaseNullSafe(a_fileType, "dir")) {
          if (a_recursive && hasNewerDirDependency(a_filterTime, a_fileName, a_recursive, a_FAS)) {
            return true;
          }
        }
        else {
          if (a_FAS.lastModified(a_fileName) > a_filterTime) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Streams the cache file to the output in 200 KB chunks and marks the results as written.
   */
  private void copyFileToCache(final RenderContext a_context, final FileService a_fas) {
    InputStream a_inputStream = null;
    try {
      final byte [] a_buffer = new byte[200*1024];
      a_inputStream = a_fas.openStream(this.cacheFilePath, "r", false);
      int c_bytesRead = 0;
      while ((c_bytesRead = a_inputStream.read(a_buffer)) != -1) {
        a_context.getOutputStream().write(a_buffer, 0, c_bytesRead);
      }
      this.written = true;
    }
    catch (Exception e) {
      // A file that does not open has sent nothing, and the script runs in its place.
      if (a_inputStream == null) {
        a_context.logger.error("Could not open the cache file " + this.cacheFilePath + ".", e);
        return;
      }
      // Once the stream is open, part of the file may already be in the output, so a read failure
      // aborts the render instead of falling back to the script.
      throw new OperationException(this.getName(), "Could not read the cache file " + this.cacheFilePath + ". The error was " + CodedException.messageOf(e));
    }
    finally {
      // The stream is closed on every path, and a failure to close it is ignored.
      if (a_inputStream != null) {
        try {
          a_inputStream.close();
        }
        catch (Exception e) {}
      }
    }
  }

  /**
   * Replays the cache file as text through a ChunkWriter for item-based output, 200 K characters
   * at a time.
   */
  private void copyFileToXmlCache(final RenderContext a_context, final FileService a_fas) {
    InputStream a_inputStream = null;
    final ChunkWriter a_chunkWriter = new ChunkWriter(a_context);
    try {
      final char [] a_buffer = new char[200*1024];
      a_inputStream = a_fas.openStream(this.cacheFilePath, "r", false);
      // The file is decoded as one stream, so a character split between two chunks stays whole.
      final Reader a_reader = new InputStreamReader(a_inputStream, StandardCharsets.UTF_8);
      int c_bytesRead = 0;
      while ((c_bytesRead = a_reader.read(a_buffer)) != -1) {
        a_chunkWriter.write(new String(a_buffer, 0, c_bytesRead));
      }
      this.written = true;
    }
    catch (Exception e) {
      // A file that does not open has sent nothing, and the script runs in its place.
      if (a_inputStream == null) {
        a_context.logger.error("Could not open the cache file " + this.cacheFilePath + ".", e);
        return;
      }
      throw new OperationException(this.getName(), "Could not read the cache file " + this.cacheFilePath + ". The error was " + CodedException.messageOf(e));
    }
    finally {
      if (a_inputStream != null) {
        try {
          a_inputStream.close();
        }
        catch (Exception e) {
        }
      }
    }
  }

	/**
	 * Marks the entry as accessed only while a request is current, using the file expression's
	 * unresolved value.
	 */
	private boolean touchCache(RenderContext a_context, String a_cacheKey, long a_lastAccess) {
        if (RequestHolder.getCurrent() != null) {
			RsbUtils.markAccessed(a_context, a_cacheKey);
		}
		return true;
	}

    public boolean isWritten() {
        return this.written;
    }

    /**
     * Ends caching after the script has run: a CacheWriter is committed only when no exception
     * occurred, so a failed render doesn't store partial output, and in xmlMode the collected rows
     * are turned into results and written to the file. Errors are logged rather than thrown.
     */
    public void closeCache(RenderContext context, Exception cacheException) {
        try {
            if (this.writer != null && cacheException == null) {
                this.writer.commit();
            }
            Vector rows = context.dispatcher.getRows();
            if (this.xmlMode && cacheException == null && rows != null) {
                // The feed's channel heads the cached results, as FeedCache.writeCache reads them.
                Vector results = new Vector();
                // For example, two collected rows give a three-element vector: the channel copy
                // followed by the two rows.
                results.addElement(DataNode.copy(context.getChannelItem(), false));
                for (int i = 0; i < rows.size(); i++) {
                    DataNode row = new DataNode();
                    row.copyFrom(((DataWrapper) rows.elementAt(i)).getDataSet(), false);
                    results.addElement(row);
                }
                appendCachedResults(context, results);
            }
        }
        catch (Exception e) {
            context.logger.error("Could not write to the cache.", e);
        }
    }

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Rebuilds the tag from values supplied by generated code; expressions are compiled without a
	 * node, and none of the attribute checks of the parsing constructor are run.
	 */
	public CacheTag(int p_duration, String p_file, String p_key, String  p_priority, String p_dependency, String p_recurse, int p_format, String p_tablename, String p_update, String p_source) throws ParseException {
        this.duration = p_duration;
        if (p_file != null) {
            this.fileExpr = new DynamicContentCompiler(p_file, null);
        }
        if (p_key != null) {
            this.keyExpr = new DynamicContentCompiler(p_key, null);
        }
        this.priority = p_priority;
        if (p_dependency != null) {
            this.dependencyExpr = new DynamicContentCompiler(p_dependency, null);
        }
        if (p_recurse != null) {
            this.recurseExpr = new DynamicContentCompiler(p_recurse, null);
        }
        this.format = p_format;
        this.tableName = p_tablename;
        this.source = p_source;
        if (p_update != null) {
        	this.updateExpr = new DynamicContentCompiler(p_update, null);
        }
    }

	@Override
	public void writeCode(CodeVisitor visitor) throws OperationException {
		// A code writer may not compile this keyword on its own; any other visitor only receives
		// its name.
		if (visitor instanceof CodeWriter) {
			rejectDirectCompile((CodeWriter) visitor);
		} else {
			visitor.visitName(getName());
		}
	}
	
	private void rejectDirectCompile(CodeWriter codeWriter) throws OperationException {
		throw new OperationException(getName(), "RSBCacheKeyWord only should be compiled via RSBRootKeyWord.");
	}
	
	/**
	 * For a code writer, returns the name of the declared object; any other visitor receives the
	 * name, and the method returns null.
	 */
	public String evaluate(CodeVisitor visitor) throws OperationException {
		if (visitor instanceof CodeWriter) {
			return evaluateKeyword((CodeWriter) visitor); 
		} else {
			visitor.visitName(getName());
		} 
		return null;
	}

	private String evaluateKeyword(CodeWriter codeWriter) throws OperationException {
		if (node != null) {
			codeWriter.writeLocation(node).newLine();
		}
		
		// The values passed are the settings parsed from the tag, with the source given as the
		// generated getFileBeingParsed() call.
		String objName = codeWriter.declareObject(
				"RSBCacheKeyWord",
				getName(),
				Long.valueOf(duration), 
				fileExpr, 
				keyExpr, 
				priority, 
				dependencyExpr, 
				recurseExpr, 
				Integer.valueOf(format), 
				tableName, 
				updateExpr,
				"getFileBeingParsed()");
		
		return objName;
	}
	
	public String getSource() {
            return source;
        }

    /**
     * Replaces the path used for the byte-mode extension check and for the freshness comparison
     * against the cache file.
     */
    public void setSource(String source) {
      this.source = source;
    }

}
