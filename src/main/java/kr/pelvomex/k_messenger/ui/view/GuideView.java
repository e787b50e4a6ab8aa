/*
 * ImageView that fills in a missing dimension from its drawable's aspect ratio. onMeasure reads
 * only the size part of each measure spec and ignores its mode, so a zero size, such as from an
 * UNSPECIFIED spec, counts as missing. With no drawable the view measures 0x0, and any exception
 * during measuring falls back to ImageView's own measurement.
 */
package kr.pelvomex.k_messenger.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class GuideView extends ImageView {
	/** 가이드 이미지 */
	private Drawable guideImage;


	/**
	 * 이 클래스의 생성자 
	 * 
	 * @param context		context 객체
	 */
	public GuideView(Context context) {
		super(context);
	}

	public GuideView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public GuideView(Context context, AttributeSet attr, int defStyle) {
		super(context,attr,defStyle);
	}

	/**
	 * 한쪽 크기가 0이면 이미지 비율에 맞춰 나머지 크기를 계산한다.
	 */
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		// Both sizes zero or both non-zero are passed through unchanged; only the one-zero cases
		// are scaled.
		try {
			Drawable drawable = getDrawable();
	
			if (drawable == null) {
				setMeasuredDimension(0, 0);
			}
			else {
				int measureW, measureH;
				measureW = View.MeasureSpec.getSize(widthMeasureSpec);
				measureH = View.MeasureSpec.getSize(heightMeasureSpec);
				if (measureH == 0 && measureW == 0) {
					setMeasuredDimension(measureW, measureH);
				}
				else if (measureH == 0) {
					// Example: width 300, height 0, drawable 200x100 gives height 300*100/200 =
					// 150, with integer division dropping any fraction. A zero intrinsic width
					// throws ArithmeticException, which the catch below handles.
					setMeasuredDimension(measureW, measureW * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
				}
				else if (measureW == 0) {
					// Same as above with the roles swapped: height 150 and a 200x100 drawable give
					// width 150*200/100 = 300.
					setMeasuredDimension(measureH * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight(), measureH);
				}
				else {
					setMeasuredDimension(measureW, measureH);
				}
			}
		}
		catch (Exception e) {
			// Reached on any exception from the scaling, so the view then keeps ImageView's
			// default size.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
}
