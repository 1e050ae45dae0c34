// Stand-in for the image picker library's picker screen: lists the device's images from MediaStore
// (only the folders matching the config's folderNamePattern, when set) and returns the tapped one as an
// ArrayList<Image> under "ImagePickerImages"; back returns RESULT_CANCELED.
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nguyenhoanglam.imagepicker.model.Config;
import com.nguyenhoanglam.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends Activity {
	/** The images listed, in the list's order. */
	public final List<Image> images = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config config = getIntent().getParcelableExtra("ImagePickerConfig");
		if (config == null) {
			config = new Config();
		}
		// folderMode only picks the title here and no folder list is shown, unlike the library,
		// whose folder mode opens on a list of folders.
		String title = config.folderMode ? config.folderTitle : config.imageTitle;
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		}
		loadImages(config.folderNamePattern);

		List<String> labels = new ArrayList<>();
		for (Image image : images) {
			labels.add(image.name != null ? image.name : String.valueOf(image.id));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
		// One tap returns that image at once, whatever the config says, while the library allows
		// multiple selection confirmed with a done button.
		list.setOnItemClickListener((parent, view, position, id) -> {
			ArrayList<Image> picked = new ArrayList<>();
			picked.add(images.get(position));
			setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("ImagePickerImages", picked));
			finish();
		});
		setContentView(list);
	}

	/** Reads the device's images, newest first; folderPattern is a LIKE pattern on the folder name. */
	private void loadImages(String folderPattern) {
		String[] projection = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATA
		};
		String selection = null;
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(folderPattern)) {
			selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " LIKE ?";
			selectionArgs = new String[]{folderPattern};
		}
		try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
			if (cursor == null) {
				return;
			}
			int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
			int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (idColumn < 0) {
				return;
			}
			while (cursor.moveToNext()) {
				images.add(new Image(cursor.getLong(idColumn),
						nameColumn >= 0 ? cursor.getString(nameColumn) : null,
						pathColumn >= 0 ? cursor.getString(pathColumn) : null));
			}
		} catch (SecurityException e) {
			// Without permission to read the images the list stays empty.
		}
	}
}
