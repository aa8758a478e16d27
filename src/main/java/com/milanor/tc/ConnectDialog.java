/*
 * Builds an AlertDialog whose content is an empty RelativeLayout. Its two buttons share one
 * listener: cancel dismisses the dialog, while OK does nothing inside that listener.
 */
package com.milanor.tc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.milanor.ledcolorpicker.ColorPicker;

public class ConnectDialog extends AlertDialog {
    private ColorPicker colorPickerView;

    /**
     * One listener serves both buttons and tells them apart by the button constant passed as item.
     */
    private android.content.DialogInterface.OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int item) {

            switch (item) {
			case BUTTON_POSITIVE:

				break;

            case BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            }
        }
    };

    public ConnectDialog(Context context, int color) {

        super(context);

        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.MATCH_PARENT );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);


        // Both buttons use the platform's own ok and cancel strings.
        setButton(AlertDialog.BUTTON_POSITIVE,
                context.getString(android.R.string.ok), onClickListener);

        setButton(AlertDialog.BUTTON_NEGATIVE,
                context.getString(android.R.string.cancel), onClickListener);

        setView(relativeLayout);

    }
}
