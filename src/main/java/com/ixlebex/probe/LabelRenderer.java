/*
 * Renders one or two copies of a three-column label (headers 编号/住院号/诊断, their values, and a
 * timestamp line) onto a 295×272 canvas, rotates it to 272×295, and thresholds it into a row-major
 * byte array. The full overload of render cleans its inputs through LabelPolicy, checks font
 * limits, and calls drawLabel per copy. drawLabel draws borders and dividers, then places each
 * string with drawCenteredFit. All template coordinates are absolute positions for the first label
 * at origin (15, 4); colBox shifts them to any label origin.
 */
package com.ixlebex.probe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * 标签渲染 — BINARIZE_THRESHOLD=192.
 *
 * <p>标签画布尺寸 295×272 px, 旋转后输出 272×295 px.
 */
public final class LabelRenderer {

    private LabelRenderer() {}

    /** 旋转后输出像素尺寸 (272 宽 × 295 高). */
    public static final int W = 272;
    public static final int H = 295;
    /**
     * The drawing canvas is H wide and W high, so a -90° rotation gives exactly W×H output, which
     * render checks before reading pixels.
     */
    public static final int ROT_W = H, ROT_H = W;

    public static final String PROFILE_ID = "m2h-android-v343-t192-main30-bold";

    private static final boolean TEXT_THICKEN = false;
    public static final int BINARIZE_THRESHOLD = 192;
    public static final float FONT_MAIN_MAX = 30f;
    public static final float FONT_TIME_MAX = 18f;
    public static final boolean SHOW_SECONDS = false;

    /**
     * Outer frame of the first label, inclusive: x 15..279, y 4..78; LABEL_H is 74.
     */
    private static final int LABEL_X0 = 15, LABEL_Y0 = 4, LABEL_X1 = 279, LABEL_Y1 = 78;
    private static final int LABEL_H = LABEL_Y1 - LABEL_Y0;
    private static final int HEADER_Y0 = 8, HEADER_Y1 = 39, VALUE_Y0 = 45, VALUE_Y1 = 74;
    private static final int TIME_Y0 = 85, TIME_Y1 = 100;
    private static final int COL1A = 19, COL1B = 80, COL2A = 87, COL2B = 194, COL3A = 201, COL3B = 276;
    private static final int DIV_YA = 40, DIV_YB = 44;
    private static final int DIV_X1A = 81, DIV_X1B = 85, DIV_X2A = 195, DIV_X2B = 199;
    /**
     * The second copy starts 160 px lower: frame y 164..238, and its timestamp box runs to y 272,
     * the canvas's last row.
     */
    private static final int LABEL2_DY = 160;

    /** 渲染结果. pixels: 行优先 二值化字节数组 (0 黑 / 0xFF 白), 长度 = W*H. */
    public static final class Result {
        public byte[] pixels;    // 二值 (0 黑/0xFF 白) 长度 = W*H
        public String timestamp; // 标签上打印的时间字符串
        public int darkCount;    // 二值化后暗像素数
    }

    /**
     * Uses BINARIZE_THRESHOLD and the default font maxima.
     */
    public static Result render(String number, String inpatientNumber, String diagnosisCode, String printedAt, int labels) {
        return render(number, inpatientNumber, diagnosisCode, printedAt, labels, BINARIZE_THRESHOLD);
    }

    public static Result render(String number, String inpatientNumber, String diagnosisCode, String printedAt,
                                int labels, int binarizeThreshold) {
        return render(number, inpatientNumber, diagnosisCode, printedAt, labels, binarizeThreshold,
                FONT_MAIN_MAX, FONT_TIME_MAX);
    }

    public static Result render(String number, String inpatientNumber, String diagnosisCode, String printedAt,
                                int labels, int binarizeThreshold, float mainMax, float timeMax) {
        String code = LabelPolicy.field(number);
        String inpatient = LabelPolicy.field(inpatientNumber);
        String diagnosis = LabelPolicy.field(diagnosisCode);
        int threshold = LabelPolicy.threshold(binarizeThreshold);
        int copies = LabelPolicy.labels(labels);
        String ts = LabelPolicy.timestamp(printedAt, System.currentTimeMillis());
        // The isNaN checks are needed because every comparison with NaN is false, so NaN would
        // pass the range tests.
        if (mainMax < 8f || mainMax > 48f || timeMax < 8f || timeMax > 36f
                || Float.isNaN(mainMax) || Float.isNaN(timeMax)) {
            throw new IllegalArgumentException("INVALID_LABEL_FONT_SIZE");
        }

        Bitmap bmp = Bitmap.createBitmap(ROT_W, ROT_H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // White fill makes every undrawn pixel gray 255, which always binarizes to white.
        c.drawColor(Color.WHITE);

        Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(bold);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setFakeBoldText(TEXT_THICKEN);
        Paint accent = new Paint();
        accent.setColor(Color.BLACK);
        accent.setStyle(Paint.Style.FILL);

        drawLabel(c, textPaint, accent, LABEL_X0, LABEL_Y0, code, inpatient, diagnosis, ts, mainMax, timeMax);
        // Only a copy count of exactly 2 draws the second label.
        if (copies == 2) {
            drawLabel(c, textPaint, accent, LABEL_X0, LABEL_Y0 + LABEL2_DY, code, inpatient, diagnosis, ts, mainMax, timeMax);
        }

        // 旋转 -90°
        Matrix mat = new Matrix();
        mat.postRotate(-90);
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, ROT_W, ROT_H, mat, false);

        // 转二值 byte[]
        int rw = rotated.getWidth(), rh = rotated.getHeight();
        if (rw != W || rh != H) throw new IllegalStateException("INVALID_LABEL_ROTATION");
        int[] argb = new int[rw * rh];
        rotated.getPixels(argb, 0, rw, 0, 0, rw, rh);
        byte[] pixels = new byte[rw * rh];
        int darkCount = 0;
        for (int i = 0; i < argb.length; i++) {
            int r = (argb[i] >> 16) & 0xFF;
            int g = (argb[i] >> 8) & 0xFF;
            int b = argb[i] & 0xFF;
            // 灰度: 0.299R + 0.587G + 0.114B
            int gray = (r * 299 + g * 587 + b * 114) / 1000;
            // 二值化: <threshold=黑 0; >=threshold=白 255
            if (gray < threshold) { pixels[i] = 0; darkCount++; }
            else pixels[i] = (byte) 0xFF;
        }
        // Both bitmaps are released only after getPixels has copied the data out.
        bmp.recycle();
        rotated.recycle();

        Result r = new Result();
        r.pixels = pixels;
        r.timestamp = ts;
        r.darkCount = darkCount;
        return r;
    }

    private static void drawLabel(Canvas c, Paint text, Paint accent, int ox, int oy, String code, String inpatient,
                                  String diag, String ts, float mainMax, float timeMax) {
        int x0 = ox, y0 = oy;
        // xr is ox + 264, so for ox = 15 the right edge is 279.
        int xr = ox + (LABEL_X1 - LABEL_X0);
        int yb = oy + LABEL_H;
        drawRectOutline(c, accent, x0, y0, xr, yb);

        // A dotted inner border sits 3 px inside the solid frame; for the first label it spans x
        // 18..276, y 7..75.
        int inX0 = x0 + 3, inY0 = y0 + 3, inX1 = xr - 3, inY1 = yb - 3;
        dottedH(c, accent, inX0, inX1, inY0);
        dottedH(c, accent, inX0, inX1, inY1);
        dottedV(c, accent, inX0, inY0, inY1);
        dottedV(c, accent, inX1, inY0, inY1);

        // Column dividers are 4-px bars at template x 81..85 and 195..199, and the row divider is
        // a bar at y 40..44. Each is shifted by the label origin.
        c.drawRect(x0 + DIV_X1A - LABEL_X0, inY0, x0 + DIV_X1B - LABEL_X0, inY1, accent);
        c.drawRect(x0 + DIV_X2A - LABEL_X0, inY0, x0 + DIV_X2B - LABEL_X0, inY1, accent);
        c.drawRect(inX0, y0 + DIV_YA - LABEL_Y0, inX1, y0 + DIV_YB - LABEL_Y0, accent);

        drawCenteredFit(c, text, colBox(ox, oy, COL1A, COL1B, HEADER_Y0, HEADER_Y1), "编号", mainMax);
        drawCenteredFit(c, text, colBox(ox, oy, COL2A, COL2B, HEADER_Y0, HEADER_Y1), "住院号", mainMax);
        drawCenteredFit(c, text, colBox(ox, oy, COL3A, COL3B, HEADER_Y0, HEADER_Y1), "诊断", mainMax);

        float[] codeBox = colBox(ox, oy, COL1A, COL1B, VALUE_Y0, VALUE_Y1);
        // 长 "L" 编号拆成上下两行
        if (code.startsWith("L") && code.length() > 12 && code.length() <= 24) {
            // For a 13-character code, cut is 7, so 7 characters go to the top half and 6 to the
            // bottom. The value box y 45..74 is split at 59.5.
            int cut = (code.length() + 1) / 2;
            float mid = (codeBox[2] + codeBox[3]) / 2f;
            float[] top = new float[]{codeBox[0], codeBox[1], codeBox[2], mid};
            float[] bottom = new float[]{codeBox[0], codeBox[1], mid, codeBox[3]};
            drawCenteredFit(c, text, top, code.substring(0, cut), mainMax);
            drawCenteredFit(c, text, bottom, code.substring(cut), mainMax);
        } else {
            drawCenteredFit(c, text, codeBox, nullTo(code), mainMax);
        }
        drawCenteredFit(c, text, colBox(ox, oy, COL2A, COL2B, VALUE_Y0, VALUE_Y1), nullTo(inpatient), mainMax);
        drawCenteredFit(c, text, colBox(ox, oy, COL3A, COL3B, VALUE_Y0, VALUE_Y1), nullTo(diag), mainMax);
        // The timestamp box x 14..281 is not shifted by ox; only its y follows the label origin.
        drawCenteredFit(c, text, new float[]{14f, 281f, y0 + 79, y0 + 108}, ts, timeMax);
    }

    /**
     * Each call sets the text size on the shared Paint before measuring, so no size carries over
     * between fields.
     */
    private static void drawCenteredFit(Canvas c, Paint p, float[] box, String s, float max) {
        if (s == null || s.isEmpty()) {
            throw new IllegalArgumentException("INVALID_LABEL_FIELD");
        }
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            // Whitespace is exempt from the hasGlyph check; any other code point the bold typeface
            // cannot draw rejects the whole field.
            if (!Character.isWhitespace(cp)
                    && !p.hasGlyph(new String(Character.toChars(cp)))) {
                throw new IllegalArgumentException("UNSUPPORTED_LABEL_GLYPH");
            }
        }
        // The usable area is 2 px narrower and 1 px shorter than the box; centering adds these
        // back.
        float w = box[1] - box[0] - 2f;
        float h = box[3] - box[2] - 1f;
        float size = max;
        // 以 0.5 步长缩小字号直到放得下 (最小 8)
        while (size > 8f) {
            p.setTextSize(size);
            float sw = p.measureText(s);
            float sh = p.descent() - p.ascent();
            if (sw <= w && sh <= h) break;
            size -= 0.5f;
        }
        p.setTextSize(size);
        float sw = p.measureText(s);
        float sh = p.descent() - p.ascent();
        LabelPolicy.requireFits(sw, sh, w, h);
        int x = Math.round(box[0] + (w + 2f - sw) / 2f);
        // Ascent is negative, so subtracting it moves the baseline down. Worked x: for box 19..80
        // and sw = 40, x = round(19 + (61 − 40)/2) = 30.
        int y = Math.round(box[2] + (h + 1f - sh) / 2f - p.ascent());
        c.drawText(s, x, y, p);
    }

    private static float[] colBox(int ox, int oy, int x0, int x1, int y0, int y1) {
        // Returns {left, right, top, bottom}, each template coordinate minus the first-label
        // origin plus the given origin.
        return new float[]{
                (float) x0 - LABEL_X0 + ox,
                (float) x1 - LABEL_X0 + ox,
                (float) y0 - LABEL_Y0 + oy,
                (float) y1 - LABEL_Y0 + oy};
    }

    /**
     * drawRect's right and bottom are exclusive, so +1 makes each 1-px line include xr and yb.
     */
    private static void drawRectOutline(Canvas c, Paint p, int x0, int y0, int xr, int yb) {
        c.drawRect(x0, y0, xr + 1, y0 + 1, p);
        c.drawRect(x0, yb, xr + 1, yb + 1, p);
        c.drawRect(x0, y0, x0 + 1, yb + 1, p);
        c.drawRect(xr, y0, xr + 1, yb + 1, p);
    }

    private static void dottedH(Canvas c, Paint p, int x0, int x1, int y) {
        // Marks every second pixel, starting at x0, and includes x1 when the span length is even.
        for (int x = x0; x <= x1; x += 2) {
            c.drawRect(x, y, x + 1, y + 1, p);
        }
    }

    private static void dottedV(Canvas c, Paint p, int x, int y0, int y1) {
        for (int y = y0; y <= y1; y += 2) {
            c.drawRect(x, y, x + 1, y + 1, p);
        }
    }

    private static String nullTo(String s) {
        return s == null ? "" : s;
    }

    public static String nowString() {
        // A null printedAt lets LabelPolicy.timestamp build the string from the current time.
        return LabelPolicy.timestamp(null, System.currentTimeMillis());
    }

    /** 交给 LabelPolicy.pack 打包像素数组. */
    public static byte[] pack(byte[] pixels) {
        return LabelPolicy.pack(pixels);
    }
}
