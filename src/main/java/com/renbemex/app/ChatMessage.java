package com.renbemex.app;

/** One entry of the chat list: who said it ("user" or "assistant"), the text and an optional picture. */
public class ChatMessage {

    private final String role;
    private final String content;
    private final String imageUrl;

    public ChatMessage(String role, String content, String imageUrl) {
        this.role = role;
        this.content = content;
        this.imageUrl = imageUrl;
    }

    public ChatMessage(String role, String content) {
        this(role, content, null);
    }

    public String getRole() { return role; }

    public String getContent() { return content; }

    public String getImageUrl() { return imageUrl; }

    public boolean isUser() { return "user".equals(role); }
}
