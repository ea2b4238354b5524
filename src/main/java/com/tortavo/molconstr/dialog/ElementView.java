/*
 * Draws one square element tile: a full-size image tinted with the element's color, with its name
 * centered in white on top. setSize fixes the tile and text size, and setElement sets the tint and
 * label. onSizeChanged decodes the background bitmap and scales it to the current size, using a
 * different drawable when no element is set.
 */
package com.tortavo.molconstr.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavo.molconstr.R;
import com.tortavo.molconstr.model.Element;

import javax.vecmath.Color3f;

public class ElementView extends RelativeLayout {

    private Element element;
    private ImageView imageView;
    private TextView textView;

    public ElementView(Context context) {
        super(context);
        init(context);
    }

    public ElementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

        // The size is the layout_width attribute minus the left padding counted twice, which
        // assumes equal padding on both sides.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_width});
        int size = a.getLayoutDimension(0, LayoutParams.MATCH_PARENT) - getPaddingLeft() * 2;
        a.recycle();

        setSize(size);
    }

    private void init(Context context) {
        imageView = new ImageView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(imageView, params);

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(textView, params);
    }

    public void setSize(int size) {
        // AbsListView params are used because the tile sits in a grid. The text is half the tile
        // in pixels, for example 77 px on a 154 px tile.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(size, size);
        setLayoutParams(params);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 2.0f);
    }

    public void setElement(Element element) {
        this.element = element;
        if (element == null) {
            imageView.clearColorFilter();
            textView.setText("");
        } else {
            Color3f color = element.getColor();
            // Components in 0..1 are scaled to 0..255, so 0.5 rounds to 128. The filter multiplies
            // each drawable pixel by this color and adds nothing.
            final int r = Math.round(color.x * 255.0f);
            final int g = Math.round(color.y * 255.0f);
            final int b = Math.round(color.z * 255.0f);

            imageView.setColorFilter(new LightingColorFilter(Color.rgb(r, g, b), 0));
            textView.setText(element.getName());
        }
        // The background drawable depends on whether an element is set, so a view that is already
        // laid out rebuilds it now instead of waiting for a size change.
        if (getWidth() != 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int drawableId = element == null ? R.drawable.item_molecule : R.drawable.element;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, false);
        imageView.setImageBitmap(scaled);
    }
}
