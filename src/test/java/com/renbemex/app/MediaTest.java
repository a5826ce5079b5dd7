package com.renbemex.app;

import static com.renbemex.app.Harness.await;
import static com.renbemex.app.Harness.awaitReply;
import static com.renbemex.app.Harness.launch;
import static com.renbemex.app.Harness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The microphone and the camera are devices: the test writes the file each would write. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File audioFile(Activity activity) {
        return new File(activity.getCacheDir(), "esteban_audio.m4a");
    }

    private static View micWithPermission(MainActivity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return activity.findViewById(R.id.btnMic);
    }

    /** Lets the recording run: real time for its length, the looper's clock for its timer. */
    private static void record(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void voiceNoteIsSentAndReplacedByTranscription() throws Exception {
        MainActivity activity = launch();
        View mic = micWithPermission(activity);
        mic.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordingOverlay).getVisibility());
        Files.write(audioFile(activity).toPath(), new byte[1234]);
        record(1000);
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.recordingTimer)).getText().toString());

        mic.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.recordingOverlay).getVisibility());
        awaitReply(activity);
        assertEquals(List.of("Hola Mateo, ¿en qué te puedo ayudar hoy? 🎙️", "🎙️ \"audio de 1234 bytes\"",
                "Esteban (Compañero) para Mateo: recibí «audio de 1234 bytes» con 1 mensajes de historial."),
                texts(activity));
        assertTrue(mic.isEnabled());
    }

    @Test
    public void shortOrEmptyRecordingSendsNothing() throws Exception {
        MainActivity activity = launch();
        View mic = micWithPermission(activity);
        mic.performClick();
        Files.write(audioFile(activity).toPath(), new byte[100]);
        mic.performClick();
        assertEquals("Mantén presionado para grabar", ShadowToast.getTextOfLatestToast());
        assertFalse(audioFile(activity).exists());

        mic.performClick();
        record(900);
        mic.performClick();
        assertEquals("Audio vacío", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Harness.count(activity));
    }

    @Test
    public void micAsksForPermissionAndRefusalShowsToast() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnMic).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Se necesita permiso de micrófono para grabar audio", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.recordingOverlay).getVisibility());
    }

    @Test
    public void galleryPicturesPreviewRemoveOneAndSendTheOther() {
        MainActivity activity = launch();
        Uri first = Uri.parse("content://fotos/1"), second = Uri.parse("content://fotos/2");
        byte[] big = jpeg(2048, 1536);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(first, () -> new ByteArrayInputStream(big));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(second, () -> new ByteArrayInputStream(big));

        activity.findViewById(R.id.btnUpload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri(null, first);
        clip.addItem(new ClipData.Item(second));
        data.setClipData(clip);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, data);

        LinearLayout strip = activity.findViewById(R.id.imagePreviewList);
        assertEquals(2, strip.getChildCount());
        strip.getChildAt(0).findViewById(R.id.btnRemovePreview).performClick();
        assertEquals(1, strip.getChildCount());

        ((TextView) activity.findViewById(R.id.editMessage)).setText("Describe");
        activity.findViewById(R.id.btnSend).performClick();
        String reply = awaitReply(activity);
        assertEquals("📷 Analizando: Describe", Harness.text(activity, 1));
        assertTrue(reply, reply.contains("recibí «1 imagen(es) de ["));
        assertTrue(reply.endsWith(" bytes: Describe» con 1 mensajes de historial."));
        assertEquals(View.VISIBLE, Harness.item(activity, 1).findViewById(R.id.messageImage).getVisibility());

        // The reply's picture is the uploaded one, downloaded from image_url: scaled to 1024 px.
        ImageView picture = Harness.item(activity, 2).findViewById(R.id.messageImage);
        await(() -> picture.getDrawable() != null);
        assertEquals(1024, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertEquals(768, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
        assertTrue(activity.findViewById(R.id.btnUpload).isEnabled());
        assertTrue(activity.findViewById(R.id.editMessage).isEnabled());
    }

    private static void pickAndSend(MainActivity activity, Uri uri) {
        activity.findViewById(R.id.btnUpload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        activity.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void pictureErrorsShowNoticeAndEnableControls() throws Exception {
        MainActivity activity = launch();
        Uri broken = Uri.parse("content://fotos/rota"), good = Uri.parse("content://fotos/1");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(broken, () -> new ByteArrayInputStream(new byte[10]));
        byte[] picture = jpeg(64, 48);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(good, () -> new ByteArrayInputStream(picture));
        pickAndSend(activity, broken);
        String reply = awaitReply(activity);
        assertTrue(reply, reply.startsWith("⚠️ Error de archivo: "));
        assertTrue(activity.findViewById(R.id.btnUpload).isEnabled());

        // The connection drops while the reply's body is read.
        Harness.replacingServer(200, 100, "{\"reply\":", () -> {
            pickAndSend(activity, good);
            assertTrue(awaitReply(activity).startsWith("⚠️ Error: "));
            assertTrue(activity.findViewById(R.id.btnUpload).isEnabled());
            assertTrue(activity.findViewById(R.id.editMessage).isEnabled());
        });
    }

    @Test
    public void cameraPhotoShowsInTheStrip() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btnUpload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.renbemex.app.fileprovider", photo.getAuthority());
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), photo.getLastPathSegment()))) {
            out.write(jpeg(64, 48));
        }
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.imagePreviewList)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imagePreviewScroll).getVisibility());
    }

    @Test
    public void quickImageFillsPromptAndOpensPictureDialog() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnQuickImage).performClick();
        assertEquals("Transfórmame esta foto. Hazla fotorrealista manteniendo la identidad.",
                ((TextView) activity.findViewById(R.id.editMessage)).getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Subir imagen", shadowOf(dialog).getTitle().toString());
    }
}
