/*
 * Holds card block numbers in ascending order, each with a data array or null, and carries them
 * across a Parcel. The same object is used as a request, naming blocks with null data, and as a
 * result, with each block's data filled in.
 */
package cn.prirato.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 13.56MHz 卡的块集合: block numbers, each with its data (null where the data is still to be read)
 */
public class CardBlocks implements Parcelable {

    /**
     * TreeMap keeps the keys sorted, so getBlocks and the parcel both list blocks in ascending
     * order; a repeated put replaces the earlier data.
     */
    private final TreeMap<Integer, byte[]> mBlocks = new TreeMap<>();

    public void put(int block, byte[] data) {
        mBlocks.put(block, data);
    }

    public byte[] get(int block) {
        return mBlocks.get(block);
    }

    /**
     * Returns TreeMap's live key view, not a copy, so removing a number from it removes that
     * block.
     */
    public Set<Integer> getBlocks() {
        return mBlocks.keySet();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is the count, then each block's number and array; a null array comes back as
        // null, which ParcelTest checks with block 4.
        dest.writeInt(mBlocks.size());
        for (Map.Entry<Integer, byte[]> block : mBlocks.entrySet()) {
            dest.writeInt(block.getKey());
            dest.writeByteArray(block.getValue());
        }
    }

    public static final Creator<CardBlocks> CREATOR = new Creator<CardBlocks>() {
        @Override
        public CardBlocks createFromParcel(Parcel in) {
            CardBlocks cbs = new CardBlocks();
            // Reads as many pairs as the leading count says; a count of zero or less gives an
            // empty set.
            for (int i = in.readInt(); i > 0; i--) {
                cbs.put(in.readInt(), in.createByteArray());
            }
            return cbs;
        }

        @Override
        public CardBlocks[] newArray(int size) {
            return new CardBlocks[size];
        }
    };
}
