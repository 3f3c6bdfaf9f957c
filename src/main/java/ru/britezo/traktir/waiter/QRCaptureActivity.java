/*
 * Scans barcodes continuously with the camera view, and the first non-null decoded text is
 * returned as RESULT_OK under EXTRA_RESULT before the activity finishes. Title and description
 * come from extras, and a resource id takes priority over a plain string. The scanner is paused
 * and resumed with the activity.
 */
package ru.britezo.traktir.waiter;

import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_qr_capture)
public class QRCaptureActivity extends TraktirActivity implements BarcodeCallback {

	public static final String EXTRA_RESULT = "result_string";

	@ViewById(R.id.barcode_scanner)
	CompoundBarcodeView barcodeView;


	@ViewById(R.id.description)
	TextView descriptionTextView;

	@Extra
	String description;

	@Extra
	int descriptionRes;

	@Extra
	String title;

	@Extra
	int titleRes;

	@AfterViews
	void init() {
		initTitle();
		initDescription();
		initScanner();
	}

	private void initScanner() {
		barcodeView.decodeContinuous(this);
		// Replaces the view's default status text with a blank.
		barcodeView.setStatusText(" ");
	}

	private void initDescription() {
		// A resource id above 0 wins; with neither extra the layout's own text stays.
		if (descriptionRes > 0) {
			descriptionTextView.setText(descriptionRes);
		} else if(description != null) {
			descriptionTextView.setText(description);
		}
	}

	private void initTitle() {
		if (titleRes > 0) {
			setTitle(titleRes);
		} else if (title != null) {
			setTitle(title);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		barcodeView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		barcodeView.pause();
	}

	private void handleResultText(String text) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_RESULT, text);
		this.setResult(RESULT_OK, resultIntent);
		this.finish();
	}
	@Override
	public void barcodeResult(BarcodeResult result) {
		// Results with null text are ignored and scanning continues; an exception while returning
		// the result is shown as a long toast.
		if (result.getText() != null) {
			try {
				handleResultText(result.getText());
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void possibleResultPoints(List<ResultPoint> resultPoints) {

	}
}
