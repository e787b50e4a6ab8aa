/*
 * Plain View subclass that adds no drawing, measuring or state; each constructor passes its
 * arguments to the View constructor.
 */
package kr.pelvomex.k_messenger.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MoreButton extends View {

	public MoreButton(Context context) {
		super(context);
		init(context, null);
	}

	public MoreButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoreButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

	}
}
