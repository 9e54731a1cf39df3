/*
 * Stand-in for the promptlibrary's PromptDialog, which no registry here serves, on AlertDialog and Toast.
 * An alert shows its text with the buttons; a sheet lists the buttons; a tapped button runs its listener.
 */
package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

public class PromptDialog {

    private final Activity activity;
    private AlertDialog dialog;

    public PromptDialog(Activity activity) {
        this.activity = activity;
    }

    public void showWarnAlert(String text, PromptButton... buttons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(text).setCancelable(false);
        if (buttons.length > 0) builder.setNegativeButton(buttons[0].getText(), click(buttons[0]));
        if (buttons.length > 1) builder.setPositiveButton(buttons[1].getText(), click(buttons[1]));
        if (buttons.length > 2) builder.setNeutralButton(buttons[2].getText(), click(buttons[2]));
        show(builder);
    }

    public void showAlertSheet(String title, boolean cancelable, final PromptButton... buttons) {
        String[] items = new String[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            items[i] = buttons[i].getText();
        }
        show(new AlertDialog.Builder(activity).setTitle(title).setCancelable(cancelable)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        buttons[which].getListener().onClick(buttons[which]);
                    }
                }));
    }

    /**
     * This stub shows a plain short Toast, unlike promptlibrary, which draws its own prompt view
     * with an icon over the activity.
     */
    public void showWarn(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public void showSuccess(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public void dismissImmediately() {
        dismiss();
    }

    /**
     * @return false when a shown dialog was closed, true when none was shown
     */
    public boolean onBackPressed() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return false;
        }
        return true;
    }

    private DialogInterface.OnClickListener click(final PromptButton button) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                button.getListener().onClick(button);
            }
        };
    }

    private void show(AlertDialog.Builder builder) {
        dismiss();
        dialog = builder.create();
        dialog.show();
    }
}
