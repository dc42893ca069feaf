package prirono.util;

import java.io.File;

/**
 * A {@link Location} that results from following a pointer from another
 * {@link Location}. It consists of two locations: the first location, and 
 * where it pointed to.  
 *
 * @see RootedLocation
 * 
 */
public final  class ChainedLocation
	extends Location
{
	public final Location first;
	public final Location second;
	
	//----SUPERCLASS OVERRIDES
	
	@Override
	public String describe() {
			return 
					  (first.describe() + " -> " + second.describe());
	}
	
	@Override
	public File file() {
		// The target's file wins; the first location's file is only a fallback.
		File file = second.file();
		return (file != null)
							 ? file
							 : first.file();
	}
	
	//----STATIC METHODS
	
	/**
	 * Creates a {@link ChainedLocation} for pair of locations, treating
	 * nulls as no location.
	 */
	public static Location concat
		(Location loc1, Location loc2)
	{
		// Returns the other argument unchanged, so concat(null, null) is null and chains built
		// here never hold a null part.
		if( loc1 == null ) {
			return loc2;
		}
		else if( loc2 == null ) {
			return loc1;
		}
		else {
			return new ChainedLocation(loc1, loc2);
		}
	}

	//----CONSTRUCTORS
	
	public ChainedLocation(
		Location first, 
		Location second)
	{
		this.first  = first;
		this.second = second;
	}
}
