package in.srain.cube.views.ptr;

/**
 * Stand-in for the refresh-and-load-more handler of a fork of ultra-ptr (not served in any
 * version). The fork's frame calls onLoadMoreBegin when the list is pulled up at its end; the
 * served 1.0.11 frame only pulls down to refresh and never calls it.
 */
public abstract class PtrDefaultHandler2 extends PtrDefaultHandler
{
	public abstract void onLoadMoreBegin(PtrFrameLayout frame);
}
