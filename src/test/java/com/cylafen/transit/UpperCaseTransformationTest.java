package com.cylafen.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.internal.text.AllCapsTransformationMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(TransitTestRunner.class)
public class UpperCaseTransformationTest {
    @Test
    @Config(qualifiers = "tr")
    public void upperCasesInTheLocaleItWasBuiltWith() {
        AllCapsTransformationMethod transformation = new AllCapsTransformationMethod(RuntimeEnvironment.getApplication());
        // The qualifiers change only after construction, so the locale must be the one captured
        // when the transformation was built.
        RuntimeEnvironment.setQualifiers("en");
        assertEquals("\u0130STANBUL", transformation.getTransformation("istanbul", null));
        assertNull(transformation.getTransformation(null, null));
    }
}
