/*
 * Checks that an openid saved by one EcardStore is read back by a fresh EcardStore on the same
 * application. This shows the value outlives the instance that wrote it.
 */
package cn.evvonia.kebiao.life;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcardStoreTest {
    @Test public void storesOpenidThroughTheKeystore() {
        EcardStore store = new EcardStore(RuntimeEnvironment.getApplication());
        store.setOpenid("o-123");
        assertEquals("o-123", new EcardStore(RuntimeEnvironment.getApplication()).openid());
    }
}
