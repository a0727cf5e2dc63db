/*
 * Loads a drawable and, when tint is set, applies one fixed colour in SRC_IN mode. It mutates the
 * drawable first, so other drawables loaded from the same resource keep their colour.
 */
package org.belrotra.cast.billing;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class DrawableHelper {
  public static Drawable getTintedDrawable(Context context, int id, boolean tint) {
    Drawable result = ContextCompat.getDrawable(context, id);
    if (tint)
      result.mutate().setColorFilter(-3355444, PorterDuff.Mode.SRC_IN); 
    return result;
  }
}
