/*
 * Shows a fixed-width dialog with a title and a prefilled text field. It hands the typed text,
 * tagged with the input type given to showInput, to the listener passed to the constructor. The
 * dialog and its views are built once and reused across calls.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.widget.Button;

/**
 * Asks for a line of text and reports it with the kind of input asked for. Sending does not
 * close the dialog; the caller closes it with hideInput().
 */
public class InputDialog
{
	public enum InputType
	{
		InputContent
	}

	public interface Listener
	{
		void onInputResult(InputType inputType, String inputText);
	}

	private final Dialog dialog;
	private final TextView titleLabel;
	private final EditText inputBar;
	private InputType inputType;

	public InputDialog(Context context, final Listener listener)
	{
		dialog = new Dialog(context, R.style.DialogStyle);
		View view = View.inflate(context, R.layout.dialog_input, null);
		// Sets a width of 330 density-independent pixels, converted to pixels for this screen.
		int wPx = (int) (330 * context.getResources().getDisplayMetrics().density);
		dialog.addContentView(view, new ViewGroup.LayoutParams(wPx, ViewGroup.LayoutParams.WRAP_CONTENT));
		titleLabel = view.findViewById(R.id.inputTitleLabel);
		inputBar = view.findViewById(R.id.inputBar);
		Button sendButton = view.findViewById(R.id.sendButton);
		sendButton.setListener(new Button.ButtonListener()
		{
			@Override
			public void onClick(Button button)
			{
				// Reads the input type and the text at click time, so it reports whatever the
				// latest showInput set.
				listener.onInputResult(inputType, inputBar.getText().toString());
			}

			@Override
			public void onCheckedChange(Button button, boolean checked)
			{
			}
		});
	}

	public void showInput(InputType inputType, String title, String text)
	{
		// Kept in a field so the send button's callback can report which input was asked for.
		this.inputType = inputType;
		titleLabel.setText(title);
		inputBar.setText(text);
		dialog.show();
	}

	public void hideInput()
	{
		dialog.dismiss();
	}
}
