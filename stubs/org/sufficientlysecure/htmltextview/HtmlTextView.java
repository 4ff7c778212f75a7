/*
 * Stand-in for html-textview's HtmlTextView (the library is not served): a TextView that shows a
 * raw resource as HTML.
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class HtmlTextView extends TextView {
    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtml(int resId, Html.ImageGetter imageGetter) {
        try (InputStream in = getContext().getResources().openRawResource(resId)) {
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; )
                html.write(buffer, 0, read);
            // With no tag handler, tags that Android's Html skips, such as lists, are not rendered
            // as the library's handler renders them.
            setText(Html.fromHtml(new String(html.toByteArray(), StandardCharsets.UTF_8), imageGetter, null));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
