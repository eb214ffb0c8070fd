/*
 * Carries a photo being edited between screens: bitmaps at several stages, decode sample size,
 * original dimensions, orientation, crop rectangle, source Uri and landscape description. Bitmaps
 * are not written to the Parcel, so only the numbers, Uri, crop and a string form of the
 * LandscapeInfo survive parceling. Reading from a Parcel rebuilds the LandscapeInfo and registers
 * it in the shared LandscapeInfoCollection. The copy constructor and fillFrom share references to
 * bitmaps, Rect and LandscapeInfo rather than duplicating them.
 */
package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class PhotoData implements Parcelable {
	/**
	 * transient affects only Java serialization; writeToParcel leaves these fields out on its own.
	 */
	public transient Bitmap preview, photo, mask;
	/**
	 * Decode subsampling factor; fillFrom treats 0 as unset.
	 */
	public int sampleSize;
	public int realWidth, realHeight;
	public int orientation;
	public Rect crop;

	public Uri sourcePhotoUri;
	public LandscapeInfo landscapeInfo;

	public PhotoData() {}

	public PhotoData(LandscapeInfo landscapeInfo, Uri sourcePhotoUri) {
		this.landscapeInfo = landscapeInfo;
		this.sourcePhotoUri = sourcePhotoUri;
	}

	/**
	 * Shallow copy: both objects share the same bitmaps, Rect and LandscapeInfo.
	 */
	public PhotoData(PhotoData other) {
		if (other==null)
			throw new IllegalArgumentException("Can't call copy constructor on null reference!");

		this.sampleSize = other.sampleSize;
		this.realWidth = other.realWidth;
		this.realHeight = other.realHeight;
		this.mask = other.mask;
		this.photo = other.photo;
		this.landscapeInfo = other.landscapeInfo;
		this.orientation = other.orientation;
		this.preview = other.preview;
		this.sourcePhotoUri = other.sourcePhotoUri;
		this.crop = other.crop;
	}

	/**
	 * Merges other into this, taking a value only where other has one, with 0 ints and null
	 * references counted as unset; orientation is always copied, so a 0 there overwrites. E.g.
	 * other with sampleSize 0 and realWidth 800 keeps this sampleSize and sets the width to 800. A
	 * null other throws NullPointerException.
	 */
	public void fillFrom(PhotoData other) {
		if (other.sampleSize != 0)
			this.sampleSize = other.sampleSize;
		if (other.realHeight != 0)
			this.realHeight = other.realHeight;
		if (other.realWidth != 0)
			this.realWidth = other.realWidth;
		this.orientation = other.orientation;
		if (other.landscapeInfo != null)
			this.landscapeInfo = other.landscapeInfo;
		if (other.photo != null)
			this.photo = other.photo;
		if (other.mask != null)
			this.mask = other.mask;
		if (other.preview != null)
			this.preview = other.preview;
		if (other.sourcePhotoUri != null)
			this.sourcePhotoUri = other.sourcePhotoUri;
		if (other.crop != null)
			this.crop = other.crop;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order has to match the Parcel constructor exactly: four ints, a nullable string,
		// then the Uri and Rect parcelables.
		dest.writeInt(sampleSize);

		dest.writeInt(realWidth);
		dest.writeInt(realHeight);
		dest.writeInt(orientation);

		dest.writeString(this.landscapeInfo == null ? null : this.landscapeInfo.serializeToString());

		dest.writeParcelable(this.sourcePhotoUri, 0);
		dest.writeParcelable(this.crop, 0);
	}

    public static final Parcelable.Creator<PhotoData> CREATOR = new Parcelable.Creator<PhotoData>() {
		public PhotoData createFromParcel(Parcel parcel) {
			return new PhotoData(parcel);
		}

		public PhotoData[] newArray(int size) {
			return new PhotoData[size];
		}
	};

	/**
	 * Reads fields in the order writeToParcel wrote them; a null string means no landscape info
	 * was written.
	 */
	public PhotoData(Parcel parcel) {
		sampleSize = parcel.readInt();

		realWidth = parcel.readInt();
		realHeight = parcel.readInt();

    	orientation = parcel.readInt();

       String serializedLandscapeData = parcel.readString();
        if (serializedLandscapeData!=null) {
            this.landscapeInfo = new LandscapeInfo();
            this.landscapeInfo.deserialize(serializedLandscapeData);
            
            // Registers the rebuilt instance in the shared collection so lookups there find this
            // object.
            LandscapeInfoCollection.geti().put(this.landscapeInfo);
        }
        
        // Uses this class's loader to resolve the Uri and Rect classes; either may read back as
        // null.
        this.sourcePhotoUri = parcel.readParcelable(getClass().getClassLoader());
        
        this.crop = parcel.readParcelable(getClass().getClassLoader());
        
	}
}
