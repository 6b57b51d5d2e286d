/*
 * Builds and at once shows three alert dialogs: a delete confirmation naming the item, a clear
 * confirmation, and a rename box prefilled with the current name. Callers pass the action as a
 * listener. The cancel buttons have no listener, so they only close the dialog.
 */
package com.allanix.bledim.bluetooth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.allanix.bledim.R;

public class BleRenameDialog {


    public static void showDeleteBleDialog(Context context,String name, DialogInterface.OnClickListener
            listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The item name is shown as the message, and the positive button runs the caller's
        // listener.
        builder.setTitle(R.string.is_delete).setMessage(name).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(context.getString(R.string.delete), listener).setNegativeButton(context.getString(R.string.cancel), null).show();
    }
    public static void showClearBleDialog(Context context,DialogInterface.OnClickListener
            listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.is_clear).setPositiveButton(context.getString(R.string.clear), listener).setNegativeButton(context.getString(R.string.cancel), null).show();
    }

    /**
     * showRenameDialog calls this only with text that is neither null nor empty.
     */
    interface RenameListener {
        void onRename(String name);
    }

    public static void showRenameDialog(Context context, String name, final RenameListener
            listener) {
        final EditText editText = new EditText(context);
        editText.setText(name);
        editText.setSingleLine();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, so their visible size changes with screen density.
        layoutParams.setMargins(20, 10, 20, 5);
        editText.setLayoutParams(layoutParams);
        // Only this dialog is wrapped in a Material light dialog theme; the other two use the
        // caller's context as it is.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper
                (context, android.R.style.Theme_Material_Light_Dialog));
        builder.setTitle(context.getString(R.string.is_rename)).setView(editText).setPositiveButton(context.getString(R.string.rename), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read when the button is pressed, so it holds the user's edit. An
                // empty field skips the listener, but a name made only of spaces still passes
                // TextUtils.isEmpty.
                String name = editText.getText().toString();
                if (!TextUtils.isEmpty(name))
                    listener.onRename(name);
            }
        }).setNegativeButton(context.getString(R.string.cancel), null).show();
    }

}
