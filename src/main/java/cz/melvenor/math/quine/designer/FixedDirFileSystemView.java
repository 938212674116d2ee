package cz.melvenor.math.quine.designer;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * Keeps a JFileChooser in one directory: it is the only root, the home and the default directory,
 * and nothing lies above it. Callers read the chosen name from the state manager's directory.
 */
public class FixedDirFileSystemView extends FileSystemView {
	private final File dir;

	public FixedDirFileSystemView(File dir) {
		this.dir = dir.toPath().toAbsolutePath().normalize().toFile();
	}

	@Override
	public File createNewFolder(File containingDir) throws IOException {
		return FileSystemView.getFileSystemView().createNewFolder(containingDir);
	}

	@Override
	public File[] getRoots() {
		return new File[]{dir};
	}

	@Override
	public boolean isRoot(File f) {
		return f != null && dir.equals(f.toPath().toAbsolutePath().normalize().toFile());
	}

	@Override
	public File getHomeDirectory() {
		return dir;
	}

	@Override
	public File getDefaultDirectory() {
		return dir;
	}

	@Override
	public File getParentDirectory(File f) {
		return isRoot(f) ? null : dir;
	}
}
