package com.renbemex.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsGreetingAndMenuToast() {
        MainActivity activity = Harness.launch();
        assertEquals(List.of("Hola Mateo, ¿en qué te puedo ayudar hoy? 🎙️"), Harness.texts(activity));

        activity.findViewById(R.id.btnMenu).performClick();
        assertEquals("Historial y Ajustes próximamente", ShadowToast.getTextOfLatestToast());
    }
}
