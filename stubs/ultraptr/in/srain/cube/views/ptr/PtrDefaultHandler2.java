package in.srain.cube.views.ptr;

/**
 * Stand-in for the refresh-and-load-more handler of a fork of ultra-ptr (not served in any
 * version). PtrLoadMoreFrameLayout, standing in for the fork's frame, calls onLoadMoreBegin when
 * the list is pulled up at its end.
 */
public abstract class PtrDefaultHandler2 extends PtrDefaultHandler
{
	public abstract void onLoadMoreBegin(PtrFrameLayout frame);
}
