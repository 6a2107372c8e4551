// Stand-in for the SweetAlert dialog library: a plain dialog built in code, without its animations or resources.
package cn.pedant.SweetAlert.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A simple alert with an image, a title, some text and up to three buttons. */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {
	public static final int NORMAL_TYPE = 0;
	public static final int SUCCESS_TYPE = 2;
	public static final int CUSTOM_IMAGE_TYPE = 4;

	/** Called when a button of the dialog is clicked. */
	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	private final ImageView image;
	private final TextView title;
	private final TextView content;
	private final Button cancel;
	private final Button neutral;
	private final Button confirm;
	private OnSweetClickListener cancelListener;
	private OnSweetClickListener neutralListener;
	private OnSweetClickListener confirmListener;
	private int alertType;
	private int customImage;

	public SweetAlertDialog(Context context, int alertType) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(pad, pad, pad, pad);

		image = new ImageView(context);
		root.addView(image);
		title = text(root, 20);
		content = text(root, 15);
		content.setVisibility(View.GONE);

		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER);
		row.setPadding(0, pad, 0, 0);
		root.addView(row);
		cancel = button(row, "Cancel", 0xFFD0D0D0);
		neutral = button(row, "", 0xFF8CD4F5);
		confirm = button(row, "OK", 0xFFA5DC86);
		cancel.setVisibility(View.GONE);
		neutral.setVisibility(View.GONE);

		setContentView(root);
		changeAlertType(alertType);
	}

	private TextView text(LinearLayout parent, int sp) {
		TextView view = new TextView(getContext());
		view.setTextColor(0xFF333333);
		view.setTextSize(sp);
		view.setGravity(Gravity.CENTER);
		parent.addView(view);
		return view;
	}

	private Button button(LinearLayout parent, String label, int color) {
		Button view = new Button(getContext());
		view.setText(label);
		view.setTextColor(0xFF333333);
		view.setBackgroundColor(color);
		view.setOnClickListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(8, 0, 8, 0);
		parent.addView(view, params);
		return view;
	}

	@Override
	public void onClick(View view) {
		if (view == confirm) {
			call(confirmListener);
		} else if (view == cancel) {
			call(cancelListener);
		} else if (neutralListener != null) {
			neutralListener.onClick(this);
		}
	}

	/** Runs the listener, or closes the dialog if there is none. */
	private void call(OnSweetClickListener listener) {
		if (listener != null) {
			listener.onClick(this);
		} else {
			// Closes at once; the library instead plays its closing animation through
			// dismissWithAnimation.
			dismiss();
		}
	}

	public SweetAlertDialog setTitleText(String text) {
		title.setText(text);
		return this;
	}

	public SweetAlertDialog setContentText(String text) {
		content.setText(text);
		content.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
		return this;
	}

	public SweetAlertDialog setConfirmText(String text) {
		confirm.setText(text);
		return this;
	}

	public SweetAlertDialog setCancelText(String text) {
		cancel.setText(text);
		return this;
	}

	public SweetAlertDialog setNeutralText(String text) {
		neutral.setText(text);
		return this;
	}

	public SweetAlertDialog showCancelButton(boolean show) {
		cancel.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}

	public SweetAlertDialog showNeutralButton(boolean show) {
		neutral.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		confirmListener = listener;
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		cancelListener = listener;
		return this;
	}

	public SweetAlertDialog setNeutralClickListener(OnSweetClickListener listener) {
		neutralListener = listener;
		return this;
	}

	public SweetAlertDialog setCustomImage(int drawableResId) {
		customImage = drawableResId;
		changeAlertType(alertType);
		return this;
	}

	/** Switches the type and shows the matching image, if any. */
	public void changeAlertType(int type) {
		alertType = type;
		if (type == CUSTOM_IMAGE_TYPE && customImage != 0) {
			image.setImageResource(customImage);
			image.setVisibility(View.VISIBLE);
		} else if (type == SUCCESS_TYPE) {
			image.setImageResource(android.R.drawable.checkbox_on_background);
			image.setVisibility(View.VISIBLE);
		} else {
			// Any other type, such as the library's error, warning or progress types, shows no
			// image here, while the library shows one for each.
			image.setVisibility(View.GONE);
		}
	}
}
