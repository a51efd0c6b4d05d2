// Stand-in for StartApp's com.startapp.android.publish.ads.banner.Banner (no registry serves it): an empty view
// that shows no ad and takes no room unless its layout gives it a fixed size.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Banner extends View {

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    public void showBanner() {
    }

    public void hideBanner() {
    }
}
