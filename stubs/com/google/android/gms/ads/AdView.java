// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): a banner that shows a plain grey
// strip once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.rgb(0x9E, 0x9E, 0x9E));
    }

    public void destroy() {
        setBackground(null);
    }
}
