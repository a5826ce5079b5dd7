package com.renbemex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ChatServer;

/** Launches MainActivity against the stand-in server and reads the chat list back as it is shown. */
final class Harness {

    /** The stand-in, started on a free loopback port unless chat.api.base names a server already. */
    static ChatServer server;

    static {
        if (System.getProperty("chat.api.base") == null) {
            try {
                server = new ChatServer(0);
            } catch (IOException e) {
                throw new ExceptionInInitializerError(e);
            }
            System.setProperty("chat.api.base", "http://127.0.0.1:" + server.port());
        }
    }

    private Harness() {}

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs check with another server in the stand-in's place: it answers every request with status and body,
     * announced as length bytes, so a larger length cuts the body short.
     */
    static void replacingServer(int status, int length, String body, Runnable check) throws IOException {
        int port = server.port();
        server.stop();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        other.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(status, length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body.getBytes(UTF_8));
            }
        });
        other.start();
        try {
            check.run();
        } finally {
            other.stop(0);
            server = new ChatServer(port);
        }
    }

    /** Binds the list's item at position through ChatAdapter, as the RecyclerView would. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static View item(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerChat);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static int count(MainActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerChat)).getAdapter().getItemCount();
    }

    static String text(MainActivity activity, int position) {
        return ((TextView) item(activity, position).findViewById(R.id.messageText)).getText().toString();
    }

    static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count(activity); i++) texts.add(text(activity, i));
        return texts;
    }

    static String last(MainActivity activity) {
        return text(activity, count(activity) - 1);
    }

    /** Types text and taps send, then waits for the reply. */
    static String say(MainActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.editMessage)).setText(text);
        activity.findViewById(R.id.btnSend).performClick();
        return awaitReply(activity);
    }

    /** Waits until the "..." placeholder has been replaced, and returns what took its place. */
    static String awaitReply(MainActivity activity) {
        await(() -> !last(activity).equals("..."));
        return last(activity);
    }

    /** Runs the main looper until done holds, for 10 s at most; replies reach it through runOnUiThread. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no llegó a tiempo", done.getAsBoolean());
    }
}
