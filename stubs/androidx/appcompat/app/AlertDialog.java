// Stand-in for androidx.appcompat's AlertDialog: a framework AlertDialog with a builder
// that collects the settings and applies them to a new dialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** An alert dialog built on the framework's android.app.AlertDialog. */
public class AlertDialog extends android.app.AlertDialog {

    /** Makes an empty dialog; use the Builder. */
    protected AlertDialog(Context context) {
        // The parent here is the framework's AlertDialog, unlike androidx, where AlertDialog
        // extends AppCompatDialog.
        super(context);
    }

    /** Collects a dialog's settings and builds it. */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener onCancelListener;
        private DialogInterface.OnDismissListener onDismissListener;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener neutralListener;

        /** Starts a builder for dialogs in the given context. */
        public Builder(Context context) {
            // Keeps the context as given and resolves no dialog theme, unlike androidx, whose
            // builder wraps the context in the resolved alert dialog theme.
            this.context = context;
        }

        /** Sets the title. */
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Sets the message from a string resource. */
        public Builder setMessage(int resId) {
            this.message = context.getText(resId);
            return this;
        }

        /** Sets the message. */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Sets whether back or an outside touch cancels the dialog. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Sets the positive button from a string resource. */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        /** Sets the positive button. */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /** Sets the negative button from a string resource. */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        /** Sets the negative button. */
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /** Sets the neutral button from a string resource. */
        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            this.neutralText = context.getText(textId);
            this.neutralListener = listener;
            return this;
        }

        /** Sets the listener called when the dialog is cancelled. */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.onCancelListener = listener;
            return this;
        }

        /** Sets the listener called when the dialog is dismissed. */
        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        /** Sets a custom content view. */
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Builds a new dialog from the collected settings. */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setOnCancelListener(onCancelListener);
            dialog.setOnDismissListener(onDismissListener);
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (neutralText != null) {
                dialog.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
            }
            return dialog;
        }

        /** Builds the dialog, shows it and returns it. */
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
