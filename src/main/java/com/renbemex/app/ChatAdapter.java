package com.renbemex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/** Shows each ChatMessage with its sender, avatar and bubble by role, its text and its picture. */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<ChatMessage> messages;

    public ChatAdapter(List<ChatMessage> messages) {
        this.messages = messages;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar, messageImage;
        final TextView senderName, messageText;

        Holder(View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            senderName = v.findViewById(R.id.senderName);
            messageText = v.findViewById(R.id.messageText);
            messageImage = v.findViewById(R.id.messageImage);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        ChatMessage msg = messages.get(position);
        boolean user = msg.isUser();
        h.senderName.setText(user ? "Mateo" : "Esteban");
        h.senderName.setTextColor(ContextCompat.getColor(h.itemView.getContext(), user ? R.color.text_secondary : R.color.assistant_accent));
        h.avatar.setImageResource(user ? R.drawable.avatar_user : R.drawable.avatar_assistant);
        h.messageText.setBackgroundResource(user ? R.color.user_bubble : R.color.bg_secondary);
        h.messageText.setText(msg.getContent());

        String url = msg.getImageUrl();
        // The tag marks which picture the recycled view should show once a download ends.
        h.messageImage.setTag(url);
        h.messageImage.setImageDrawable(null);
        h.messageImage.setVisibility(url == null ? View.GONE : View.VISIBLE);
        if (url == null) return;
        if (!url.startsWith("http")) {
            h.messageImage.setImageURI(Uri.parse(url));
            return;
        }
        ImageView view = h.messageImage;
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                MAIN.post(() -> {
                    if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
                });
            } catch (Exception ignored) {
                // The text still shows; the picture stays empty.
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
