// Stand-in for the AMap SDK's internal c8: inflates an SDK layout into a view.
package com.amap.api.col._3nsl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class c8 {
  public static View a(Context context, int layout, ViewGroup root) {
    return LayoutInflater.from(context).inflate(layout, root, true);
  }
}
