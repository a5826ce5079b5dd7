/*
 * Runs a single-screen chat client that sends typed text, recorded voice notes and photos to a
 * remote chat service and shows the replies in a scrolling list. Every send path follows the same
 * pattern: set isWaiting, append the user's entry and a "..." placeholder, then build an OkHttp
 * request carrying the selected mode and the recent history. On the UI thread, the placeholder is
 * then replaced by the reply or by a warning entry. Text and audio share ApiCallback, while image
 * uploads use their own callback and resetImageUI. The messages list is read by the history
 * builder and the reply handlers, and every change to it is paired with an adapter notification.
 */
package com.renbemex.app;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all UI, recording and network state in fields, so the listeners registered in onCreate and
 * the network callbacks read and change the same values.
 */
public class MainActivity extends AppCompatActivity {

    // ── Configuración ───────────────────────────────────────
    private static final String API_BASE  = System.getProperty("chat.api.base", "https://chat-api.example");
    /**
     * The three endpoints derive from one base address, which the chat.api.base system property
     * can override. Text goes to the chat path, voice notes to the transcribe path and photos to
     * the analyze-image path.
     */
    private static final String API_CHAT  = API_BASE + "/api/chat";
    private static final String API_TRANSCRIBE = API_BASE + "/api/transcribe";
    private static final String API_ANALYZE_IMAGE = API_BASE + "/api/analyze-image";
    /**
     * Request code for the microphone permission only. The camera permission goes through
     * requestCameraPermissionLauncher and needs no code.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    // ── Vistas ──────────────────────────────────────────────
    private RecyclerView recyclerChat;
    private EditText editMessage;
    /**
     * btnSend and btnMic share one place in the layout. updateSendButton shows exactly one of
     * them, depending on whether there is text or a pending image.
     */
    private ImageButton btnSend, btnMic, btnUpload, btnClearChat;
    private LinearLayout recordingOverlay, layoutModelSelector;
    private TextView recordingTimer;
    private View recordingDot;
    private TextView textModelName;
    private View modelDot;

    /**
     * Pulses the recording dot. It is kept in a field so resetRecordingUI can cancel it.
     */
    private ObjectAnimator dotAnimator;

    /**
     * Set by launchCamera before the camera opens, because the TakePicture result only reports
     * success, not where the photo was written.
     */
    private Uri currentPhotoUri;

    // ── Estado ──────────────────────────────────────────────
    private ChatAdapter adapter;
    private List<ChatMessage> messages;
    private OkHttpClient httpClient;
    /**
     * True from the moment a request starts until its reply or error is shown. It disables the
     * send and mic buttons, blocks the image dialog and new uploads, and makes getHistoryJson drop
     * the two newest entries.
     */
    private boolean isWaiting = false;
    /**
     * Sent as the "mode" field with every request. The selector popup switches it between
     * "assistant" and "psychologist".
     */
    private String currentMode = "assistant";

    private MediaRecorder mediaRecorder;
    /**
     * Decides whether a mic tap starts or stops a recording.
     */
    private boolean isRecording = false;
    /**
     * One fixed file in the cache directory, set in onCreate. Each recording overwrites it, and a
     * recording that is too short deletes it.
     */
    private String audioFilePath;
    /**
     * recordStartTime detects taps shorter than 800 ms. recordingSeconds is advanced by
     * timerRunnable and shown in the sent audio entry.
     */
    private long recordStartTime = 0;
    /**
     * Bound to the main looper, so timerRunnable runs on the UI thread and may update the timer
     * label.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    private int recordingSeconds = 0;
    /**
     * Images that were chosen or photographed but not yet sent. While this list is non-empty, the
     * send button is shown and sendTextMessage uploads the images instead of sending text.
     */
    private List<Uri> pendingImageUris = new ArrayList<>();

    private ActivityResultLauncher<String> getContentLauncher;
    private ActivityResultLauncher<Uri> takePictureLauncher;
    private ActivityResultLauncher<String> requestCameraPermissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // ── Inicializar vistas ──────────────────────────────
        recyclerChat = findViewById(R.id.recyclerChat);
        editMessage = findViewById(R.id.editMessage);
        btnSend = findViewById(R.id.btnSend);
        btnMic = findViewById(R.id.btnMic);
        btnUpload = findViewById(R.id.btnUpload);
        btnClearChat = findViewById(R.id.btnClearChat);
        recordingOverlay = findViewById(R.id.recordingOverlay);
        recordingTimer = findViewById(R.id.recordingTimer);
        recordingDot = findViewById(R.id.recordingDot);

        // ── Toolbar y Selectores ────────────────────────────
        ImageButton btnMenu = findViewById(R.id.btnMenu);
        Button btnQuickImage = findViewById(R.id.btnQuickImage);
        Button btnQuickVideo = findViewById(R.id.btnQuickVideo);
        
        layoutModelSelector = findViewById(R.id.layoutModelSelector);
        textModelName = findViewById(R.id.textModelName);
        modelDot = findViewById(R.id.modelDot);

        // Builds a new popup on each tap. Item ids 1 and 2 map to the two mode strings, and the
        // label and dot colour change with them so the user can see which mode the next request
        // will use.
        layoutModelSelector.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(this, layoutModelSelector);
            popup.getMenu().add(0, 1, 0, "Esteban (Compañero)");
            popup.getMenu().add(0, 2, 1, "Esteban (Psicólogo)");
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 1) {
                    currentMode = "assistant";
                    textModelName.setText("Esteban (Compañero)");
                    modelDot.setBackgroundResource(R.drawable.dot_accent);
                } else if (item.getItemId() == 2) {
                    currentMode = "psychologist";
                    textModelName.setText("Esteban (Psicólogo)");
                    modelDot.setBackgroundColor(0xFF10B981); // Green
                }
                return true;
            });
            popup.show();
        });

        // ── Setup RecyclerView ──────────────────────────────
        messages = new ArrayList<>();
        adapter = new ChatAdapter(messages);
        // Connections get 30 s, and a reply may take up to 120 s to arrive before the call fails
        // with an IOException that reaches onFailure.
        httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // stackFromEnd keeps a short conversation pinned to the bottom of the list, next to the
        // input box.
        layoutManager.setStackFromEnd(true);
        recyclerChat.setLayoutManager(layoutManager);
        recyclerChat.setAdapter(adapter);

        // ── Borrar conversación ─────────────────────────────
        if (btnClearChat != null) {
            btnClearChat.setOnClickListener(v -> {
                new AlertDialog.Builder(this)
                    .setTitle("Borrar conversación")
                    .setMessage("¿Estás seguro de que deseas borrar toda esta conversación?")
                    .setPositiveButton("Sí", (dialog, which) -> {
                        // The list is emptied in one step, so the whole adapter is refreshed
                        // instead of single rows. The welcome entry is then re-added so the list
                        // is never left empty.
                        messages.clear();
                        adapter.notifyDataSetChanged();
                        addMessage("assistant", "Conversación eliminada. ¿En qué te puedo ayudar hoy? 🎙️");
                        // A pending reply removes the last entry, so its "..." placeholder is put back.
                        if (isWaiting) addMessage("assistant", "...");
                    })
                    .setNegativeButton("No", null)
                    .show();
            });
        }

        // ── Mensaje de bienvenida ───────────────────────────
        addMessage("assistant", "Hola Mateo, ¿en qué te puedo ayudar hoy? 🎙️");

        // ── Configurar botones extra ────────────────────────
        if (btnMenu != null) {
            btnMenu.setOnClickListener(v -> Toast.makeText(this, "Historial y Ajustes próximamente", Toast.LENGTH_SHORT).show());
        }
        if (btnQuickImage != null) {
            btnQuickImage.setOnClickListener(v -> {
                // Prefills a prompt and opens the image source dialog. The prompt stays in the
                // text box and is sent with the image as the "prompt" field when the user taps
                // send.
                editMessage.setText("Transfórmame esta foto. Hazla fotorrealista manteniendo la identidad.");
                showImageOptionsDialog();
            });
        }
        if (btnQuickVideo != null) {
            btnQuickVideo.setOnClickListener(v -> {
                editMessage.setText("¡Anima esta imagen! Haz un video de 5 segundos con ella.");
                showImageOptionsDialog();
            });
        }

        // ── Archivo de audio temporal ───────────────────────
        audioFilePath = getCacheDir().getAbsolutePath() + "/esteban_audio.m4a";

        // ── TextWatcher: cambiar mic ↔ enviar ───────────────
        editMessage.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit, so the mic and send swap follows the text box.
                updateSendButton();
            }
        });

        // ── Botón ENVIAR ────────────────────────────────────
        btnSend.setOnClickListener(v -> sendTextMessage());

        // ── Botón MIC — PRESIONAR PARA GRABAR ───────────────
        btnMic.setOnClickListener(v -> {
            // The mic works as a toggle: the first tap starts recording, and the second stops it
            // and sends the file.
            if (isRecording) {
                stopRecordingAndSend();
            } else {
                startRecording();
            }
        });

        // GetMultipleContents returns every picked item. A null or empty list means the picker was
        // cancelled; previewImages is then not called, and any earlier pending images stay.
        getContentLauncher = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
            if (uris != null && !uris.isEmpty()) {
                previewImages(uris);
            }
        });

        // success is false when the camera was cancelled, and the file at currentPhotoUri is then
        // not previewed.
        takePictureLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
            if (success && currentPhotoUri != null) {
                List<Uri> list = new ArrayList<>();
                list.add(currentPhotoUri);
                previewImages(list);
            }
        });

        // Only the camera uses this launcher. A grant opens the camera at once, so the user does
        // not have to pick the option again.
        requestCameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                launchCamera();
            } else {
                Toast.makeText(this, "Permiso de cámara denegado", Toast.LENGTH_SHORT).show();
            }
        });

        // ── Botón SUBIR IMAGEN ──────────────────────────────
        btnUpload.setOnClickListener(v -> showImageOptionsDialog());
    }

    // ════════════════════════════════════════════════════════
    //  UI HELPERS
    // ════════════════════════════════════════════════════════

    private void updateSendButton() {
        // trim() makes whitespace-only input count as empty, so the mic stays shown.
        boolean hasText = editMessage.getText().toString().trim().length() > 0;
        boolean hasImage = !pendingImageUris.isEmpty();
        
        if (hasText || hasImage) {
            btnMic.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
            // While a request is pending, the visible button stays in place but is disabled and
            // dimmed to 30% opacity.
            btnSend.setEnabled(!isWaiting);
            btnSend.setAlpha(isWaiting ? 0.3f : 1.0f);
        } else {
            btnSend.setVisibility(View.GONE);
            btnMic.setVisibility(View.VISIBLE);
            btnMic.setEnabled(!isWaiting);
            btnMic.setAlpha(isWaiting ? 0.3f : 1.0f);
        }
    }

    /**
     * Replaces the pending images instead of adding to them, and rebuilds the whole preview strip
     * each time. Removing one thumbnail calls back into this method with the images that remain.
     */
    private void previewImages(List<Uri> uris) {
        pendingImageUris.clear();
        pendingImageUris.addAll(uris);
        
        View scrollView = findViewById(R.id.imagePreviewScroll);
        LinearLayout listLayout = findViewById(R.id.imagePreviewList);
        listLayout.removeAllViews();

        // An empty list hides the strip. Through updateSendButton it also brings back the mic when
        // the text box is empty.
        if (pendingImageUris.isEmpty()) {
            scrollView.setVisibility(View.GONE);
            updateSendButton();
            return;
        }

        scrollView.setVisibility(View.VISIBLE);
        for (Uri uri : pendingImageUris) {
            View itemView = getLayoutInflater().inflate(R.layout.item_image_preview, listLayout, false);
            ImageView img = itemView.findViewById(R.id.previewImageView);
            ImageButton btnRemove = itemView.findViewById(R.id.btnRemovePreview);
            
            img.setImageURI(uri);
            btnRemove.setOnClickListener(v -> {
                // previewImages clears pendingImageUris first, so it gets a copy of what is left.
                pendingImageUris.remove(uri);
                previewImages(new ArrayList<>(pendingImageUris));
            });
            listLayout.addView(itemView);
        }
        updateSendButton();
    }

    /**
     * Builds the JSON array of earlier turns sent with each request as role and content pairs.
     * Example: with 14 entries while waiting, only indices 0 to 11 are read. If none of them is a
     * warning, 12 turns are collected and the last 10, turns 2 to 11, are returned.
     */
    private String getHistoryJson() {
        try {
            JSONArray history = new JSONArray();
            int end = messages.size();
            // The caller has already appended the new user entry and its placeholder, and the new
            // input travels in its own field. The two newest entries are therefore left out.
            if (isWaiting && end > 0) {
                end = Math.max(0, end - 2);
            }
            for (int i = 0; i < end; i++) {
                ChatMessage msg = messages.get(i);
                // Entries starting with the warning sign are local error notices, so they are not
                // sent as conversation turns.
                if (msg.getContent().startsWith("⚠️")) continue;
                
                JSONObject m = new JSONObject();
                m.put("role", msg.getRole());
                m.put("content", msg.getContent());
                history.put(m);
            }
            // Limit to last 10 messages
            JSONArray limitedHistory = new JSONArray();
            // Keeps only the newest 10 turns. With 12 collected turns, start is 2, so turns 2 to
            // 11 are copied.
            int start = Math.max(0, history.length() - 10);
            for (int i = start; i < history.length(); i++) {
                limitedHistory.put(history.get(i));
            }
            return limitedHistory.toString();
        } catch (Exception e) {
            // Any JSON failure yields an empty history, so the request still goes out.
            return "[]";
        }
    }

    /**
     * Sends whatever is pending. Images take priority and are uploaded with the typed text as
     * their prompt. Otherwise the text is posted as JSON to the chat endpoint with the fixed user
     * name, mode and history, and the reply arrives in ApiCallback.
     */
    private void sendTextMessage() {
        String text = editMessage.getText().toString().trim();
        
        if (!pendingImageUris.isEmpty()) {
            // A copy is handed over because the pending list is cleared right after, while the
            // upload reads its list on a background thread.
            uploadImageFiles(new ArrayList<>(pendingImageUris), text);
            pendingImageUris.clear();
            findViewById(R.id.imagePreviewScroll).setVisibility(View.GONE);
            LinearLayout imagePreviewList = findViewById(R.id.imagePreviewList);
            if (imagePreviewList != null) {
                imagePreviewList.removeAllViews();
            }
            editMessage.setText("");
            updateSendButton();
            return;
        }

        // Empty text, or a request already in flight, ends here without any change.
        if (text.isEmpty() || isWaiting) return;

        // isWaiting is set and both entries are added before getHistoryJson runs, because it
        // relies on this order to exclude them.
        isWaiting = true;
        btnSend.setEnabled(false);
        btnSend.setAlpha(0.3f);
        editMessage.setText("");

        addMessage("user", text);
        addMessage("assistant", "...");

        try {
            JSONObject body = new JSONObject();
            body.put("message", text);
            body.put("user", "Mateo");
            body.put("mode", currentMode);
            // getHistoryJson returns a string, so it is parsed back into a JSONArray to be nested
            // as an array instead of a quoted string.
            body.put("history", new JSONArray(getHistoryJson()));

            RequestBody rb = RequestBody.create(body.toString(), JSON_TYPE);
            Request req = new Request.Builder()
                .url(API_CHAT)
                .post(rb)
                .build();

            // enqueue runs the call on OkHttp's threads. ApiCallback switches back to the UI
            // thread for every view and list change.
            httpClient.newCall(req).enqueue(new ApiCallback());
        } catch (Exception e) {
            // A failure while building the request still goes through handleError, which removes
            // the placeholder just added and clears isWaiting.
            handleError("Error: " + e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════
    //  SUBIR Y ANALIZAR IMAGEN
    // ════════════════════════════════════════════════════════

    private void showImageOptionsDialog() {
        // Ignored while a request is pending. Option 0 opens the camera, asking for the camera
        // permission first if needed. Option 1 opens the system picker for any image type and
        // allows several picks.
        if (isWaiting) return;
        String[] options = {"📷 Tomar Foto", "📁 Elegir de Galería/Archivos"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Subir imagen");
        builder.setItems(options, (dialog, which) -> {
            if (which == 0) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                } else {
                    launchCamera();
                }
            } else if (which == 1) {
                getContentLauncher.launch("image/*");
            }
        });
        builder.show();
    }

    private void launchCamera() {
        try {
            // Each photo gets a new timestamped file in the cache directory, exposed to the camera
            // app through the FileProvider authority. Any exception here, including one from
            // getUriForFile, is shown as a toast.
            File photoFile = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
            currentPhotoUri = FileProvider.getUriForFile(this, "com.renbemex.app.fileprovider", photoFile);
            takePictureLauncher.launch(currentPhotoUri);
        } catch (Exception e) {
            Toast.makeText(this, "Error al iniciar cámara: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts one or more images, with an optional prompt, as a multipart form. The placeholder
     * entries and disabled controls are set on the caller's thread. Decoding, scaling, JPEG
     * encoding and the request setup run on a new background thread, and the reply is handled back
     * on the UI thread.
     */
    private void uploadImageFiles(List<Uri> uris, String promptText) {
        if (isWaiting) return;
        isWaiting = true;
        btnUpload.setEnabled(false);
        btnUpload.setAlpha(0.3f);
        editMessage.setEnabled(false);

        // Only the first image becomes the thumbnail on the user's entry. When there are several,
        // the count appears in the text, for example " (3)".
        String thumbUri = uris.get(0).toString();

        if (promptText != null && !promptText.isEmpty()) {
            addMessageWithImage("user", "📷 Analizando" + (uris.size() > 1 ? " ("+uris.size()+")" : "") + ": " + promptText, thumbUri);
        } else {
            addMessageWithImage("user", "📷 Analizando" + (uris.size() > 1 ? " ("+uris.size()+")" : "") + "...", thumbUri);
        }
        addMessage("assistant", "...");

        // Decoding and re-encoding full-size photos can take a long time, so it is done off the UI
        // thread. Every UI update from here goes through runOnUiThread.
        new Thread(() -> {
            try {
                // The fields mirror the text request: the fixed user name, the current mode and
                // the history, plus a prompt only when text was typed.
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("user", "Mateo")
                        .addFormDataPart("mode", currentMode)
                        .addFormDataPart("history", getHistoryJson());
                
                if (promptText != null && !promptText.isEmpty()) {
                    multipartBuilder.addFormDataPart("prompt", promptText);
                }

                int index = 0;
                for (Uri uri : uris) {
                    // The timestamp plus a running index keep the file names distinct even when
                    // two images are processed in the same millisecond.
                    File tempFile = new File(getCacheDir(), "upload_img_" + System.currentTimeMillis() + "_" + (index++) + ".jpg");
                    InputStream is = getContentResolver().openInputStream(uri);
                    Bitmap originalBitmap = BitmapFactory.decodeStream(is);
                    if (is != null) {
                        is.close();
                    }
                    
                    // Reducir a un máximo de 1024 px por lado
                    int maxDim = 1024;
                    int w = originalBitmap.getWidth();
                    int h = originalBitmap.getHeight();
                    if (w > maxDim || h > maxDim) {
                        // The smaller of the two ratios fits both sides within 1024 and keeps the
                        // aspect ratio. Example: 4000x3000 gives min(0.256, 0.341) = 0.256, so the
                        // image becomes 1024x768. Images already within 1024 on both sides are not
                        // scaled.
                        float ratio = Math.min((float) maxDim / w, (float) maxDim / h);
                        int nw = Math.round(w * ratio);
                        int nh = Math.round(h * ratio);
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, nw, nh, true);
                        // The full-size bitmap is recycled as soon as the scaled copy exists,
                        // freeing its memory before the next image is decoded.
                        originalBitmap.recycle();
                        originalBitmap = resizedBitmap;
                    }
                    
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    // Every image is re-encoded as JPEG at quality 70, whatever its source format,
                    // which matches the image/jpeg type of its part.
                    originalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                    fos.flush();
                    fos.close();
                    originalBitmap.recycle();

                    RequestBody imageBody = RequestBody.create(tempFile, MediaType.get("image/jpeg"));
                    // Every image is added under the same field name "images", so they form
                    // repeated parts under one name, in the order of uris.
                    multipartBuilder.addFormDataPart("images", tempFile.getName(), imageBody);
                }

                MultipartBody multipart = multipartBuilder.build();
                Request request = new Request.Builder()
                        .url(API_ANALYZE_IMAGE)
                        .post(multipart)
                        .build();

                httpClient.newCall(request).enqueue(new Callback() {
                    @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        runOnUiThread(() -> handleImageError("Error: " + e.getMessage()));
                    }
                    @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        // As with ApiCallback, the body is read here before switching to the UI
                        // thread. A read that fails midway is reported like a failed call.
                        String resp;
                        try {
                            resp = response.body() != null ? response.body().string() : "";
                        } catch (IOException e) {
                            onFailure(call, e);
                            return;
                        }
                        runOnUiThread(() -> {
                            // Removes the "..." placeholder before the reply or the error is
                            // added.
                            removeLastMessage();
                            try {
                                JSONObject json = new JSONObject(resp);
                                // A missing "reply" falls back to a fixed acknowledgement. An
                                // image URL is shown with the reply only when it starts with
                                // "http".
                                String reply = json.optString("reply", "Imagen recibida.");
                                String imageUrl = json.optString("image_url", null);
                                if (imageUrl != null && imageUrl.startsWith("http")) {
                                    addMessageWithImage("assistant", reply, imageUrl);
                                } else {
                                    addMessage("assistant", reply);
                                }
                            } catch (Exception e) {
                                addMessage("assistant", "⚠️ Error al procesar imagen.");
                            }
                            // Runs after both the success branch and the parse-failure branch, so
                            // the controls come back either way.
                            resetImageUI();
                        });
                    }
                });

            } catch (Exception e) {
                // Failures in opening, decoding or writing a file, and anything else thrown before
                // the call is enqueued, are reported here on the UI thread.
                runOnUiThread(() -> handleImageError("Error de archivo: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * The upload counterpart of handleError. It replaces the placeholder with a warning entry and
     * restores the upload controls instead of the mic.
     */
    private void handleImageError(String msg) {
        removeLastMessage();
        addMessage("assistant", "⚠️ " + msg);
        resetImageUI();
    }

    /**
     * Clears isWaiting and re-enables the upload button and text box that uploadImageFiles
     * disabled. updateSendButton then re-enables whichever of mic or send is visible.
     */
    private void resetImageUI() {
        isWaiting = false;
        btnUpload.setEnabled(true);
        btnUpload.setAlpha(1.0f);
        editMessage.setEnabled(true);
        updateSendButton();
    }

    // ════════════════════════════════════════════════════════
    //  GRABAR AUDIO
    // ════════════════════════════════════════════════════════

    private void startRecording() {
        // Without the permission, this only asks for it and returns. onRequestPermissionsResult
        // calls back into this method once permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
            return;
        }

        try {
            // Crear y configurar MediaRecorder (API 31+ usa constructor con Context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mediaRecorder = new MediaRecorder(this);
            } else {
                mediaRecorder = new MediaRecorder();
            }

            // The setters run in the order MediaRecorder requires: source, output format, encoder
            // and its settings, output file, then prepare and start. The output is AAC in an MP4
            // container at 44.1 kHz and 128 kbit/s, matching the .m4a file name and the audio/mp4
            // upload type.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setOutputFile(audioFilePath);
            mediaRecorder.prepare();
            mediaRecorder.start();

            // State is set only after start succeeded. If any earlier step throws, the catch below
            // releases the recorder and leaves isRecording false.
            isRecording = true;
            recordStartTime = System.currentTimeMillis();
            recordingSeconds = 0;

            // UI: mostrar overlay, cambiar mic, deshabilitar texto
            recordingOverlay.setVisibility(View.VISIBLE);
            btnMic.setColorFilter(0xFFFF4444);
            editMessage.setEnabled(false);
            editMessage.setHint("Grabando audio...");

            // Animación punto pulsante
            dotAnimator = ObjectAnimator.ofFloat(recordingDot, "alpha", 1f, 0.2f);
            dotAnimator.setDuration(600);
            dotAnimator.setRepeatMode(ValueAnimator.REVERSE);
            dotAnimator.setRepeatCount(ValueAnimator.INFINITE);
            dotAnimator.setInterpolator(new LinearInterpolator());
            dotAnimator.start();

            // Timer
            timerHandler.post(timerRunnable);

        } catch (Exception e) {
            Toast.makeText(this, "Error al iniciar grabación: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            isRecording = false;
            resetRecordingUI();
        }
    }

    /**
     * Each run adds one second and reschedules itself after 1000 ms, until resetRecordingUI or
     * onDestroy removes it. startRecording posts it without delay, so the first tick happens at
     * once and the label reads 0:01. After 75 ticks it shows 1:15.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            recordingSeconds++;
            int min = recordingSeconds / 60;
            int sec = recordingSeconds % 60;
            recordingTimer.setText(String.format(Locale.getDefault(), "%d:%02d", min, sec));
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Stops the recorder and then either discards or sends the file. A recording under 800 ms
     * counts as an accidental tap: the recorder is kept running until 800 ms have passed, then
     * stopped, and the file is deleted with a hint shown.
     */
    private void stopRecordingAndSend() {
        if (!isRecording) return;

        long elapsed = System.currentTimeMillis() - recordStartTime;
        boolean tooShort = elapsed < 800;

        // Esperar un momento mínimo antes de detener
        try {
            if (tooShort) {
                // Blocks the UI thread for the rest of the 800 ms; for example, a stop 300 ms
                // after start sleeps 500 ms. MediaRecorder.stop throws when no audio data has been
                // received, and the catch absorbs that.
                Thread.sleep(Math.max(0, 800 - elapsed));
            }
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            }
        } catch (Exception e) {
            // Ignorar errores del MediaRecorder
        }
        // The recorder is released, cleared and the flag reset even when stop threw. The next tap
        // then builds a fresh recorder.
        if (mediaRecorder != null) mediaRecorder.release();
        mediaRecorder = null;
        isRecording = false;
        resetRecordingUI();

        // The short file is deleted so sendAudioFile never sees it. A long enough recording goes
        // on to be uploaded.
        if (tooShort) {
            Toast.makeText(this, "Mantén presionado para grabar", Toast.LENGTH_SHORT).show();
            try { new File(audioFilePath).delete(); } catch (Exception ignored) {}
        } else {
            sendAudioFile();
        }
    }

    /**
     * Undoes the recording look set by startRecording. It runs both after a normal stop and when
     * starting failed, so dotAnimator may still be null here.
     */
    private void resetRecordingUI() {
        recordingOverlay.setVisibility(View.GONE);
        btnMic.clearColorFilter();
        editMessage.setEnabled(true);
        editMessage.setHint("Envía un mensaje...");
        timerHandler.removeCallbacks(timerRunnable);
        if (dotAnimator != null) dotAnimator.cancel();
    }

    /**
     * Uploads the single audio file as a multipart form. A missing or zero-length file stops here
     * with a toast and no change of state.
     */
    private void sendAudioFile() {
        File audioFile = new File(audioFilePath);
        if (!audioFile.exists() || audioFile.length() == 0) {
            Toast.makeText(this, "Audio vacío", Toast.LENGTH_SHORT).show();
            return;
        }

        isWaiting = true;
        btnMic.setEnabled(false);
        btnMic.setAlpha(0.3f);
        // recordingSeconds comes from the timer ticks. ApiCallback later replaces this entry's
        // text with the transcription, finding the entry by its microphone prefix.
        addMessage("user", "🎙️ Audio enviado (" + recordingSeconds + "s)");
        addMessage("assistant", "...");

        RequestBody fileBody = RequestBody.create(audioFile, MediaType.get("audio/mp4"));
        MultipartBody body = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("audio", "audio.m4a", fileBody)
            .addFormDataPart("user", "Mateo")
            .addFormDataPart("mode", currentMode)
            .addFormDataPart("history", getHistoryJson())
            .build();

        Request req = new Request.Builder()
            .url(API_TRANSCRIBE)
            .post(body)
            .build();

        // Shares ApiCallback with text messages. Besides the reply, that callback reads an
        // optional "transcription" field.
        httpClient.newCall(req).enqueue(new ApiCallback());
    }

    // ════════════════════════════════════════════════════════
    //  MENSAJES
    // ════════════════════════════════════════════════════════

    private void addMessage(String role, String content) {
        addMessageWithImage(role, content, null);
    }

    /**
     * Appends the message, notifies only the new row and scrolls to it, so the newest entry is
     * always in view.
     */
    private void addMessageWithImage(String role, String content, String imageUrl) {
        messages.add(new ChatMessage(role, content, imageUrl));
        adapter.notifyItemInserted(messages.size() - 1);
        recyclerChat.scrollToPosition(messages.size() - 1);
    }

    private void removeLastMessage() {
        if (!messages.isEmpty()) {
            messages.remove(messages.size() - 1);
            // After the removal, size() equals the index the removed item had; removing from 5
            // entries notifies position 4.
            adapter.notifyItemRemoved(messages.size());
        }
    }

    /**
     * The error path shared by text and audio. It swaps the placeholder for a warning entry, which
     * getHistoryJson later leaves out, and re-enables the mic. updateSendButton handles the send
     * button.
     */
    private void handleError(String error) {
        removeLastMessage();
        addMessage("assistant", "⚠️ " + error);
        isWaiting = false;
        btnMic.setEnabled(true);
        btnMic.setAlpha(1.0f);
        updateSendButton();
    }

    // ════════════════════════════════════════════════════════
    //  PERMISOS
    // ════════════════════════════════════════════════════════

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the microphone request is handled here. On a grant, recording starts straight away
        // without another tap.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array means the request was interrupted, and it counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                Toast.makeText(this, "Se necesita permiso de micrófono para grabar audio", Toast.LENGTH_LONG).show();
            }
        }
    }

    // ════════════════════════════════════════════════════════
    //  LIFECYCLE
    // ════════════════════════════════════════════════════════

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and releases an active recorder so the microphone is freed when the screen goes
        // away. The pending timer tick is removed so it cannot run after the activity is
        // destroyed.
        if (isRecording && mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception ignored) {}
            mediaRecorder.release();
        }
        timerHandler.removeCallbacks(timerRunnable);
    }

    // ════════════════════════════════════════════════════════
    //  API CALLBACK
    // ════════════════════════════════════════════════════════

    private class ApiCallback implements Callback {
        /**
         * Handles the replies of the chat and transcribe endpoints. onFailure is reached on
         * connection errors and timeouts.
         */
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            // handleError touches views, so it is posted to the UI thread from OkHttp's callback
            // thread.
            runOnUiThread(() -> handleError("Error de conexión: " + e.getMessage()));
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            // The body is read here, on OkHttp's thread, because string() does I/O and can be read
            // only once. Only the resulting text is passed to the UI thread. A read that fails
            // midway is reported like a failed call.
            String resp;
            try {
                resp = response.body() != null ? response.body().string() : "";
            } catch (IOException e) {
                onFailure(call, e);
                return;
            }
            runOnUiThread(() -> {
                // Quitar el "..." del asistente
                removeLastMessage();

                try {
                    JSONObject json = new JSONObject(resp);
                    // An empty or absent transcription leaves the user's audio entry unchanged.
                    String transcript = json.optString("transcription", "");

                    // Actualizar el mensaje "Audio enviado" del usuario con la transcripción real
                    if (!transcript.isEmpty() && !messages.isEmpty()) {
                        // Buscar el último mensaje del usuario (que dice "🎙️ Audio enviado...")
                        for (int i = messages.size() - 1; i >= 0; i--) {
                            // The search runs backwards, so the newest audio entry is rewritten
                            // with the quoted transcript and older ones are left alone.
                            if (messages.get(i).isUser() && messages.get(i).getContent().startsWith("🎙️")) {
                                messages.set(i, new ChatMessage("user", "🎙️ \"" + transcript + "\""));
                                adapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    }

                    // The reply is taken from "reply", else from "answer", else a fixed notice. A
                    // body that is not a JSON object falls to the catch.
                    String reply = json.optString("reply", json.optString("answer", "Sin respuesta del servidor."));
                    String imageUrl = json.optString("image_url", null);

                    if (imageUrl != null && imageUrl.startsWith("http")) {
                        addMessageWithImage("assistant", reply, imageUrl);
                    } else {
                        addMessage("assistant", reply);
                    }
                } catch (Exception e) {
                    addMessage("assistant", "⚠️ Error al procesar la respuesta.");
                }

                // Runs whether parsing succeeded or not, so a malformed reply never leaves the
                // input locked.
                isWaiting = false;
                btnMic.setEnabled(true);
                btnMic.setAlpha(1.0f);
                updateSendButton();
            });
        }
    }
}
