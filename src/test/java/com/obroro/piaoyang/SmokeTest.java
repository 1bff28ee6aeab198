package com.obroro.piaoyang;

import com.obroro.piaoyang.controller.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertNotNull(activity);
    }
}
