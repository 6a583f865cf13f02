package in.srain.cube.views.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Stand-in for the refresh-and-load-more frame of a fork of ultra-ptr (not served in any
 * version), as far as StoreActivity uses it. Pulling down at the top refreshes as in the served
 * PtrClassicFrameLayout; pulled up at the end of its content, the frame calls the handler's
 * onLoadMoreBegin (a PtrDefaultHandler2) once, until refreshComplete ends the load. Nothing is
 * drawn for the pull-up.
 */
public class PtrLoadMoreFrameLayout extends PtrClassicFrameLayout
{
	private final int touchSlop;
	private PtrHandler handler;
	private float downY;
	private boolean loadingMore;

	public PtrLoadMoreFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// refreshComplete is final in the served frame; it tells the UI handlers, and so this one.
		addPtrUIHandler(new PtrUIHandler()
		{
			public void onUIReset(PtrFrameLayout frame)
			{
			}

			public void onUIRefreshPrepare(PtrFrameLayout frame)
			{
			}

			public void onUIRefreshBegin(PtrFrameLayout frame)
			{
			}

			public void onUIRefreshComplete(PtrFrameLayout frame)
			{
				loadingMore = false;
			}

			public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator)
			{
			}
		});
	}

	@Override
	public void setPtrHandler(PtrHandler ptrHandler)
	{
		handler = ptrHandler;
		super.setPtrHandler(ptrHandler);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e)
	{
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
			downY = e.getY();
		else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && downY - e.getY() > touchSlop && !loadingMore
				&& !isRefreshing() && handler instanceof PtrDefaultHandler2 && !getContentView().canScrollVertically(1))
		{
			loadingMore = true;
			((PtrDefaultHandler2) handler).onLoadMoreBegin(this);
		}
		return super.dispatchTouchEvent(e);
	}
}
