// Stand-in for Google Play services (not served here): the text recogniser; what it is handed (Detector.feed) goes to its processor.
package com.google.android.gms.vision.text;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public final class TextRecognizer extends Detector<TextBlock>
{
    private TextRecognizer()
    {
    }

    public static class Builder
    {
        public Builder(Context context)
        {
            if (context == null)
                throw new NullPointerException("context must not be null");
        }

        public TextRecognizer build()
        {
            return new TextRecognizer();
        }
    }
}
