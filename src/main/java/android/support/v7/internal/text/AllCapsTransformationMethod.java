/*
 * Upper-cases the text a view shows, as the TransformationMethod the view asks for its display
 * copy. The text itself stays as it was, and focus changes are ignored.
 */
package android.support.v7.internal.text;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

/**
 * Shows text in upper case using the locale read when the object was built.
 */
public final class AllCapsTransformationMethod implements TransformationMethod {
    /**
     * Read once in the constructor, so a later locale change is not picked up.
     */
    private Locale locale;

    public AllCapsTransformationMethod(Context context) {
        this.locale = context.getResources().getConfiguration().locale;
    }

    @Override // android.text.method.TransformationMethod
    public final CharSequence getTransformation(CharSequence source, View view) {
        // A null source gives null back instead of throwing.
        if (source != null) {
            // Going through String drops any spans, so styled text comes out plain. The locale
            // decides letters such as i, which upper-cases differently under Turkish rules.
            return source.toString().toUpperCase(this.locale);
        }
        return null;
    }

    /**
     * The transformed text does not depend on focus, so nothing happens here.
     */
    @Override // android.text.method.TransformationMethod
    public final void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }
}
