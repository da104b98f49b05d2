/*
 * Extends the platform Location with a mock flag and a device date-time string that are carried
 * through parcelling. writeToParcel appends both after the platform's own fields. CREATOR rebuilds
 * the platform part first, copies it in with set, and then reads the two extras in the same order.
 * isFromMockProvider is overridden so callers see the stored flag.
 */
package com.selbevan.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.tenpearls.android.utils.AppLog;

public class ExtendedLocation extends Location implements Parcelable {


	public ExtendedLocation(String provider) {
		super(provider);
	}

	/**
	 * The extras are written after the superclass data, and CREATOR must read them back in exactly
	 * this order: flag first, then the string.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The boolean is written as an int (1 or 0) and read back as true for any non-zero value.
		dest.writeInt(mockFlag ? 1 : 0);
		dest.writeString(deviceDateTime);
	}
    

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<ExtendedLocation> CREATOR = new Parcelable.Creator<ExtendedLocation>() {
		public ExtendedLocation createExtendedLocation(Parcel in) {
			Location platform = Location.CREATOR.createFromParcel(in); // the platform's own fields, as its writer wrote them
			ExtendedLocation location = new ExtendedLocation(platform.getProvider());
			// set copies the platform fields into the new instance, after which the mock flag and
			// device date-time, which set does not cover, are read.
			location.set(platform);

            location.mockFlag = in.readInt()!=0;

			location.deviceDateTime = in.readString();

			return location;
		}

		public ExtendedLocation[] newExtendedLocationArray(int size) {
			return new ExtendedLocation[size];
		}

		@Override
		public ExtendedLocation createFromParcel(Parcel source) {
			return createExtendedLocation(source);

		}

		@Override
		public ExtendedLocation[] newArray(int size) {
			return newExtendedLocationArray(size);
		}
	};

	public void setMockFlag(boolean mockFlag){
        this.mockFlag = mockFlag;
    }
	private boolean mockFlag;

    public String getDeviceDateTime() {
        return deviceDateTime;
    }

    public void setDeviceDateTime(String deviceDateTime) {
        this.deviceDateTime = deviceDateTime;
    }

    private String deviceDateTime;

    /**
     * Returns the flag stored on this object instead of the platform's value, and logs every call
     * at debug level.
     */
    @Override
    public boolean isFromMockProvider() {
        AppLog.log(Log.DEBUG, "AdvanceLocation","isFromMockProvider: "+mockFlag);
        return mockFlag;
    }
}
