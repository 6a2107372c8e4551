/*
 * Holds the details of one installed app (package, label, version, cache and app sizes, system and
 * blacklist flags, plus an optional icon) so a list can show them and they can pass between
 * components as a Parcel. Either constructor fills every field except the icon, which is set
 * afterwards with setApplicationIcon. Writing and reading go field by field in one fixed order.
 */
package com.zaltedor.antivirus.security.android.adapter;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class AppsListItem implements Parcelable{

	private long         mCacheSize;
	private long         mAppSize;
	private String       mPackageName;
	private String       mApplicationName;
	private String       mApplicationVersion;
	private Drawable     mIcon;
	private boolean      mSystemApp;
	private boolean      mBlackListed;
	
	
	/**
	 * The icon starts null; callers attach it separately after building the item.
	 */
	public AppsListItem(String sPackageName, String sApplicationName, long lCacheSize, long lAppSize, 
			String   sAppVersion,   boolean isSystemApp, boolean isBlackListed) {
		mCacheSize          = lCacheSize;
		mAppSize            = lAppSize;
		mPackageName	    = sPackageName;
		mApplicationName    = sApplicationName;
		mApplicationVersion = sAppVersion;
		mIcon               = null;
		mSystemApp          = isSystemApp;
		mBlackListed        = isBlackListed;
	}
	
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so changing one side without
	 * the other shifts every later value. The icon is not in the parcel, so it is null on an item
	 * built here.
	 */
	public AppsListItem(Parcel in){
		mCacheSize = in.readLong();
		mAppSize = in.readLong();
		mPackageName = in.readString();
		mApplicationName = in.readString();
		mApplicationVersion = in.readString();
		mSystemApp = in.readByte() != 0;
		mBlackListed = in.readByte() != 0;
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mCacheSize);
		dest.writeLong(mAppSize);
		dest.writeString(mPackageName);
		dest.writeString(mApplicationName);
		dest.writeString(mApplicationVersion);
		// Each boolean travels as one byte, 1 or 0, and the reader treats any nonzero byte as
		// true.
		dest.writeByte((byte) (mSystemApp ? 1 : 0));
		dest.writeByte((byte) (mBlackListed ? 1 : 0));	
	}
	
	/**
	 * The Android runtime uses this to rebuild single items and arrays of them from a Parcel.
	 */
	public static final Parcelable.Creator<AppsListItem> CREATOR = new Parcelable.Creator<AppsListItem>() {
        public AppsListItem createFromParcel(Parcel in) {
            return new AppsListItem(in);
        }

        public AppsListItem[] newArray(int size) {
            return new AppsListItem[size];
        }
	};

	
	public void setApplicationIcon(Drawable dIcon){
		mIcon = dIcon;
	}
	
	public Drawable getApplicationIcon() {
		return mIcon;
	}
	
	public String getApplicationName() {
		return mApplicationName;
	}
	
	public long getCacheSize() {
		return mCacheSize;
	}
	
	public long getAppSize() {
		return mAppSize;
	}
	
	public String getPackageName() {
		return mPackageName;
	}
	
	public String getApplicationVersion() {
		return mApplicationVersion;
	}

	public boolean getIsSystemApp() { return mSystemApp; }

	public boolean getIsBlackListedApp() { return mBlackListed; }
}
