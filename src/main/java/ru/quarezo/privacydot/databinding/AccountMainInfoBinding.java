/*
 * Binds the account_main_info layout, whose ConstraintLayout root holds the single text view
 * accountInfoMain. Inflation goes through bind, which throws NullPointerException with the
 * resource name when that view is absent.
 */
package ru.quarezo.privacydot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quarezo.privacydot.R;

public final class AccountMainInfoBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView accountInfoMain;

    private AccountMainInfoBinding(@NonNull ConstraintLayout rootView,
                                   @NonNull TextView accountInfoMain) {
        this.rootView = rootView;
        this.accountInfoMain = accountInfoMain;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AccountMainInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AccountMainInfoBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attach set to false lets it supply layout parameters without
        // adding the view. The addView call below does the attaching, so a null parent with
        // attachToParent true throws.
        View root = inflater.inflate(R.layout.account_main_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AccountMainInfoBinding bind(@NonNull View rootView) {
        // A failed lookup breaks out with the id of the missing view.
        int id;
        missingId: {
            id = R.id.account_info_main;
            TextView accountInfoMain = ViewBindings.findChildViewById(rootView, id);
            if (accountInfoMain == null) {
                break missingId;
            }

            // Casting the root expects a ConstraintLayout and throws ClassCastException for any
            // other view.
            return new AccountMainInfoBinding((ConstraintLayout) rootView, accountInfoMain);
        }
        // Turns the numeric id left by the break into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
