package com.renbemex.app;

import static com.renbemex.app.Harness.launch;
import static com.renbemex.app.Harness.say;
import static com.renbemex.app.Harness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static final String GREETING = "Hola Mateo, ¿en qué te puedo ayudar hoy? 🎙️";

    @Test
    public void textMessageGetsReplyWithHistoryOfTheLastTen() {
        MainActivity activity = launch();
        TextView edit = activity.findViewById(R.id.editMessage);
        edit.setText("Hola");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSend).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnMic).getVisibility());

        String reply = say(activity, "Hola");
        assertEquals(List.of(GREETING, "Hola", reply), texts(activity));
        assertEquals("Esteban (Compañero) para Mateo: recibí «Hola» con 1 mensajes de historial.", reply);
        // The history grows by the earlier pairs only, and stops at ten entries.
        for (int n : new int[]{3, 5, 7, 9, 10}) {
            assertTrue(say(activity, "Otra").endsWith("con " + n + " mensajes de historial."));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMic).getVisibility());
        assertTrue(activity.findViewById(R.id.btnMic).isEnabled());
    }

    @Test
    public void blankTextSendsNothing() {
        MainActivity activity = launch();
        ((TextView) activity.findViewById(R.id.editMessage)).setText("   ");
        activity.findViewById(R.id.btnSend).performClick();
        assertEquals(List.of(GREETING), texts(activity));
    }

    @Test
    public void serverFailuresShowNoticesThatStayOutOfHistory() throws Exception {
        MainActivity activity = launch();
        int port = Harness.server.port();
        Harness.server.stop();
        try {
            assertTrue(say(activity, "Hola").startsWith("⚠️ Error de conexión: "));
            assertTrue(activity.findViewById(R.id.btnMic).isEnabled());
        } finally {
            Harness.server = new ChatServer(port);
        }
        Harness.replacingServer(502, 10, "no es JSON",
                () -> assertEquals("⚠️ Error al procesar la respuesta.", say(activity, "Hola")));
        // The connection drops while the body is read: a connection error, and the controls come back.
        Harness.replacingServer(200, 100, "{\"reply\":", () -> {
            assertTrue(say(activity, "Hola").startsWith("⚠️ Error de conexión: "));
            assertTrue(activity.findViewById(R.id.btnMic).isEnabled());
        });
        assertTrue(say(activity, "Otra vez").endsWith("con 4 mensajes de historial."));
    }

    @Test
    public void psychologistModeChangesNameAndReplies() {
        MainActivity activity = launch();
        activity.findViewById(R.id.layoutModelSelector).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        items.performItemClick(null, 1, 2);
        assertEquals("Esteban (Psicólogo)", ((TextView) activity.findViewById(R.id.textModelName)).getText().toString());
        assertEquals(0xFF10B981, ((ColorDrawable) activity.findViewById(R.id.modelDot).getBackground()).getColor());
        assertTrue(say(activity, "Hola").startsWith("Esteban (Psicólogo) para Mateo"));
    }

    @Test
    public void clearDialogYesEmptiesTheListAndNoKeepsIt() {
        MainActivity activity = launch();
        say(activity, "Hola");
        List<String> before = texts(activity);

        activity.findViewById(R.id.btnClearChat).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Borrar conversación", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, texts(activity));

        activity.findViewById(R.id.btnClearChat).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Conversación eliminada. ¿En qué te puedo ayudar hoy? 🎙️"), texts(activity));
    }
}
