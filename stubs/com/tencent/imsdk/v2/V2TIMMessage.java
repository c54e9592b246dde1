// Stand-in for the Tencent IM SDK's message: a text or an image path, and whether it has been read.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    private final String text;
    private final String imagePath;
    boolean read;

    V2TIMMessage(String text, String imagePath) {
        this.text = text;
        this.imagePath = imagePath;
    }

    public String getText() {
        return text;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isRead() {
        return read;
    }
}
