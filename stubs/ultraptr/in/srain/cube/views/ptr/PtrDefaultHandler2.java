package in.srain.cube.views.ptr;

/**
 * Stand-in for the refresh-and-load-more handler of a fork of ultra-ptr (not served in any
 * version): the served 1.0.11 frame layout only pulls down to refresh, so it never calls
 * onLoadMoreBegin; whoever shows more content calls it.
 */
public abstract class PtrDefaultHandler2 extends PtrDefaultHandler
{
	public abstract void onLoadMoreBegin(PtrFrameLayout frame);
}
