package net.mivorio.dev605967.app689120;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that fits its width, its height or both to the Drawable, whilst retaining aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    		
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    	    
	    // fit is a bit set: bit 1 fits the width, bit 2 fits the height, and 3 fits both.
	    this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
	    this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
	    // -1 means no ancestor is named, and onMeasure then skips the ancestor limit.
	    this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
	    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
	    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
	    	    
	    a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int width = 0, height = 0;
		
		int pWidth = getPaddingLeft() + getPaddingRight(),
			pHeight = getPaddingTop() + getPaddingBottom();
		
		// Sizes are worked out for the content area, and padding is added back to each result.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - pWidth,
			maxHeight = MeasureSpec.getSize(heightMeasureSpec) - pHeight;
		
		// Limit the available size to a fraction of the ancestor with the given id
		if (relativeToId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent vp = this.getParent();
			while(true) {
				View parentView = (View) vp;
				if (parentView == null) {
					break;
				}
				
				if (parentView.getId() == relativeToId) {
					ViewGroup.LayoutParams parentVlp = parentView.getLayoutParams();
					if (parentVlp != null) {
						
						double parentWidth, parentHeight;
						
						// Only a fixed size above 0 is used here; MATCH_PARENT, WRAP_CONTENT and 0
						// fall back to the measured size. Example: width 400, ratio 0.5, padding
						// 20 gives 180.
						if (parentVlp.width > 0) {
							parentWidth = parentVlp.width * widthRatio - pWidth;
						} else {
							parentWidth = parentView.getMeasuredWidth() * widthRatio - pWidth;
						}
						if (parentVlp.height > 0) {
							parentHeight = parentVlp.height * heightRatio - pHeight;
						} else {
							parentHeight = parentView.getMeasuredHeight() * heightRatio - pHeight;
						}
						
						// The limit can only shrink the space. A result of 0 or less, such as from
						// an unmeasured ancestor, is ignored.
						if (parentWidth > 0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}
						if (parentHeight > 0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}
					}
					
					break;
				}
				vp = parentView.getParent();
			}
		}
		
		Drawable d = this.getDrawable();
		
		if (d != null) {
			if (fitWidth && fitHeight) {
				double dWidth = d.getIntrinsicWidth();
				double dHeight = d.getIntrinsicHeight();
				// Drawables with no intrinsic size measure as a plain ImageView, as does a view with
				// neither size specified.
				if (dWidth > 0 && dHeight > 0 && (wMode != MeasureSpec.UNSPECIFIED || hMode != MeasureSpec.UNSPECIFIED)) {
					// The smaller scale makes both sides fit. Example: space 300x300 and drawable
					// 100x50 give min(3, 6) = 3, so 300x150 plus padding; the +0.5 rounds. A side with an
					// unspecified size, as in a scroll container, leaves the scale to the other side.
					double widthScale = Math.abs(maxWidth / dWidth), heightScale = Math.abs(maxHeight / dHeight);
					double scale = (hMode == MeasureSpec.UNSPECIFIED) ? widthScale
							: (wMode == MeasureSpec.UNSPECIFIED) ? heightScale : Math.min(widthScale, heightScale);
					width = pWidth + (int)(dWidth*scale + 0.5);
					height = pHeight + (int)(dHeight*scale + 0.5);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				if (fitWidth) {
					double dWidth = d.getIntrinsicWidth();
					if (dWidth > 0 && wMode != MeasureSpec.UNSPECIFIED) {
						// Height follows the available width. Example: width 200 and drawable
						// 100x50 give 100 plus padding; the width spec passes through unchanged.
						height = pHeight + (int)(0.5 + maxWidth * d.getIntrinsicHeight()/dWidth);
					
						super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else if (fitHeight) {
					double dHeight = d.getIntrinsicHeight();
					if (dHeight > 0 && hMode != MeasureSpec.UNSPECIFIED) {
						width = pWidth + (int)(0.5 + maxHeight * d.getIntrinsicWidth()/dHeight);
					
						super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
