/*
 * Recolours views to plain white or black for light or dark content, with opacity from
 * ColorUtils.alphaFor based on the enabled state, and offers tree helpers. tintView handles image
 * views, progress bars and text views, including edit texts and anything else extending TextView,
 * and leaves other views as they are. forEachChild walks a view tree so a caller can reach every
 * descendant. reattachChildren reverses the child order of a LinearLayout.
 */
package com.obvavik.peregrine.url;

import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.ranges.IntProgression;

import kotlin.collections.IntIterator;
import kotlin.Unit;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ViewTinter {
    /**
     * SRC_IN recolours the opaque pixels to solid white or black and keeps the
     * shape. alphaFor then sets the opacity. Null drawables are ignored.
     */
    private final void tintDrawable(Drawable drawable, boolean light, boolean disabled) {
        if(drawable != null) {
            drawable.clearColorFilter();
        }

        if(drawable != null) {
            drawable.setColorFilter(light ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_IN);
        }

        if(drawable != null) {
            drawable.setAlpha(ColorUtils.instance.alphaFor(light, disabled));
        }
    }

    public final void tintView(View view, boolean light) {
        if(view instanceof ImageView) {
            ImageView view2 = (ImageView)view;

            view2.clearColorFilter();
            view2.setColorFilter(light ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_IN);
            // Alpha follows the view's enabled state: 255 for light and 222 for dark when enabled,
            // 128 or 97 when disabled.
            view2.setImageAlpha(ColorUtils.instance.alphaFor(light, !view2.isEnabled()));
        } else if(view instanceof ProgressBar) {
            ProgressBar view2 = (ProgressBar)view;

            // Both drawables get enabled opacity whatever the bar's state, so the bar is tinted
            // alike in determinate and indeterminate mode.
            tintDrawable(view2.getProgressDrawable(), light, false);
            tintDrawable(view2.getIndeterminateDrawable(), light, false);
        } else if(view instanceof TextView) {
            TextView view2 = (TextView)view;

            // Hints always use the disabled opacity, so they look dimmer than enabled text.
            view2.setHintTextColor(ColorUtils.instance.withAlpha(ColorUtils.instance.alphaFor(light,
                    true), light ? Color.WHITE : Color.BLACK));
            // Edit text content keeps enabled opacity even when the field is disabled; other text
            // views dim when disabled.
            view2.setTextColor(ColorUtils.instance.withAlpha(ColorUtils.instance.alphaFor(light,
                    !(view instanceof EditText) && !view2.isEnabled())
                    , light ? Color.WHITE : Color.BLACK));

            Drawable[] compoundDrawables = view2.getCompoundDrawables();
            for(Drawable drawable : compoundDrawables) {
                instance.tintDrawable(drawable, light, !view2.isEnabled());
            }

            // Relative drawables are tinted as well. Empty slots are null and tintDrawable skips
            // them.
            Drawable[] relativeDrawables = view2.getCompoundDrawablesRelative();
            int count = relativeDrawables.length;

            for(int index = 0; index < count; ++index) {
                Drawable drawable = relativeDrawables[index];
                instance.tintDrawable(drawable, light, !view2.isEnabled());
            }
        }
    }

    public final void forEachChild(ViewGroup main, Function1<? super View, Unit> childCallback) {
        // This level's children are copied into a list before any callback runs, so changes the
        // callback makes to main's children do not shift this loop.
        Iterable<Integer> indices = (Iterable) RangesKt.until(0, main.getChildCount());
        Collection<View> children = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator<Integer> iterator = indices.iterator();

        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            children.add(main.getChildAt(index));
        }

        // Post-order: a child's descendants are visited before the child, and main itself is never
        // passed to the callback. If main holds group G with child X, followed by view Y, the
        // order is X, G, Y.
        for (View it : (List<View>) children) {
            if (it instanceof ViewGroup && ((ViewGroup) it).getChildCount() > 0) {
                instance.forEachChild((ViewGroup) it, childCallback);
            }

            childCallback.invoke(it);
        }
    }

    // re-adds the children in reverse order
    public final void reattachChildren(LinearLayout view) {
        // Indices run from last to first, so children A, B, C are collected as C, B, A. The list
        // is taken before removeAllViews, after which getChildAt would find nothing.
        Iterable<Integer> indices = (Iterable) RangesKt.reversed((IntProgression) RangesKt.until(0, view.getChildCount()));
        Collection<View> children = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));

        for(Iterator<Integer> iterator = indices.iterator(); iterator.hasNext(); ) {
            int index = ((IntIterator) iterator).nextInt();
            children.add(view.getChildAt(index));
        }

        List<View> childList = (List<View>)children;
        view.removeAllViews();

        for(View child : childList) {
            view.addView(child);
        }
    }

    private ViewTinter() {}

    public static final ViewTinter instance = new ViewTinter();
}
