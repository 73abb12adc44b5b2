/*
 * A GridView subclass whose constructors hand their context, attributes and style straight to
 * GridView, and whose post-inflation hook adds nothing beyond GridView's own behaviour.
 */
package com.sina.picture.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class FixGridView extends GridView {

    private View mHeader;

    public FixGridView(Context context, AttributeSet attrs, int defStyle, View header) {
        super(context, attrs, defStyle);
    }

    public FixGridView(Context context, AttributeSet attrs, View header) {
        super(context, attrs);
    }

    /**
     * The layout inflater uses this two-argument form when the view is declared in XML.
     */
    public FixGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixGridView(Context context) {
        super(context);
    }

    /**
     * Called once the inflater has finished adding this view's XML children.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
    }

}
