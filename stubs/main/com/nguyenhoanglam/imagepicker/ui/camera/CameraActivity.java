// Stand-in for the image picker library's camera screen: starts the system camera
// (MediaStore.ACTION_IMAGE_CAPTURE) and returns what it got, or RESULT_CANCELED when no camera app
// is there or the capture was cancelled.
package com.nguyenhoanglam.imagepicker.ui.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

public class CameraActivity extends Activity {
	private static final int REQUEST_CAPTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		try {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
		} catch (ActivityNotFoundException e) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAPTURE) {
			// Returns the camera app's own intent, not the captured Image under
			// "ImagePickerImages" as the library does.
			setResult(resultCode == RESULT_OK ? RESULT_OK : RESULT_CANCELED, data);
			finish();
		}
	}
}
