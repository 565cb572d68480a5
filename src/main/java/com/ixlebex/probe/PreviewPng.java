/*
 * Converts a print dot matrix with one byte per dot into PNG bytes. Each byte is mapped to an
 * opaque ARGB colour, the colours are drawn into a Bitmap, and the Bitmap is compressed.
 */
package com.ixlebex.probe;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** 把 272×295 的打印点阵（0 黑、128 灰、其它白）转成 PNG。 */
public final class PreviewPng {
    private PreviewPng() {}

    public static byte[] encode(byte[] mono) {
        // Longer input is accepted, but only the first W×H bytes are read, row by row with stride
        // W.
        if (mono.length < LabelRenderer.W * LabelRenderer.H) {
            throw new IllegalArgumentException("点阵尺寸不足");
        }
        int[] pixels = new int[LabelRenderer.W * LabelRenderer.H];
        for (int index = 0; index < pixels.length; index++) {
            int value = mono[index] & 0xff;
            pixels[index] = value == 0 ? 0xff000000
                    : value == 128 ? 0xff808080 : 0xffffffff;
        }
        Bitmap bitmap = Bitmap.createBitmap(LabelRenderer.W, LabelRenderer.H, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, LabelRenderer.W, 0, 0, LabelRenderer.W, LabelRenderer.H);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        // The PNG bytes are already in the stream, so the bitmap's memory can be freed here.
        bitmap.recycle();
        return output.toByteArray();
    }
}
