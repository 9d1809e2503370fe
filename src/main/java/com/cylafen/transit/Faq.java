/*
 * Holds one question-and-answer entry built from JSON; the opt getters turn missing keys into 0 or
 * empty strings.
 */
package com.cylafen.transit;

import org.json.JSONObject;

public final class Faq {
    public String question;
    public String answer;
    public int key;

    public static Faq fromJson(JSONObject json) {
        Faq faq = new Faq();
        faq.key = json.optInt("FAQKey");
        faq.question = json.optString("Q");
        faq.answer = json.optString("A");
        return faq;
    }
}
