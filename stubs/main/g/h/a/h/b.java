// Stand-in for the image picker library's configuration (obfuscated names kept), filled in by
// FileChooserChromeClient and handed to the picker screens under the "ImagePickerConfig" extra.
package g.h.a.h;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.util.ArrayList;

public class b implements Parcelable {
	/** The default root folder for captured images (the camera folder). */
	public static final String A = Environment.DIRECTORY_DCIM;

	/** Colours as #RRGGBB: toolbar, status bar, toolbar text, toolbar icon, progress bar, background, indicator. */
	public String d, e, f, g, h, i, j;
	/** A LIKE pattern the images' folder name must match; empty for every folder. */
	public String k;
	/** l: camera only; m: multiple selection; n: folder mode; o: show camera; p: keep screen on. */
	public boolean l, m, n, o, p;
	/** The most images that may be picked. */
	public int q;
	/** Texts: done button, folder screen title, image screen title. */
	public String r, s, t;
	/** Root folder (e.g. A) and subfolder (the app's name) for captured images. */
	public String v, w;
	/** Whether to always show the done button. */
	public boolean x;
	/** Images already selected. */
	public ArrayList<Image> y = new ArrayList<>();
	/** The request code the picker is started with. */
	public int z;

	public b() {
	}

	protected b(Parcel in) {
		d = in.readString();
		e = in.readString();
		f = in.readString();
		g = in.readString();
		h = in.readString();
		i = in.readString();
		j = in.readString();
		k = in.readString();
		l = in.readInt() != 0;
		m = in.readInt() != 0;
		n = in.readInt() != 0;
		o = in.readInt() != 0;
		p = in.readInt() != 0;
		q = in.readInt();
		r = in.readString();
		s = in.readString();
		t = in.readString();
		v = in.readString();
		w = in.readString();
		x = in.readInt() != 0;
		y = in.createTypedArrayList(Image.CREATOR);
		z = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(d);
		dest.writeString(e);
		dest.writeString(f);
		dest.writeString(g);
		dest.writeString(h);
		dest.writeString(i);
		dest.writeString(j);
		dest.writeString(k);
		dest.writeInt(l ? 1 : 0);
		dest.writeInt(m ? 1 : 0);
		dest.writeInt(n ? 1 : 0);
		dest.writeInt(o ? 1 : 0);
		dest.writeInt(p ? 1 : 0);
		dest.writeInt(q);
		dest.writeString(r);
		dest.writeString(s);
		dest.writeString(t);
		dest.writeString(v);
		dest.writeString(w);
		dest.writeInt(x ? 1 : 0);
		dest.writeTypedList(y);
		dest.writeInt(z);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<b> CREATOR = new Creator<b>() {
		@Override
		public b createFromParcel(Parcel in) {
			return new b(in);
		}

		@Override
		public b[] newArray(int size) {
			return new b[size];
		}
	};
}
