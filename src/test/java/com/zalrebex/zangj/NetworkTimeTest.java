package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: with the time server out of reach (as here), the network clock keeps the delta it had. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTimeTest {

    @Test
    public void anUnreachableTimeServerLeavesTheNetworkDeltaAsItWas() {
        long before = ZangiEngine2.getNetworkDelta();
        ZangiEngine2.syncNetworkTime();
        TestEngine.finishBackgroundWork();
        assertEquals(before, ZangiEngine2.getNetworkDelta());
    }
}
