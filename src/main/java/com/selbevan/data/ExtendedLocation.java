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

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mockFlag ? 1 : 0);
		dest.writeString(sourceName);
	}
    

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<ExtendedLocation> CREATOR = new Parcelable.Creator<ExtendedLocation>() {
		public ExtendedLocation createExtendedLocation(Parcel in) {
			String provider = in.readString();
			ExtendedLocation location = new ExtendedLocation(provider);
			location.setTime(in.readLong());
			location.setElapsedRealtimeNanos(in.readLong());
			location.setLatitude(in.readDouble());
			location.setLongitude(in.readDouble());
			// Each "has value" flag is read and skipped; the value is always set
			in.readInt();
			location.setAltitude(in.readDouble());
			in.readInt();
			location.setSpeed(in.readFloat());
			in.readInt();
			location.setBearing(in.readFloat());
			in.readInt();
			location.setAccuracy(in.readFloat());
			location.setExtras(in.readBundle());

            location.mockFlag = in.readInt()!=0;

			location.sourceName = in.readString();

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
        return sourceName;
    }

    public void setDeviceDateTime(String sourceName) {
        this.sourceName = sourceName;
    }

    private String sourceName;

    @Override
    public boolean isFromMockProvider() {
        AppLog.log(Log.DEBUG, "AdvanceLocation","isFromMockProvider: "+mockFlag);
        return mockFlag;
    }
}
