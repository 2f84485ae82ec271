package com.lanvevel.ahmad;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Modifies the standard GridLayoutManager to set the number of spans (columns) automatically
 * based on the column width in proportion to the current view's width.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int spanCount;
	/** The span count given to the constructor, which the column width is worked out from. */
	private final int baseSpanCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	  
	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
		baseSpanCount = spanCount;
	}
	
	@Override
	public void setSpanCount(int count)
	{
		super.setSpanCount(count);
		spanCount = count;
	}
  
	/**
	 * Can be called for recalculation and assignment to the grid layout. 
	 */
	protected final int calculateSpanCount(int initialSpanCount)
	{
		RecyclerView rv = recyclerViewRef.get();
	    
		if (rv == null)
		{
			return initialSpanCount;
		}
	    
		// Width is 0 before the first layout pass; a one-shot listener retries once the view has
		// been measured.
		if (rv.getWidth() == 0)
		{
			// Too early to set the span count - the recycler view is not on screen yet!
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRecalculator(rv));
			return initialSpanCount;
		}
	    
		Context context = rv.getContext();
	    
		if (!DisplayUtils.usesAdaptiveColumns(context)) {
			return initialSpanCount;
		}
		
		// Only counts from initialSpanCount up to initialSpanCount + 8 are tried, so the span
		// count never drops below the starting one.
		final int maxExtraColumns = 8;
		
		int rvWidth = rv.getWidth();
		// Example: reference width 600 with 2 spans targets 300 px columns; a 1000 px view tries 2
		// (diff 200), 3 (33), 4 (50) and stops, giving 3.
		int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / initialSpanCount;
		int calculatedSpanCount = initialSpanCount;
		int calculatedDiff = Integer.MAX_VALUE;
		int prevDiff = Integer.MAX_VALUE;
		
		for (int trySpanCount = initialSpanCount;
			 trySpanCount <= (initialSpanCount + maxExtraColumns); ++trySpanCount)
		{
			int newColumnWidth = rvWidth / trySpanCount;
			int diff = Math.abs(newColumnWidth - targetColumnWidth);
			
			if (diff < calculatedDiff)
			{
			    calculatedSpanCount = trySpanCount;
			    calculatedDiff = diff;
			}
			else if (diff > prevDiff)
			{
			    break;
			}
			
			prevDiff = diff;
		}
		
		return calculatedSpanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) 
	{
		super.onAttachedToWindow(view);
	    
		recyclerViewRef = new WeakReference<>(view);
		
		// The constructor's count, not the one computed on an earlier attach.
		setSpanCount(calculateSpanCount(baseSpanCount));
	}
  
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}
  
	protected final class SpanRecalculator implements ViewTreeObserver.OnGlobalLayoutListener 
	{
		private RecyclerView recyclerView;
	    
		public SpanRecalculator(RecyclerView rv) {
			super();
			recyclerView = rv;
		}
	    
		@SuppressWarnings("deprecation")
		@Override    
		public final void onGlobalLayout() 
		{
			// removeOnGlobalLayoutListener only exists from Jelly Bean on; older releases need the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			GridLayoutManager mgr = (GridLayoutManager) recyclerView.getLayoutManager();
			
			// Starts from the constructor's count, as onAttachedToWindow does.
			mgr.setSpanCount(calculateSpanCount(baseSpanCount));
		}
	    
	}
    
}
