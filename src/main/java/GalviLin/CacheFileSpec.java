package GalviLin;

/**
 * Where and how long cached output is kept: a key with a duration in minutes, priority and
 * dependencies, or a file path.
 */
public class CacheFileSpec {
	private String key;
	private int minutes;
	private String priority;
	private String dependency;
	private boolean recurse;
	private String path;
	private RenderContext context;

	public CacheFileSpec(String key, int minutes, String priority, String dependency, boolean recurse) {
		this.key = key;
		this.minutes = minutes;
		this.priority = priority;
		this.dependency = dependency;
		this.recurse = recurse;
	}

	public CacheFileSpec(String path, RenderContext context) {
		this.path = path;
		this.context = context;
	}
}
