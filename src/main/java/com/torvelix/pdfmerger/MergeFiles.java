/*
 * Merges several PDF files, whose paths are the texts of a list of TextViews, into one output PDF
 * on a background thread while showing progress dialogs. doInBackground reads each file in list
 * order and copies every page into a single PdfCopy writer. It also gathers bookmarks shifted to
 * their merged page numbers and copies form fields, then sets the collected outline and closes the
 * document. Progress goes through publishProgress: onProgressUpdate treats negative values as
 * dialog commands and other values as page numbers. The returned string, a success line or an
 * exception message, is shown as a toast in onPostExecute.
 */
package com.torvelix.pdfmerger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BadPdfFormatException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.SimpleBookmark;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MergeFiles extends AsyncTask<String, Integer, String> {
	/**
	 * Horizontal bar that tracks the pages of the file being copied; cancelling it cancels the
	 * task.
	 */
	private ProgressDialog dlgProc;
	private Context context;
	private String filePath;
	/**
	 * Spinner shown while each input file is being opened.
	 */
	private ProgressDialog dialog;
	/**
	 * Written on the background thread just before publishProgress(-3), which copies it into the
	 * spinner's title.
	 */
	private String title;
	private List<TextView> pdf;
	/**
	 * Page count of the file being copied; it is set before publishProgress(0) so the bar's
	 * maximum matches that file.
	 */
	private int pageCount;

	/**
	 * Only the context, the path views and the output path are kept.
	 */
	public MergeFiles(Context cntx, List<TextView> pathViews,
			String outputPath, boolean paginate) {

		context = cntx;
		filePath = outputPath;
		pdf = pathViews;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(context);
		dlgProc = new ProgressDialog(context);

		dlgProc.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				MergeFiles.this.cancel(true);
			}
		});

		dlgProc.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlgProc.setTitle("Processing Page:");

		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				MergeFiles.this.cancel(true);
			}
		});
	}

	// Negative values are control codes: -1 shows the loading dialog,
	// -2 hides both dialogs, -3 updates the loading title.
	// Other values are the current page number.
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (progress[0] == -1) {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlgProc.hide();
			dialog.show();
		} else if (progress[0] == -2) {
			dialog.hide();
			dlgProc.hide();
		} else if (progress[0] == -3) {
			dialog.setTitle(title);
		} else {

			// Zero marks the start of a file: the bar is resized to pageCount and shown again,
			// since -2 hid it after the previous file.
			if (progress[0] == 0) {
				dlgProc.setMax(pageCount);
				dlgProc.show();
			}
			dlgProc.setProgress(progress[0]);
		}
	}

	@Override
	protected String doInBackground(String... params) {

		Document document = null;
		PdfCopy writer = null;

		try {

			// Number of pages already merged, used to shift the bookmarks of later files.
			int pageOffset = 0;
			ArrayList<HashMap<String, Object>> master = new ArrayList<HashMap<String, Object>>();
			int f = 0;

			while (f < pdf.size()) {
				title = "Loading " + pdf.get(f).getText().toString();
				// -3 is posted before -1 so the spinner already shows the new file name when it
				// appears.
				publishProgress(-3);
				publishProgress(-1);
				// we create a reader for a certain document
				PdfReader reader = null;
				try {
					reader = new PdfReader(pdf.get(f).getText().toString());
				} catch (IOException e1) {
					e1.printStackTrace();
					return e1.getMessage();
				}
				// Hides the spinner once the reader has opened the file.
				publishProgress(-2);
				reader.consolidateNamedDestinations();

				// we retrieve the total number of pages
				int n = reader.getNumberOfPages();
				pageCount = n;
				int p;

				publishProgress(0);

				List<HashMap<String, Object>> bookmarks = SimpleBookmark
						.getBookmark(reader);

				// collect the bookmarks, shifted to their position in the merged file
				if (bookmarks != null) {

					// Example: if the first file has 3 pages, a bookmark in the second file that
					// points at page 1 is moved to page 4; the first file needs no shift.
					if (pageOffset != 0)
						SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);
					master.addAll(bookmarks);
				}
				pageOffset += n;

				// The output document and writer are created once, from the first file, so page 1
				// of the first file sets the document's page size.
				if (f == 0) {

					// creation of a document-object
					document = new Document(reader.getPageSizeWithRotation(1));
					try {
						writer = new PdfCopy(document, new FileOutputStream(
								filePath));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return e.getMessage();
					} catch (DocumentException e) {
						e.printStackTrace();
						return e.getMessage();
					}

					// open the document

					document.open();
				}
				// we add the pages to new document

				p = 0;
				// loop over the pages
				while (p < n) {
					// Incremented first because PDF pages are numbered from 1, so p runs from 1 to
					// n.
					p++;
					// we select a page from the old document
					PdfImportedPage impPage = writer.getImportedPage(reader, p);

					publishProgress(p);

					try {
						writer.addPage(impPage);
					} catch (BadPdfFormatException e) {
						e.printStackTrace();
						return e.getMessage();
					} catch (IOException e) {
						e.printStackTrace();
						return e.getMessage();
					}
				}// while add page

				publishProgress(-2);

				// Form copy failures are only logged and the merge goes on.
				if (reader.getAcroForm() != null)
					try {
						writer.copyAcroForm(reader);
					} catch (BadPdfFormatException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				f++;
				reader.close();
			}// while

			// Outlines are set once, after the loop, because master by then holds the bookmarks of
			// every file.
			if (!master.isEmpty())
				writer.setOutlines(master);

			// we close the document

			document.close();

			return "File: " + filePath + " created";

		} catch (Exception e) {
			return e.getMessage();
		}

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Both dialogs are dismissed whether the merge succeeded or returned an error message.
		dialog.dismiss();
		dlgProc.dismiss();
		Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
	}

}
