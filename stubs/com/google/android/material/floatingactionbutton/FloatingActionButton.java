// Stand-in for Material's FloatingActionButton: a framework ImageButton that hides and shows.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/** An image button with hide and show. */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Hides the button (GONE). */
    public void hide() {
        // Hides at once, without the library's shrink animation.
        setVisibility(View.GONE);
    }

    /** Shows the button (VISIBLE). */
    public void show() {
        setVisibility(View.VISIBLE);
    }
}
