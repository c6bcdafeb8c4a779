/*
 * Writes a StrKeyValue and then a CardBlocks into one Parcel and reads both back in the same
 * order. It checks the pair, the block order and a null block. It runs under Robolectric so that
 * Parcel works off the device.
 */
package cn.prirato.device;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @Test
    public void keyValueAndCardBlocksCrossAParcelUnchanged() {
        CardBlocks blocks = new CardBlocks();
        blocks.put(9, new byte[]{1, 2, 3});
        // Block 4 is put after block 9 and with null data, so one result checks both sorting and
        // that null survives.
        blocks.put(4, null);
        Parcel parcel = Parcel.obtain();
        new StrKeyValue("uid", "1A2B3C4D").writeToParcel(parcel, 0);
        blocks.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; the two objects share one parcel, so they must be
        // read in the order they were written.
        parcel.setDataPosition(0);

        StrKeyValue keyValue = StrKeyValue.CREATOR.createFromParcel(parcel);
        CardBlocks back = CardBlocks.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("uid", keyValue.getKey());
        assertEquals("1A2B3C4D", keyValue.getValue());
        assertEquals(Set.of(4, 9), back.getBlocks());
        assertArrayEquals(new byte[]{1, 2, 3}, back.get(9));
        assertNull(back.get(4));
    }
}
