package prirono.util;

import java.io.File;

/**
 * A location described by a root path and a depth within it.
 */
public final  class RootedLocation
	extends Location
{
	public final RootPath root;
	
	private final int depth;
	
	//----SUPERCLASS OVERRIDES
	
	@Override
	public Location next() {
		// Same result as offset(1), without the zero check.
		return nextLevel();
	}
	/**
	 * The first location of the root file.
	 */
	public RootedLocation(RootPath root) {
		this.root = root;
		// Depth starts at 1; each nextLevel adds one.
		this.depth = 1;
	}
	
	public final RootedLocation atDepth(int deltaDepth) {
		// deltaDepth is relative: atDepth(2) at depth 3 gives depth 5.
		return (deltaDepth == 0)
		         ? 
		         this
		         : 
		         new RootedLocation(root, deltaDepth + depth);
	}
	
	private RootedLocation(RootPath root, int level) {
		this.root 			 = root;
		this.depth = level;
	}
	@Override
	public Location offset(int level) {
		// offset(0) returns this, as Location.offset requires; other levels go to atDepth.
		return 
		    level == 0
		    ? 
		    this
		    : 
		    atDepth(level);
	}
	/**
	 * The first location of the named root file.
	 */
	public RootedLocation(String file) {
		this(new RootPath(file));
	}
	@Override
	public final String describe() {
		return root.pathAt(depth);
	}
	@Override
	public File file() {
		return root.file;
	}
	public final RootedLocation nextLevel() {
		return new RootedLocation(root, depth + 1);
	}
}
