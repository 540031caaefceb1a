package ru.pelraro.mrgservice;

import java.io.File;
import java.util.Arrays;

public class MRGSFileManager {
	/** The app's private files folder, ending with "/". */
	public static String getWritableAppPath() {
		return MRGService.instance().getContext().getFilesDir().getAbsolutePath() + "/";
	}

	public static boolean existFile(String path) {
		return new File(path).exists();
	}

	public static boolean createDirs(String path) {
		return new File(path).mkdirs();
	}

	/** Full paths of the files in dir whose names start with prefix (any when null) and end with "." + extension, sorted by name. */
	public static MRGSList getListFilesOfDirectory(String dir, String prefix, String extension) {
		MRGSList result = new MRGSList();
		String[] names = new File(dir).list();
		if (names == null)
			return result;
		Arrays.sort(names);
		for (String name : names)
			if ((prefix == null || name.startsWith(prefix)) && (extension == null || name.endsWith("." + extension)))
				result.add(new File(dir, name).getAbsolutePath());
		return result;
	}
}
