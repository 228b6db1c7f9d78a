/*
 * Builds a compound vertical view that shows a title above a message. The constructor inflates
 * option_view into itself, then inflates spinner_text into that layout's content container. It
 * keeps the title view and the first child of content as the message target. The setters only
 * change the text of these two views.
 */
package com.otaliastudios.cameraview.demo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageView extends LinearLayout {

    private TextView title, message;

    public MessageView(Context context) {
        this(context, null);
    }

    public MessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        inflate(context, R.layout.option_view, this);
        ViewGroup content = findViewById(R.id.content);
        inflate(context, R.layout.spinner_text, content);
        title = findViewById(R.id.title);
        // The message view is taken by position, so it relies on content being empty before
        // spinner_text is inflated into it.
        message = (TextView) content.getChildAt(0);
    }

    public void setTitleAndMessage(String title, String message) {
        setTitle(title);
        setMessage(message);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }
}
