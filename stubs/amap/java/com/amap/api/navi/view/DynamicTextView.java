// Stand-in for the AMap SDK's DynamicTextView: a text view whose text the presenter sets.
package com.amap.api.navi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class DynamicTextView extends TextView {
  public DynamicTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
