/*
 * Each call to fill rebuilds two parallel lists for one folder: entries holds the File objects and
 * the adapter holds their display rows, both appended in the same order. onListItemClick relies on
 * that order, because it maps the tapped position straight back to a File. A folder tap calls fill
 * again and replaces both lists, while a file tap ends the activity with its result.
 */
package com.torvelix.pdfmerger;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists a folder, starting at /sdcard, one entry per row of layout file_view. ".." and folders
 * are opened; a file is handed back as the extra "result", its absolute path.
 */
public class FileChooser extends ListActivity {
	/**
	 * Index i is the File behind adapter row i; it is replaced on every fill, so positions never
	 * refer to an earlier folder.
	 */
	private List<File> entries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fill(new File("/sdcard"));
	}

	private void fill(File dir) {
		setTitle(dir.getAbsolutePath());
		entries = new ArrayList<File>();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

		// The filesystem root has no parent, so it gets no ".." row and its first child sits at
		// index 0.
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			rows.add(row("..", "Folder"));
		}
		// listFiles returns null for an unreadable folder, leaving only the ".." row; sorting
		// orders entries by path name.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				entries.add(file);
				rows.add(row(file.getName(), file.isDirectory() ? "Folder"
						: Formatter.formatFileSize(this, file.length())));
			}
		}
		// The keys "name" and "detail" of each row map to TextView01 and TextView02 respectively.
		setListAdapter(new SimpleAdapter(this, rows, R.layout.file_view,
				new String[] { "name", "detail" }, new int[] { R.id.TextView01,
						R.id.TextView02 }));
	}

	private static Map<String, String> row(String name, String detail) {
		Map<String, String> row = new HashMap<String, String>();
		row.put("name", name);
		row.put("detail", detail);
		return row;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Because rows and entries were appended together, position indexes entries directly: with
		// ".." at 0, position 1 is the first sorted child.
		File file = entries.get(position);
		if (file.isDirectory()) {
			fill(file);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("result",
					file.getAbsolutePath()));
			finish();
		}
	}
}
