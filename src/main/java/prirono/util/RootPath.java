package prirono.util;

import java.io.File;

/**
 * A root file; pathAt names a level within it as "path:depth".
 */
public final class RootPath {
	public final File file;

	public RootPath(String file) {
		this.file = new File(file);
	}

	public String pathAt(int depth) {
		return file.getPath() + ":" + depth;
	}
}
