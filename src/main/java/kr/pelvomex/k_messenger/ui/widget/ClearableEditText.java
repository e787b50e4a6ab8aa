/*
 * Compound search field that inflates a layout holding an EditText, a clear button and a search
 * icon into this LinearLayout. The clear button is shown only while the text is non-empty. The
 * view registers itself as the EditText's TextWatcher, updates the button in onTextChanged, and
 * forwards all three callbacks to an optional ClearableEditTextWatcher. Losing focus hides the
 * soft keyboard, and the clear button empties the text and returns focus to the field.
 */
package kr.pelvomex.k_messenger.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.pelvomex.k_messenger.R;

/**
 * Search word clear button <br><br>
 *
 */
public class ClearableEditText extends LinearLayout implements TextWatcher {
	private static final String TAG = "ClearableEditText";

	private EditText 	etSearchInput;
	private Button		btnClear;
	LayoutInflater inflater = null;
	/**
	 * When null, text changes only update the clear button.
	 */
	private ClearableEditTextWatcher mListener = null;

	public interface ClearableEditTextWatcher {
		void beforeTextChanged(CharSequence s, int start, int count, int after);
		void onTextChanged(CharSequence s, int start, int before, int count);
		void afterTextChanged(Editable s);
	}

	public ClearableEditText(Context context) {
		super(context);
		initViews();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public void setWatcher(ClearableEditTextWatcher l) {
		mListener = l;
	}

	public void requestFocusInputField() {
		etSearchInput.requestFocus();
		// Drops any unfinished IME composition so the focused field starts without a pending
		// composition.
		etSearchInput.clearComposingText();
	}
	
	void initViews() {
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout's children become direct children of this view, which is why findViewById on
		// this finds them.
		inflater.inflate(R.layout.layout_clearable_edit_text, this, true);// true -> include into this layout

		etSearchInput 	= (EditText)findViewById(R.id.et_search_input);
		btnClear = (Button)findViewById(R.id.btn_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearText();
			}
		});
		etSearchInput.addTextChangedListener(this);
		etSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.v(TAG, "onFocusChanged() : gainFocus : " + hasFocus);
				if (!hasFocus) { //lost focus
					InputMethodManager imm = null;
					try {
						imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						// Any failure to hide the keyboard is printed and ignored, so a focus
						// change never throws.
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		// The watcher is already attached, so onTextChanged runs here and hides the button;
		// mListener is still null, so no external callback is made.
		etSearchInput.setText(""); //for clear button visibility
	}
	
	public EditText getEditText() {
		return etSearchInput;
	}

	/**
	 * Set to show a left icon.
	 * 
	 * @param showIcon
	 */
	public void showLeftIcon(boolean showIcon) {
		final int VISIBILITY = showIcon ? View.VISIBLE : View.GONE;
		// Looked up on each call, so the inflated layout must contain iv_search.
		ImageView ivSearch = (ImageView)findViewById(R.id.iv_search);
		ivSearch.setVisibility(VISIBILITY);
	}

	/**
	 * Return an ImageView for the search icon
	 * 
	 * @return		ImageView for the search icon
	 */
	public ImageView getSearchIconImageView() {
		return (ImageView)findViewById(R.id.iv_search);
	}

	public void clearText() {
		// This setText also fires onTextChanged, which notifies mListener and hides the button
		// before showButton below.
		etSearchInput.setText("");
		etSearchInput.requestFocus();
		showButton(View.INVISIBLE);
	}

	void showButton(int visibility) {
		btnClear.setVisibility(visibility);
	}
	
	public String getText() {
		return etSearchInput.getText().toString();		
	}
	
	public void setText(String text) {
		etSearchInput.setText(text);		
	}
	
	/**
	 * Method with the implementation of TextWatcher interface <br><br>
	 * - called whenever the text is changed <br>
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Example: typing "a" gives length 1 and shows the button; deleting it gives length 0 and
		// makes it INVISIBLE, so it keeps its layout space.
		if (s.length() > 0) {
			showButton(View.VISIBLE);
		} else {
			showButton(View.INVISIBLE);
		}
		if (mListener != null) {
			mListener.onTextChanged(s, start, before, count);
		}
	}
	
	/**
	 * Method with the implementation of TextWatcher interface
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {	
		if (mListener != null) {
			mListener.beforeTextChanged(s, start, count, after);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mListener != null) {
			mListener.afterTextChanged(s);
		}
	}
}
