// Stand-in for the image picker library's configuration (Config), filled in by
// FileChooserChromeClient and handed to the picker screens under the "ImagePickerConfig" extra.
package com.nguyenhoanglam.imagepicker.model;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Config implements Parcelable {
	/** The default root folder for captured images (the camera folder). */
	public static final String ROOT_DIR_DCIM = Environment.DIRECTORY_DCIM;

	/** Colours as #RRGGBB: toolbar, status bar, toolbar text, toolbar icon, progress bar, background, indicator. */
	public String toolbarColor, statusBarColor, toolbarTextColor, toolbarIconColor, progressBarColor, backgroundColor, indicatorColor;
	/** A LIKE pattern the images' folder name must match; empty for every folder. */
	public String folderNamePattern;
	/** Camera only; multiple selection; folder mode; show camera; keep screen on. */
	public boolean cameraOnly, multipleMode, folderMode, showCamera, keepScreenOn;
	/** The most images that may be picked. */
	public int maxSize;
	/** Texts: done button, folder screen title, image screen title. */
	public String doneTitle, folderTitle, imageTitle;
	/** Root folder (e.g. ROOT_DIR_DCIM) and subfolder (the app's name) for captured images. */
	public String rootDirectoryName, directoryName;
	/** Whether to always show the done button. */
	public boolean alwaysShowDoneButton;
	/** Images already selected. */
	public ArrayList<Image> selectedImages = new ArrayList<>();
	/** The request code the picker is started with. */
	public int requestCode;

	public Config() {
	}

	protected Config(Parcel in) {
		toolbarColor = in.readString();
		statusBarColor = in.readString();
		toolbarTextColor = in.readString();
		toolbarIconColor = in.readString();
		progressBarColor = in.readString();
		backgroundColor = in.readString();
		indicatorColor = in.readString();
		folderNamePattern = in.readString();
		cameraOnly = in.readInt() != 0;
		multipleMode = in.readInt() != 0;
		folderMode = in.readInt() != 0;
		showCamera = in.readInt() != 0;
		keepScreenOn = in.readInt() != 0;
		maxSize = in.readInt();
		doneTitle = in.readString();
		folderTitle = in.readString();
		imageTitle = in.readString();
		rootDirectoryName = in.readString();
		directoryName = in.readString();
		alwaysShowDoneButton = in.readInt() != 0;
		selectedImages = in.createTypedArrayList(Image.CREATOR);
		requestCode = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toolbarColor);
		dest.writeString(statusBarColor);
		dest.writeString(toolbarTextColor);
		dest.writeString(toolbarIconColor);
		dest.writeString(progressBarColor);
		dest.writeString(backgroundColor);
		dest.writeString(indicatorColor);
		dest.writeString(folderNamePattern);
		dest.writeInt(cameraOnly ? 1 : 0);
		dest.writeInt(multipleMode ? 1 : 0);
		dest.writeInt(folderMode ? 1 : 0);
		dest.writeInt(showCamera ? 1 : 0);
		dest.writeInt(keepScreenOn ? 1 : 0);
		dest.writeInt(maxSize);
		dest.writeString(doneTitle);
		dest.writeString(folderTitle);
		dest.writeString(imageTitle);
		dest.writeString(rootDirectoryName);
		dest.writeString(directoryName);
		dest.writeInt(alwaysShowDoneButton ? 1 : 0);
		dest.writeTypedList(selectedImages);
		dest.writeInt(requestCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Config> CREATOR = new Creator<Config>() {
		@Override
		public Config createFromParcel(Parcel in) {
			return new Config(in);
		}

		@Override
		public Config[] newArray(int size) {
			return new Config[size];
		}
	};
}
