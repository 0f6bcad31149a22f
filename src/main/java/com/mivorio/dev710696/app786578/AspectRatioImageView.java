/*
 * A custom ImageView that sizes itself to keep its drawable's intrinsic aspect ratio. The
 * constructor reads a bit set of flags, an optional ancestor view id and two ratios from XML
 * attributes. onMeasure first removes padding from the offered size and may shrink that size to a
 * fraction of the matching ancestor's size. It then measures in one of three modes: fit inside
 * both dimensions, height follows width, or width follows height. With no drawable, no flags or a
 * non-positive intrinsic size, ImageView's own measuring is used.
 */
package com.mivorio.dev710696.app786578;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
   private final boolean widthFlag;
   private final boolean heightFlag;
   private final int targetViewId;
   private final double widthRatio; // ratio of target view width to use to set image width
   private final double heightRatio; // ratio of target view height to use to set image height
   
   public AspectRatioImageView(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs,
         int defStyle)
   {
      super(context, attrs, defStyle);

      TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyle, 0);

      // aspectFlags is a bit set. Bit 1 makes the height follow the width, bit 2 makes the width
      // follow the height, and both together fit the drawable inside both dimensions.
      widthFlag = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1);
      heightFlag = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2);
      // A value of -1 means no ancestor is searched; the same sentinel is tested in onMeasure.
      targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
      widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
      heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
      
      // Every attribute is read before this point, because the TypedArray must not be used after
      // recycle().
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      final int xPad = getPaddingLeft() + getPaddingRight();
      final int yPad = getPaddingTop() + getPaddingBottom();

      // This is the content size without padding. It can be negative when the padding is larger
      // than the size the spec offers.
      double vwSize = MeasureSpec.getSize(widthMeasureSpec) - xPad;
      double vhSize = MeasureSpec.getSize(heightMeasureSpec) - yPad;

      // The ancestor is only searched when a ratio differs from 1, so a target id whose ratios are
      // both 1 has no effect.
      if (targetViewId != -1 && (widthRatio != 1 || heightRatio != 1))
      {
         // If we have a target view, then search up the parents till we find a
         // view with the
         // id of the target view.
         ViewParent parent = this.getParent();

         while (parent != null)
         {
            View v = (View) parent;
            if (v.getId() == targetViewId)
            {
               ViewGroup.LayoutParams lp = v.getLayoutParams();
               if (lp != null)
               {
                  // A positive explicit layout size wins. MATCH_PARENT and WRAP_CONTENT are
                  // negative, so they fall back to the size measured earlier. For example, a width
                  // of 400 with widthRatio 0.5 and 20 padding gives 180.
                  double tvwSize = lp.width > 0 ? lp.width : v.getMeasuredWidth();
                  tvwSize = (tvwSize * widthRatio) - xPad;
                  double tvhSize = lp.height > 0 ? lp.height : v.getMeasuredHeight();
                  tvhSize = (tvhSize *heightRatio) - yPad;
  
                  // The ancestor limit can only shrink the available size, never enlarge it, and a
                  // non-positive limit is ignored.
                  if (tvwSize > 0 && vwSize > tvwSize)
                  {
                     vwSize = tvwSize;
                  }
                  if (tvhSize > 0 && vhSize > tvhSize)
                  {
                     vhSize = tvhSize;
                  }
               }
               // The search stops at the first ancestor with the id, even if it has no layout
               // params.
               break;
            }
            else
            {
               parent = v.getParent();
            }
         }
      }

      final Drawable d = this.getDrawable();
      
      if (d != null)
      {
         if(widthFlag && heightFlag)
         {
            double dw = d.getIntrinsicWidth();
            double dh = d.getIntrinsicHeight();
            if (dw > 0 && dh > 0)
            {
               double scaleX = Math.abs(vwSize / dw);
               double scaleY = Math.abs(vhSize / dh);
               // The smaller scale makes the image fit both ways. For example, 300x200 available
               // and a 100x100 drawable give scales 3 and 2, so the image is 200x200.
               double scale = Math.min(scaleX, scaleY);
               dw *= scale;
               dh *= scale;
               // Adding 0.5 rounds to the nearest pixel. Padding is added back because the exact
               // spec covers the whole view.
               int w = (int) (dw + 0.5) + xPad;
               int h = (int) (dh + 0.5) + yPad;
               super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if(widthFlag)
         {
            final double dw = d.getIntrinsicWidth();
            if (dw > 0)
            {
               double dh = d.getIntrinsicHeight();
               // The available width is scaled by the drawable's height/width. For example, 300
               // wide and a 200x100 drawable give a height of 150.
               dh = vwSize * dh / dw;
               // The width spec is passed through unchanged, so only the height is forced exactly.
               int w = widthMeasureSpec;
               int h = (int) (0.5 + dh) + yPad;
               super.onMeasure(w,
                     MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if(heightFlag)
         {
            final double dh = d.getIntrinsicHeight();
            if (dh > 0)
            {
               double dw = d.getIntrinsicWidth();
               dw = vhSize * dw / dh;
               // This mirrors the width-driven case: the width is the available height times the
               // drawable's width/height.
               int w = (int) (0.5 + dw) + xPad;
               int h = heightMeasureSpec;
               super.onMeasure(MeasureSpec.makeMeasureSpec(w,
                     MeasureSpec.EXACTLY), h);
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else
         {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }
      else
      {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
