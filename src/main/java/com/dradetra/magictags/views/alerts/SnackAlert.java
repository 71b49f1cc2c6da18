package com.dradetra.magictags.views.alerts;

import android.support.design.widget.Snackbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dradetra.magictags.R;

/**
 * <code>SnackAlert</code> hospeda funcionalidade para exibir <b>Alerts</b>.
 *
 */
public class SnackAlert {
    /**
     * Only one alert is tracked at a time; every show method first dismisses this one, so at most
     * one is visible.
     */
    private static Snackbar currentAlert;

    /**
     * Exibe uma mensagem de erro. A mensagem será baseada no arquivo <i>strings.xml</i> de recurso.
     *
     * @param view             A ser usado para sustentar o SnackBar.
     * @param strErrorResId    O id do recurso que será usado para exibir a mensagem de error.
     */
    public static void showError(final View view, int strErrorResId) {
        if (view != null) {
            showError(view, view.getResources().getString(strErrorResId));
        }
    }

    /**
     * Exibe uma mensagem de erro.
     *
     * @param view          A ser usado para sustentar o SnackBar.
     * @param strMessage    A mensagem de erro a ser exibida.
     */
    public static void showError(final View view, final String strMessage) {
        if (view != null) {
            showError(view, strMessage, null);
        }
    }

    /**
     * Exibe uma mensagem de erro com a opção de processar o clique <i>OK</i>.
     *
     * @param view                    A ser usado para sustentar o SnackBar.
     * @param strMessage              A mensagem de erro a ser exibida.
     * @param actionClickListener     O ouvinte para ser chamada no click <i>OK</i>.
     */
    public static void showError(final View view, final String strMessage, final View.OnClickListener actionClickListener) {

        if (view != null) {
            dismiss();
            // LENGTH_INDEFINITE: the bar stays until OK is pressed or dismiss() is called.
            final Snackbar sb = Snackbar.make(view, strMessage, Snackbar.LENGTH_INDEFINITE);
            sb.setAction(R.string.button_OK, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionClickListener != null) {
                        // The listener receives the anchor view, not the action button v.
                        actionClickListener.onClick(view);
                    }
                    sb.dismiss();
                    // Clears the reference so isSnackBarDisplayed turns false after a user
                    // dismissal.
                    currentAlert = null;
                }
            });

            // Definir as cores nos componentes SnackBar
            int messageColor = view.getResources().getColor(R.color.snackbar_error_text);
            int bgColor = view.getResources().getColor(R.color.snackbar_error_background);
            sb.setActionTextColor(messageColor);

            View sbView = sb.getView();
            sbView.setBackgroundColor(bgColor);
            TextView sbTextView = sbView.findViewById(R.id.snackbar_text);
            TextView sbActionTextView = sbView.findViewById(R.id.snackbar_action);
            sbTextView.setTextColor(messageColor);
            sbTextView.setMinHeight(view.getContext().getResources().getDimensionPixelSize(R.dimen.snackbar_min_height));
            sbTextView.setGravity(Gravity.CENTER_VERTICAL);
            // COMPLEX_UNIT_PX is needed because getDimension already returns pixels; using SP
            // would scale the size a second time.
            sbTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(R.dimen.snackbar_text_size));
            sbActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(R.dimen.snackbar_text_size));

            currentAlert = sb;
            sb.show();
        }
    }

    /**
     * Exibe uma mensagem de informações. A mensagem será baseada no arquivo <i>strings.xml</i> de recurso.
     *
     * @param view             A ser usado para sustentar o Snackbar.
     * @param strMessageResId  O id do recurso que será usado para exibir a mensagem de informações.
     */
    public static void showMessage(final View view, int strMessageResId) {
        if (view != null) {
            showMessage(view, view.getResources().getString(strMessageResId));
        }
    }

    /**
     * Exibe uma mensagem de informações.
     *
     * @param view       A ser usado para sustentar o Snackbar.
     * @param strMessage A mensagem de informações a ser exibida.
     */
    public static void showMessage(final View view, final String strMessage) {
        if (view != null) {
            showMessage(view, strMessage, null);
        }
    }

    /**
     * Exibe uma menssagem de informações.
     *
     * @param view                    A ser usado para sustentar o Snackbar.
     * @param spannableStrMessage     A mensagem spannable a ser exibida.
     */
    public static void showMessage(final View view, final SpannableString spannableStrMessage) {
        if (view != null) {
            dismiss();
            final Snackbar sb = Snackbar.make(view, spannableStrMessage, Snackbar.LENGTH_INDEFINITE);
            sb.setAction(R.string.button_OK, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sb.dismiss();
                    currentAlert = null;
                }
            });

            // Ajustar o texto do SnackBar e habilitar links
            View sbView = sb.getView();
            TextView sbTextView = sbView.findViewById(R.id.snackbar_text);
            sbTextView.setMinHeight(view.getContext().getResources().getDimensionPixelSize(R.dimen.snackbar_min_height));
            sbTextView.setGravity(Gravity.CENTER_VERTICAL);
            sbTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(R.dimen.snackbar_text_size));
            // Without a LinkMovementMethod, link spans in the message would be displayed but not
            // clickable.
            sbTextView.setMovementMethod(LinkMovementMethod.getInstance());
            currentAlert = sb;
            sb.show();
        }
    }

    /**
     * Exibe uma mensagem de informações com a opção de processar o clique <i>OK</i>.
     *
     * @param view                    A ser usado para sustentar o Snackbar.
     * @param strMessage              A mensagem de informações a ser exibida.
     * @param actionClickListener     O ouvinte para ser chamada no click ação.
     */
    public static void showMessage(final View view, final String strMessage, final View.OnClickListener actionClickListener) {

        if (view != null) {
            dismiss();
            final Snackbar sb = Snackbar.make(view, strMessage, Snackbar.LENGTH_INDEFINITE);
            sb.setAction(R.string.button_OK, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionClickListener != null) {
                        actionClickListener.onClick(view);
                    }
                    sb.dismiss();
                    currentAlert = null;
                }
            });

            // Ajustar o texto dos componentes SnackBar
            View sbView = sb.getView();
            TextView sbTextView = sbView.findViewById(R.id.snackbar_text);
            TextView sbActionTextView = sbView.findViewById(R.id.snackbar_action);
            sbTextView.setMinHeight(view.getContext().getResources().getDimensionPixelSize(R.dimen.snackbar_min_height));
            sbTextView.setGravity(Gravity.CENTER_VERTICAL);
            sbTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(R.dimen.snackbar_text_size));
            sbActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(R.dimen.snackbar_text_size));

            currentAlert = sb;
            sb.show();
        }
    }

    /**
     * Dispensa uma exibição <b>Snackbar</b>.
     */
    public static void dismiss() {
        if (currentAlert != null) {
            currentAlert.dismiss();
            // Cleared even though dismiss() only starts the hide animation, so a new alert can be
            // shown at once.
            currentAlert = null;
        }
    }

    /**
     * Reflects only alerts shown through this class and dismissed by its OK button or dismiss(); a
     * bar hidden another way still reports true.
     */
    public static boolean isSnackBarDisplayed() {
        return currentAlert != null;
    }
}
