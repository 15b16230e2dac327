/*
 * Drives PDFMergerActivity under Robolectric, started from the package's launcher intent, and
 * reads its UI from the child positions of mainLayout. The first three children are fixed; each
 * added file then appends a label at 3+2i and a row at 4+2i. choose feeds a path into a row by
 * answering the chooser request directly, and only one test runs FileChooser itself. process waits
 * for the background merge and returns the final toast, and pdf builds iText fixtures with
 * bookmarks and a form field. Fixtures live in a folder under /sdcard, and cleanUp removes it
 * along with any merged output.
 */
package com.torvelix.pdfmerger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.ads.AdView;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.SimpleBookmark;
import com.itextpdf.text.pdf.TextField;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PDFMergerActivityTest {
	/**
	 * Placed under /sdcard so that FileChooser, which opens at /sdcard, lists it as a folder.
	 */
	private final File dir = new File("/sdcard/pdfmerger-test");
	/**
	 * Files created outside dir, namely merged results and the symlink, which cleanUp deletes
	 * after each test.
	 */
	private final List<File> outputs = new ArrayList<File>();
	private PDFMergerActivity activity;
	private LinearLayout layout;

	@Before
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.torvelix.pdfmerger");
		// Confirms that the launcher entry of the package resolves to PDFMergerActivity.
		assertEquals(PDFMergerActivity.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(PDFMergerActivity.class, launch).setup().get();
		layout = activity.findViewById(R.id.mainLayout);
		dir.mkdirs();
	}

	@After
	public void cleanUp() {
		// Only direct children are removed, and File.delete removes dir only once it is empty.
		for (File file : dir.listFiles())
			file.delete();
		dir.delete();
		for (File file : outputs)
			file.delete();
	}

	@Test
	public void startShowsAddWithProcessHiddenAndTheBanner() {
		assertEquals("Add File", text(activity.findViewById(R.id.button1)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.button2).getVisibility());
		// Child 2 is the banner, so the first added label lands at child 3.
		assertTrue(layout.getChildAt(2) instanceof AdView);
	}

	@Test
	public void addAppendsNumberedRows() {
		addRows(2);
		assertEquals("Pdf File 1:", text(layout.getChildAt(3)));
		assertEquals("Pdf File 2:", text(layout.getChildAt(5)));
		LinearLayout row = row(1);
		// A row holds the chosen path (empty until a file is picked), the "..." button that opens
		// the chooser, and the "X" delete button.
		assertEquals("", text(row.getChildAt(0)));
		assertEquals("...", text(row.getChildAt(1)));
		assertEquals("X", text(row.getChildAt(2)));
	}

	@Test
	public void chooserOpensFoldersAndHandsBackAFile() throws Exception {
		File file = new File(dir, "a.pdf");
		Files.write(file.toPath(), new byte[3]);
		addRows(2);
		row(1).getChildAt(1).performClick();
		// The intent started by the "..." tap of row 1; it is reused both to build the chooser and
		// to route the result back.
		Intent request = shadowOf(activity).getNextStartedActivity();
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request).setup().get();
		assertEquals("/sdcard", chooser.getTitle().toString());

		// Title trace: /sdcard, then the fixture folder, then ".." back to /sdcard, then the
		// folder again before picking a.pdf.
		tap(chooser, dir.getName());
		assertEquals(dir.getPath(), chooser.getTitle().toString());
		tap(chooser, "..");
		assertEquals("/sdcard", chooser.getTitle().toString());
		tap(chooser, dir.getName());
		tap(chooser, "a.pdf");

		assertTrue(chooser.isFinishing());
		shadowOf(activity).receiveResult(request, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		// The result lands only in row 1, the row whose button opened the chooser; row 0 stays
		// empty.
		assertEquals(file.getPath(), text(row(1).getChildAt(0)));
		assertEquals("", text(row(0).getChildAt(0)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button2).getVisibility());
	}

	@Test
	public void deleteRemovesTheRowAndRenumbersTheRest() {
		addRows(3);
		choose(0, "/a.pdf");
		choose(1, "/b.pdf");
		choose(2, "/c.pdf");

		// Deleting row 0 shifts the later rows up and relabels them, so the labels read 1 and 2
		// and row 0 now holds /b.pdf.
		row(0).getChildAt(2).performClick();
		assertEquals("Pdf File 1:", text(layout.getChildAt(3)));
		assertEquals("Pdf File 2:", text(layout.getChildAt(5)));
		assertEquals("/b.pdf", text(row(0).getChildAt(0)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button2).getVisibility());

		row(1).getChildAt(2).performClick();
		// Three fixed children plus one label and one row give 5, and with a single row left
		// button2 is hidden.
		assertEquals(5, layout.getChildCount());
		assertEquals("/b.pdf", text(row(0).getChildAt(0)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.button2).getVisibility());
	}

	@Test
	public void processMergesPagesBookmarksAndFormsInRowOrder() throws Exception {
		addRows(2);
		choose(0, pdf("a.pdf", "A", 2).getPath());
		choose(1, pdf("b.pdf", "B", 3).getPath());

		File merged = processed();
		PdfReader reader = new PdfReader(merged.getPath());
		// The two fixtures have 2 and 3 pages, which makes 5 pages in total.
		assertEquals(5, reader.getNumberOfPages());
		List<String> bookmarks = new ArrayList<String>();
		// The "Page" value is a string that starts with the page number, so its first token is
		// kept. B1 lands on page 3 because a.pdf fills pages 1 and 2.
		for (HashMap<String, Object> bookmark : SimpleBookmark.getBookmark(reader))
			bookmarks.add(bookmark.get("Title") + " " + bookmark.get("Page").toString().split(" ")[0]);
		assertEquals(Arrays.asList("A1 1", "A2 2", "B1 3", "B2 4", "B3 5"), bookmarks);
		// Each fixture holds one field named after its title, and both must survive the merge.
		assertTrue(reader.getAcroFields().getFields().keySet().containsAll(Arrays.asList("A", "B")));
		reader.close();

		// With the first merged file still present, a second run has to produce a different path,
		// for example merged_<digits>.pdf.
		assertNotEquals(merged, processed());
	}

	@Test
	public void unreadableFileOrOutputEndsInItsMessage() throws Exception {
		File text = new File(dir, "notes.txt");
		Files.write(text.toPath(), "no pdf".getBytes());
		addRows(2);
		choose(0, text.getPath());
		choose(1, pdf("b.pdf", "B", 1).getPath());

		// A non-PDF in row 0 stops the merge, and the toast carries the parse error for notes.txt.
		assertEquals("PDF header signature not found.", process());

		// storage that can't be written: merged.pdf leads into a folder that isn't there
		File output = new File("/sdcard/merged.pdf");
		Files.createSymbolicLink(output.toPath(), new File(dir, "unmounted/merged.pdf").toPath());
		outputs.add(output);
		// Row 0 gets a real PDF again, so that only the writing of the output can fail.
		choose(0, pdf("a.pdf", "A", 1).getPath());
		// Opening the link for writing fails because its target folder is missing, giving the path
		// followed by the system reason.
		assertEquals(output.getPath() + " (No such file or directory)", process());
	}

	@Test
	public void backFinishes() {
		// Both the down and the up event are sent, as a real back press delivers both.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	private void addRows(int count) {
		for (int i = 0; i < count; i++)
			activity.findViewById(R.id.button1).performClick();
	}

	private LinearLayout row(int index) {
		// Skips the three fixed children and each row's label; for example, index 1 maps to child
		// 6.
		return (LinearLayout) layout.getChildAt(4 + 2 * index);
	}

	/** Taps the row's "..." and hands the path back as FileChooser's result. */
	private void choose(int index, String path) {
		row(index).getChildAt(1).performClick();
		// getNextStartedActivity pops the intent this tap started, so the result answers that same
		// request.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
				Activity.RESULT_OK, new Intent().putExtra("result", path));
	}

	private static void tap(FileChooser chooser, String name) {
		ListAdapter adapter = chooser.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A fresh view is built for each position to read its name, and the click then passes
			// i so that it maps to the chooser's entries.
			View view = adapter.getView(i, null, chooser.getListView());
			if (name.equals(text(view.findViewById(R.id.TextView01)))) {
				chooser.getListView().performItemClick(view, i, i);
				return;
			}
		}
		fail(name + " is not listed");
	}

	/** Taps "Process Files", waits for the merge task and returns the toast it ends with. */
	private String process() throws Exception {
		activity.findViewById(R.id.button2).performClick();
		// This no-op task is queued behind the merge task on the serial executor, so its
		// completion means the merge's background work has finished.
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(60, TimeUnit.SECONDS);
		// Idling the main looper runs the task's completion on the UI thread, which shows the
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private File processed() throws Exception {
		String toast = process();
		// Accepts /sdcard/merged.pdf or merged_ followed by digits; the group captures the whole
		// path.
		Matcher matcher = Pattern.compile("File: (/sdcard/merged(_\\d+)?\\.pdf) created").matcher(toast);
		assertTrue(toast, matcher.matches());
		File merged = new File(matcher.group(1));
		// Recorded before the file check, so cleanUp deletes it even if that check fails.
		outputs.add(merged);
		assertTrue(merged.isFile());
		return merged;
	}

	/** A PDF of the given pages, each with a bookmark (title and page number), and a form field. */
	private File pdf(String name, String title, int pages) throws Exception {
		File file = new File(dir, name);
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		for (int p = 1; p <= pages; p++) {
			document.newPage();
			document.add(new Paragraph(title + p));
			// Each page gets one bookmark that jumps to its own page number, named title plus that
			// number.
			new PdfOutline(writer.getRootOutline(), PdfAction.gotoLocalPage(p,
					new PdfDestination(PdfDestination.FIT), writer), title + p);
		}
		// A single text field named title, so merged fields can be traced back to their source
		// file.
		writer.addAnnotation(new TextField(writer, new Rectangle(50, 50, 200, 80), title).getTextField());
		document.close();
		return file;
	}

	private static String text(View view) {
		// Works for any TextView, including buttons, since Button extends TextView.
		return ((TextView) view).getText().toString();
	}
}
