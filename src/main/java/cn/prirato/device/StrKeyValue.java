/*
 * Immutable string pair that crosses a Parcel as two strings. DeviceStandIn returns lists of them
 * for values such as uid, size, mode and power, and tests look values up by key.
 */
package cn.prirato.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 键值对 (字符串), as the device's service returns them in lists
 */
public class StrKeyValue implements Parcelable {

    private final String mKey;
    private final String mValue;

    public StrKeyValue(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The key must go first, because createFromParcel reads two strings in this order and Java
        // evaluates the constructor arguments left to right.
        dest.writeString(mKey);
        dest.writeString(mValue);
    }

    public static final Creator<StrKeyValue> CREATOR = new Creator<StrKeyValue>() {
        @Override
        public StrKeyValue createFromParcel(Parcel in) {
            return new StrKeyValue(in.readString(), in.readString());
        }

        @Override
        public StrKeyValue[] newArray(int size) {
            return new StrKeyValue[size];
        }
    };
}
