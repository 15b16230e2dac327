/*
 * Lets the user build a list of PDF files row by row and start a merge of them. Each added row
 * holds a numbered label, a path view and two buttons. Clicking the path or the ... button stores
 * the row's index in currItm and opens FileChooser, and onActivityResult writes the chosen path
 * into that row. Three parallel lists hold each row's path view, label and row layout at the same
 * index, and every view in a row carries that index as its tag. The merge button, shown once a
 * path is chosen while two or more rows exist, runs MergeFiles on the path views.
 */
package com.torvelix.pdfmerger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PDFMergerActivity extends Activity {
    private List<TextView> pdfList = null;
    private List<TextView> pdfTextList = null;
    private List<LinearLayout> pdfLayList = null;
    /**
     * Index of the row whose file chooser is open; read when its result comes back.
     */
    private int currItm;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	final Context context = this;


	AppBrain.init(this);
	setContentView(R.layout.main);

	Button btnAdd = (Button) findViewById(R.id.button1);
	pdfList = new ArrayList<TextView>();
	pdfTextList = new ArrayList<TextView>();
	pdfLayList = new ArrayList<LinearLayout>();

	btnAdd.setOnClickListener(new OnClickListener() {
	    
	    public void onClick(View v) {
		final TextView tv = new TextView(context);
		tv.setText("Pdf File " + (pdfList.size() + 1) + ":");
		pdfTextList.add(tv);

		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(tv);

		final LinearLayout newLay = new LinearLayout(context);
		final TextView pathView = new TextView(context);
		pdfList.add(pathView);
		// Right after the add, indexOf gives the last position, so the tag is the new row's index.
		pathView.setTag(pdfList.indexOf(pathView));

		pathView.setOnClickListener(new OnClickListener() {
		    
		    public void onClick(View v) {
			currItm = ((Number) v.getTag()).intValue();

			Intent myIntent = new Intent(PDFMergerActivity.this,
				FileChooser.class);
			// Request code 1 is the one onActivityResult handles.
			PDFMergerActivity.this.startActivityForResult(myIntent,
				1);
		    }
		});

		newLay.addView(pathView);

		Button btn = new Button(context);
		btn.setText("...");
		btn.setTag(pdfList.indexOf(pathView));

		btn.setOnClickListener(new OnClickListener() {

		    public void onClick(View v) {
			currItm = ((Number) v
				    .getTag()).intValue();

			Intent myIntent = new Intent(PDFMergerActivity.this,
				FileChooser.class);
			PDFMergerActivity.this.startActivityForResult(myIntent,
				1);
		    }
		});

		newLay.addView(btn);

		final Button btnDel = new Button(context);
		btnDel.setText("X");
		btnDel.setTag(pdfList.indexOf(pathView));
		btnDel.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {

			int idx = ((Number) v
				    .getTag()).intValue();

			// Views are removed by the tag's index before the list entries are dropped, since the
			// lists supply those views.
			layout.removeView(pdfTextList.get(idx));
			layout.removeView(pdfLayList.get(idx));

			pdfList.remove(idx);
			pdfTextList.remove(idx);
			pdfLayList.remove(idx);

			// renumber the remaining rows and their tags
			for (int i = 0; i < pdfList.size(); i++) {
			    pdfTextList.get(i).setText(
				    "Pdf File " + (i + 1) + ":");

			    for (int c = 0; c < pdfLayList.get(i)
				    .getChildCount(); c++)
				pdfLayList.get(i).getChildAt(c).setTag(i);

			}
			
			// With fewer than two rows left there is nothing to merge, so the merge button is
			// hidden.
			if (pdfList.size() < 2) {
			    Button btnProc = (Button) findViewById(R.id.button2);
			    btnProc.setVisibility(View.INVISIBLE);
			}
		    }
		});
		newLay.addView(btnDel);
		layout.addView(newLay);
		// Added last so pdfLayList keeps the same index as pdfList and pdfTextList for this row.
		pdfLayList.add(newLay);

	    }
	});

	Button btnPr = (Button) findViewById(R.id.button2);

	btnPr.setOnClickListener(new OnClickListener() {
	    
	    public void onClick(View v) {
		String output = "/sdcard/merged.pdf";
		File file = new File(output);
		int fi = 0;
		// Picks the first free name: if merged.pdf and merged_1.pdf exist, output becomes
		// merged_2.pdf.
		while (file.exists()) {
		    fi++;
		    output = "/sdcard/merged_" + fi + ".pdf";
		    file = new File(output);
		}

		// The task reads each input path from these views, in list order.
		MergeFiles task = new MergeFiles(v.getContext(), pdfList, output,
			true);
		task.execute("");

	    }
	});

	LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
	AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
	layout.addView(adView);
	adView.loadAd(new AdRequest());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	switch (requestCode) {
	case 1:
	    // A cancelled choice leaves the row unchanged.
	    if (resultCode == Activity.RESULT_OK) {
		String result = data.getStringExtra("result");
		pdfList.get(currItm).setText(result); // Pdf list
		Toast.makeText(getApplicationContext(), result,
			Toast.LENGTH_SHORT).show();

		// The merge button appears only after a path is chosen while at least two rows exist.
		if (pdfList.size() > 1) {
		    Button btnProc = (Button) findViewById(R.id.button2);
		    btnProc.setVisibility(View.VISIBLE);
		}
	    }
	    break;
	}
    }
    
    @Override
    public void onBackPressed() {
	// Shows an interstitial ad before closing the activity.
	AppBrain.getAds().showInterstitial(this);
	
	finish();
    }

}
