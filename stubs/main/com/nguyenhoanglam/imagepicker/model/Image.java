// Stand-in for the image picker library's picked image: its MediaStore id, display name and path.
package com.nguyenhoanglam.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Image implements Parcelable {
	public long id;
	public String name;
	public String path;

	public Image(long id, String name, String path) {
		this.id = id;
		this.name = name;
		this.path = path;
	}

	protected Image(Parcel in) {
		id = in.readLong();
		name = in.readString();
		path = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(path);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Image> CREATOR = new Creator<Image>() {
		@Override
		public Image createFromParcel(Parcel in) {
			return new Image(in);
		}

		@Override
		public Image[] newArray(int size) {
			return new Image[size];
		}
	};
}
