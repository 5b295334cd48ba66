// Stand-in for the outside dialog builder ze, which no registry serves under this name: a thin
// layer over android.app.AlertDialog.Builder. The int last argument of the constructor and of the
// static setters marks the arguments that the caller left at their default, which is null.
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ze {
    private final AlertDialog.Builder builder;

    public ze(Context context, Object style, int defaults) {
        builder = new AlertDialog.Builder(context);
    }

    /** Sets the title from a string resource or, without one, from text. */
    public static ze e(ze dialog, Integer res, CharSequence text, int defaults) {
        dialog.builder.setTitle(text(dialog, res, text));
        return dialog;
    }

    /** Sets the message from a string resource or, without one, from text. */
    public static ze b(ze dialog, Integer res, CharSequence text, Object style, int defaults) {
        dialog.builder.setMessage(text(dialog, res, text));
        return dialog;
    }

    /** The negative button: it closes the dialog, then hands it to onClick if one is given. */
    public static ze c(ze dialog, Integer res, CharSequence text, Function1<? super ze, Unit> onClick, int defaults) {
        dialog.builder.setNegativeButton(text(dialog, res, text), click(dialog, onClick));
        return dialog;
    }

    /** The positive button: it closes the dialog, then hands it to onClick if one is given. */
    public static ze d(ze dialog, Integer res, CharSequence text, Function1<? super ze, Unit> onClick, int defaults) {
        dialog.builder.setPositiveButton(text(dialog, res, text), click(dialog, onClick));
        return dialog;
    }

    private static CharSequence text(ze dialog, Integer res, CharSequence text) {
        return res != null ? dialog.builder.getContext().getText(res) : text;
    }

    private static DialogInterface.OnClickListener click(ze dialog, Function1<? super ze, Unit> onClick) {
        return (d, which) -> {
            if (onClick != null) {
                onClick.invoke(dialog);
            }
        };
    }

    public void a(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void show() {
        builder.show();
    }
}
