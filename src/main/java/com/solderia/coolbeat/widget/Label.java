/*
 * TextView that sets the app's shared icon typeface when constructed, so XML-declared text shows
 * in that font.
 */
package com.solderia.coolbeat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solderia.coolbeat.UiResources;

@SuppressLint("AppCompatCustomView")
public class Label extends TextView
{
	public Label(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		setTypeface(UiResources.iconTypeface);
	}
}
