package com.velneto.chebbilal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio. Its space can be capped to a
 * fraction of a named ancestor's size.
 */
public class AspectRatioImageView extends ImageView  {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectAdjust is a bit mask: 0x01 adjusts width, 0x02 adjusts height, and 3 adjusts both.
		// Both ratios default to 1.
		adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x01) == 0x01;
		adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x02) == 0x02;
		targetViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_aspectTargetView, -1);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Frame padding
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// If we have a target view...
		if (targetViewId != -1 && (widthRatio != 1 || heightRatio != 1))
		{
			// ...search for the target view amongst our ascendants
			View view = getParent() instanceof View ? (View) getParent() : null;
			// Walks up the parents until the id matches. If no ancestor matches, view ends as null
			// at the first parent that is not a View (the window root) and no cap applies.
			while (view != null && view.getId() != targetViewId)
			{
				view = view.getParent() instanceof View ? (View) view.getParent() : null;
			}

			// If we have the view, set the smallest width and height
			if (view != null)
			{
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				if (lp != null)
				{
					// A fixed positive layout size wins; otherwise the measured size is used.
					// Example: ancestor 400 wide, ratio 0.5, padding 20 gives a cap of 180.
					double vw = (lp.width > 0 ? lp.width : view.getMeasuredWidth()) * widthRatio - paddingWidth;
					double vh = (lp.height > 0 ? lp.height : view.getMeasuredHeight()) * heightRatio - paddingHeight;

					// The cap only ever shrinks the space; a cap of zero or less is ignored.
					if (vw > 0 && availableWidth > vw) { availableWidth = vw; }
					if (vh > 0 && availableHeight > vh) { availableHeight = vh; }
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null)
		{
			if (adjustWidth && adjustHeight)
			{
				// Maximum both height and width, scaling down while preserving aspect ratio
				double iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1, which falls back to default
				// measuring.
				if (iw > 0 && ih > 0)
				{
					// Example: 300x300 available, drawable 100x50. The factors are 3 and 6, the
					// min is 3, so the result is 300x150 plus padding. A factor above 1 enlarges
					// the drawable.
					double widthFactor = Math.abs(availableWidth / iw);
					double heightFactor = Math.abs(availableHeight / ih);

					double factor = Math.min(widthFactor, heightFactor);

					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (iw * factor + .5) + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (ih * factor + .5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth)
			{
				// Maximum width up to available space, and calculate height from that
				double iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
				if (iw > 0)
				{
					// Width spec passes through; height comes from the ratio. Example: 200
					// available, drawable 100x50 gives a height of 100 plus padding.
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) (availableWidth * ih / iw + .5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight)
			{
				// Maximum height up to available space, and calculate width from that
				double iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
				if (ih > 0)
				{
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (availableHeight * iw / ih + .5) + paddingWidth, MeasureSpec.EXACTLY),
						heightMeasureSpec);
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
