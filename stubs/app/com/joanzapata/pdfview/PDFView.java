/*
 * Stand-in for com.joanzapata.pdfview.PDFView, which is not served here. It is NOT a PDF renderer:
 * it opens the named file from the app's assets, checks that it is a PDF and draws its name, its
 * page count and the first line of text it finds in it. Only the members the app calls exist.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern TEXT = Pattern.compile("\\(((?:[^()\\\\]|\\\\.)*)\\)\\s*Tj");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String shownText = "";

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    /** What the view shows: the file name and page count, then the PDF's first text line. */
    public String getShownText() {
        return shownText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float lineHeight = paint.getFontSpacing();
        float y = getPaddingTop() + lineHeight;
        for (String line : shownText.split("\n")) {
            canvas.drawText(line, getPaddingLeft(), y, paint);
            y += lineHeight;
        }
    }

    private void show(String assetName) {
        byte[] bytes;
        try (InputStream in = getContext().getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open the PDF asset " + assetName, e);
        }
        String content = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!content.startsWith("%PDF-")) {
            throw new IllegalStateException("The asset " + assetName + " is not a PDF");
        }
        int pages = 0;
        for (Matcher m = PAGE.matcher(content); m.find(); ) {
            pages++;
        }
        StringBuilder text = new StringBuilder(assetName + " (" + pages + (pages == 1 ? " page)" : " pages)"));
        Matcher line = TEXT.matcher(content);
        if (line.find()) {
            text.append('\n').append(line.group(1).replaceAll("\\\\(.)", "$1"));
        }
        shownText = text.toString();
        invalidate();
    }

    /** Returned by fromAsset; load() shows the file. */
    public class Configurator {
        private final String assetName;

        Configurator(String assetName) {
            this.assetName = assetName;
        }

        /** A display switch the callers pass as true; this stand-in has no pages to apply it to. */
        public Configurator b(boolean enabled) {
            return this;
        }

        /** Opens and shows the asset; a missing asset or one that is not a PDF throws. */
        public void load() {
            // This reads and shows the file at once on the calling thread. The library decodes in
            // a background task.
            show(assetName);
        }
    }
}
