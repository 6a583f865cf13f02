/*
 * Draws a custom button entirely by hand: a filled circle, rounded rectangle or capsule with an
 * optional border, then content on top. The content is centered text, left-aligned text beside a
 * down arrow, or a centered icon. The constructor sets code defaults and lets XML attributes
 * override them, and the setters change the same fields later. Touches set a pressed flag from
 * down until up, cancel or outside. On up it either flips the checked state (toggle mode) or
 * reports a click through ButtonListener. Each draw picks the fill color in a fixed order: pressed
 * first, then checked (toggle mode only), then normal.
 */
package com.solderia.coolbeat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;

public class Button extends View
{
	/**
	 * Shape codes matched in onDraw. Only SHAPE_CIRCLE takes the circle branch, and any value
	 * other than SHAPE_ROUNDED gets the capsule's full-height corner radius.
	 */
	public static final int SHAPE_ROUNDED = 0;
	public static final int SHAPE_CIRCLE = 1;
	public static final int SHAPE_CAPSULE = 2;

	/**
	 * Mode codes. MODE_ARROW handles touches like MODE_PRESS, but draws a down arrow at the right
	 * edge and left-aligns the text.
	 */
	public static final int MODE_PRESS = 0;
	public static final int MODE_TOGGLE = 1;
	public static final int MODE_ARROW = 2;

	private String text;
	/**
	 * onDraw prefers text over the icon when this is set and text is non-null. The one-argument
	 * constructor reads no attributes, so there this keeps Java's false until configure is called.
	 */
	private boolean showText;						// Default: true
	private Drawable icon;
	private int mode;								// Default: press
	private int shape;								// Default: SHAPE_ROUNDED
	private boolean showBorder;						// Default: true
	private int iconPadding;

	private int normalColor, pressedColor, checkedColor;
	private boolean pressed;
	/**
	 * Kept here instead of in View's own flag. setEnabled below stores it without calling super,
	 * and onTouchEvent reads this field.
	 */
	private boolean enabled = true;
	private boolean checked;
	/**
	 * Border stroke width in pixels. onDraw insets every shape by half of it, so the stroke stays
	 * inside the view.
	 */
	private int strokeWidth = UiResources.dpToPx(1);

	private RectF bounds;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect textBounds;
	private Drawable arrowDrawable;

	private ButtonListener listener;

	public Button(Context context)
	{
		this(context, null);
	}

	/**
	 * Code defaults come first (icon typeface, 12dp text, colors from resources, 12dp icon
	 * padding), and styled attributes then override them when an AttributeSet is given.
	 */
	public Button(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		paint.setTypeface(UiResources.iconTypeface);
		paint.setStrokeWidth(strokeWidth);
		paint.setTextSize(UiResources.dpToPx(12));

		textBounds = new Rect();
		bounds = new RectF();

		normalColor = ResourcesCompat.getColor(getResources(), R.color.surface_highlight, null);
		pressedColor = ResourcesCompat.getColor(getResources(), R.color.surface_area, null);
		checkedColor = ResourcesCompat.getColor(getResources(), R.color.dark_blue, null);

		arrowDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.down_arrow, null);

		iconPadding = UiResources.dpToPx(12);

		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Button);

			// A content value of 0, or no content attribute, selects text. Any other value selects
			// the icon.
			showText = a.getInt(R.styleable.Button_content, 0) == 0;
			mode = a.getInt(R.styleable.Button_mode, MODE_PRESS);
			shape = a.getInt(R.styleable.Button_variant, SHAPE_ROUNDED);
			showBorder = a.getBoolean(R.styleable.Button_showBorder, true);
			text = a.getString(R.styleable.Button_text);
			// Replaces the 12dp size set above, so a button inflated without a textSize attribute
			// ends up at 14dp.
			paint.setTextSize(a.getDimensionPixelSize(R.styleable.Button_textSize, UiResources.dpToPx(14)));
			icon = a.getDrawable(R.styleable.Button_icon);
			iconPadding = a.getDimensionPixelSize(R.styleable.Button_iconPadding, iconPadding);

			normalColor = a.getColor(R.styleable.Button_colorNormal, normalColor);
			pressedColor = a.getColor(R.styleable.Button_colorPressed, pressedColor);
			checkedColor = a.getColor(R.styleable.Button_colorChecked, checkedColor);

			a.recycle();
		}
	}

	/**
	 * Stores all four settings without invalidate, so the change appears only at the next redraw.
	 */
	public void configure(boolean enableText, int mode, int shape, boolean showBorder)
	{
		this.showText = enableText;
		this.mode = mode;
		this.shape = shape;
		this.showBorder = showBorder;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
		invalidate();
	}

	public boolean isChecked()
	{
		return this.checked;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		// A disabled button is dimmed to 40% alpha. It still consumes touches but ignores them.
		setAlpha(enabled ? 1.0f : 0.4f);
	}

	/**
	 * Takes pixels and does not invalidate, so the new size shows on the next draw.
	 */
	public void setTextSize(float textSize)
	{
		paint.setTextSize(textSize);
	}

	public void setText(String text)
	{
		this.text = text;
		invalidate();
	}

	public void setText(int rId)
	{
		setText(getResources().getString(rId));
	}

	/**
	 * The padding is in pixels and applies above and below the icon. The icon is drawn as a square
	 * whose side is the view height minus twice the padding.
	 */
	public void setIcon(int rId, int iconPadding)
	{
		this.icon = ResourcesCompat.getDrawable(getResources(), rId, null);
		this.iconPadding = iconPadding;
		invalidate();
	}

	/**
	 * Takes color resource IDs, not color values, and resolves them against the current resources.
	 */
	public void setColors(int normalColorId, int pressedColorId, int checkedColorId)
	{
		normalColor = ResourcesCompat.getColor(getResources(), normalColorId, null);
		pressedColor = ResourcesCompat.getColor(getResources(), pressedColorId, null);
		checkedColor = ResourcesCompat.getColor(getResources(), checkedColorId, null);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (pressed) paint.setColor(pressedColor);
		else if (mode == MODE_TOGGLE && checked) paint.setColor(checkedColor);
		else paint.setColor(normalColor);

		// Half the stroke width. A stroke is centered on the path, so insetting by this keeps it
		// inside the view. For example, a 3px stroke gives an inset of 1.5.
		float w = strokeWidth;
		w /= 2;

		if (shape == SHAPE_CIRCLE)
		{
			// Uses the width for the center and the radius and ignores the height. A 48px-wide
			// view gets center (24, 24) and radius 24 minus w.
			float radius = getWidth() / 2f;
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(radius, radius, radius - w, paint);

			if (showBorder)
			{
				paint.setStyle(Paint.Style.STROKE);
				// The border color is looked up on every draw. It overwrites the fill color on the
				// shared paint, which is why the fill is drawn first.
				paint.setColor(ResourcesCompat.getColor(getResources(), R.color.surface_area_focus, null));
				canvas.drawCircle(radius, radius, radius - w, paint);
			}
		}
		else
		{
			bounds.set(w, w, getWidth() - w, getHeight() - w);
			// A capsule passes the full height as its corner radius, so its ends are as round as
			// the rectangle allows. The rounded shape uses a fixed 3dp radius.
			int ry = shape == SHAPE_ROUNDED ? UiResources.dpToPx(3) : getHeight();

			paint.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(bounds, ry, ry, paint);

			if (showBorder)
			{
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(ResourcesCompat.getColor(getResources(), R.color.surface_area_focus, null));
				canvas.drawRoundRect(bounds, ry, ry, paint);
			}
		}

		int arrowSize = UiResources.dpToPx(10);
		int arrowMargin = UiResources.dpToPx(8);

		if (mode == MODE_ARROW)
		{
			int y = (getHeight() - arrowSize) / 2;
			// The arrow is a 10dp square, 8dp in from the right edge and vertically centered.
			arrowDrawable.setBounds(getWidth() - arrowMargin - arrowSize, y, getWidth() - arrowMargin, y + arrowSize);
			arrowDrawable.draw(canvas);
		}

		if (showText && text != null)
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);

			if (mode == MODE_ARROW)
			{
				paint.setTextAlign(Paint.Align.LEFT);

				canvas.save();
				// Clips the text before the arrow area. For a 200px view at 1px per dp, the text
				// stops at 200 - 10 - 16 = 174.
				canvas.clipRect(0, 0, getWidth() - arrowSize - arrowMargin * 2, getHeight());

				int x = UiResources.dpToPx(10);

				textBounds.set(0, 0, getWidth(), getHeight());
				Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
				// Centers the font's top-to-bottom box vertically. For height 40, top -12 and
				// bottom 3: (40 - 3 - 12) / 2 + 12 = 24, so the glyph box spans 12 to 27.
				int baseline = textBounds.top + (textBounds.bottom - textBounds.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;

				canvas.drawText(text, x, baseline, paint);

				canvas.restore();
			}
			else
			{
				paint.setTextAlign(Paint.Align.CENTER);

				textBounds.set(0, 0, getWidth(), getHeight());
				Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
				int baseline = textBounds.top + (textBounds.bottom - textBounds.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;

				canvas.drawText(text, textBounds.centerX(), baseline, paint);
			}
		}
		else if (icon != null)
		{
			// For height 48 and padding 12 this gives a 24px square, centered horizontally at x =
			// (width - 24) / 2.
			int size = getHeight() - iconPadding * 2;
			int x = (getWidth() - size) / 2;

			icon.setBounds(x, iconPadding, x + size, iconPadding + size);
			icon.draw(canvas);
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
	{
		// Consuming events while disabled keeps them from reaching views underneath.
		if (!enabled) return true;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			pressed = true;
			invalidate();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			pressed = false;

			if (mode == MODE_TOGGLE)
			{
				// Flips checked, then passes the new state to the listener. Views outside toggle
				// mode get onClick instead.
				checked ^= true;
				if (listener != null) listener.onCheckedChange(this, checked);
			}
			else if (listener != null)
				listener.onClick(this);

			invalidate();
		}
		else if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			pressed = false;
			invalidate();
		}

		return true;
	}

	public void setListener(ButtonListener listener)
	{
		this.listener = listener;
	}

	/**
	 * onClick fires in press and arrow modes; onCheckedChange fires only in toggle mode.
	 */
	public interface ButtonListener
	{
		void onClick(Button button);
		void onCheckedChange(Button button, boolean checked);
	}
}
