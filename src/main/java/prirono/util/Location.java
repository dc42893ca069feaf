package prirono.util;

import java.io.File;

/**
 * A location, such as the origin of an error, that can describe
 * itself as text.
 */
public abstract  class Location implements Describable {
	
	/**
	 * Returns the file of this location, or null if there is none.
	 */
	public File file() {
		// ChainedLocation and RootedLocation override this to report a file.
		return null;
	}
	
	/**
	 * Returns this location.
	 */
	@Override
	public final Location normalized() {
		// Final, so every location is its own normalized form.
		return this;
	}
	
	/**Returns the text description of this location.*/
	@Override
	public final String toString() {
		return describe();
	}
	
	/**
	 * Useful for moving to a more remote location.
	 *  
	 * @param level  number of levels to move; the result is
	 *               implementation-dependent.
	 * @return The location at the given number of levels "below" this one or
	 *         this itself if <code>level==0</code>.
	 */
	public Location offset(int level) {
		return this;
	}
	
	/**
	 * Same as <code>offset(1)</code>.
	 */
	public Location next() {
		// Goes through offset, so a subclass that overrides offset changes next too, unless it
		// also overrides next.
		return offset(1);
	}
	public Location() {super();}
}
