package fr.dalroza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The fixed rules that give a US live channel its theme from its name and bouquet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveThemeRulesTest {

    /** "kids" after a network name is no call sign: PBS Kids channels are for children, not culture. */
    @Test
    public void pbsKidsIsNoAffiliate() {
        assertEquals(1 << 6, GenreClassifier.network("pbs kids cartoons", "us"));
        assertNotEquals(1 << 19, GenreClassifier.supported("pbs kids", "usa pbs", "us"));
        assertEquals(1 << 19, GenreClassifier.supported("pbs wnet", "usa pbs", "us"));
    }
}
