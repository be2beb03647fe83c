package com.ralrolor.mobihelp.data;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralrolor.mobihelp.exception.MobihelpException;
import com.ralrolor.mobihelp.service.MobihelpService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Local storage of the solution articles: a folder "mobihelp" in the app's files, holding the
 * articles of the last sync as JSON.
 */
public class MobihelpSetup {

	private static final String TAG = "MOBIHELP_SETUP";

	private static final String STORAGE_FOLDER = "mobihelp";

	private static final String SOLUTIONS_FILE = "solutions.json";

	private static final Gson gson = new Gson();

	private MobihelpSetup() {
	}

	private static File getSolutionsFile(final Context context) {
		return new File(new File(context.getFilesDir(), STORAGE_FOLDER), SOLUTIONS_FILE);
	}

	public static void prepareStorage(final Context context) {
		File folder = getSolutionsFile(context).getParentFile();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			Log.e(TAG, "Could not create " + folder);
		}
	}

	/**
	 * Fetches the solution articles from the registered help desk and replaces the stored ones. Before
	 * the app's first registration there is no help desk to ask: InitRequest syncs once it has
	 * registered.
	 */
	public static void syncSolutions(final Context context) throws MobihelpException {
		MobihelpPreferences preferences = new MobihelpPreferences(context);
		if (preferences.getDomain() == null) {
			Log.i(TAG, "No help desk registered yet, solutions are synced after registration");
			return;
		}

		String answer = MobihelpService.call(preferences, "GET", "mobihelp/solutions", null);
		try {
			if (gson.fromJson(answer, SolutionArticle[].class) == null) {
				throw new JsonParseException("no articles");
			}
		} catch (JsonParseException e) {
			throw new MobihelpException("The help desk sent unreadable solution articles", e);
		}

		// Written aside and renamed, so a reader never sees half a file.
		File file = getSolutionsFile(context);
		File written = new File(file.getPath() + ".tmp");
		try {
			OutputStream out = new FileOutputStream(written);
			try {
				out.write(answer.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new MobihelpException("Could not store the solution articles: " + e.getMessage(), e);
		}
		if (!written.renameTo(file)) {
			throw new MobihelpException("Could not store the solution articles in " + file);
		}
	}

	/**
	 * The articles of the last sync; none before the first.
	 */
	public static List<SolutionArticle> getSolutions(final Context context) {
		File file = getSolutionsFile(context);
		if (!file.exists()) {
			return new ArrayList<SolutionArticle>();
		}
		try {
			Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				return Arrays.asList(gson.fromJson(reader, SolutionArticle[].class));
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not read the solution articles", e);
			return new ArrayList<SolutionArticle>();
		}
	}
}
