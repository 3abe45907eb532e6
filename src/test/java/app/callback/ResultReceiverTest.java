/*
 * Checks that a ResultReceiver written to a Parcel and read back through CREATOR still reaches the
 * original: a code and Bundle sent on the copy's binder must arrive, in that order, at the
 * original's onResult.
 */
package app.callback;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {

    @Test
    public void resultSentThroughTheParcelledCopyReachesTheOriginal() throws Exception {
        List<Object> got = new ArrayList<>();
        ResultReceiver original = new ResultReceiver(Parcel.obtain()) {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                got.add(resultCode);
                got.add(resultData.getString("file"));
            }
        };

        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // The parcel is rewound because writing leaves its position at the end, and the copy must
        // be read from the start.
        parcel.setDataPosition(0);
        ResultReceiver copy = ResultReceiver.CREATOR.createFromParcel(parcel);
        Bundle data = new Bundle();
        data.putString("file", "Hejo_2001.mp4");
        copy.binder.send(7, data);

        assertEquals(List.of(7, "Hejo_2001.mp4"), got);
    }
}
