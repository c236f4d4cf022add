/*
 * Binds the activity_account layout: a ConstraintLayout root with the ScrollView accountInfo and
 * two LinearLayouts, accountInfoItems and accountInfoTable. inflate passes the new tree to bind,
 * which looks up the three views in that order. bind throws NullPointerException naming the first
 * view it cannot find, so the constructor only receives non-null views.
 */
package ru.quarezo.privacydot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quarezo.privacydot.R;

public final class ActivityAccountBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Each of the three views is found by id anywhere under the root; bind does not check how they
     * are nested.
     */
    @NonNull
    public final ScrollView accountInfo;

    @NonNull
    public final LinearLayout accountInfoItems;

    @NonNull
    public final LinearLayout accountInfoTable;

    private ActivityAccountBinding(@NonNull ConstraintLayout rootView,
                                   @NonNull ScrollView accountInfo, @NonNull LinearLayout accountInfoItems,
                                   @NonNull LinearLayout accountInfoTable) {
        this.rootView = rootView;
        this.accountInfo = accountInfo;
        this.accountInfoItems = accountInfoItems;
        this.accountInfoTable = accountInfoTable;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater) {
        // Standalone inflation with no parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // The parent only lends layout parameters here; addView below attaches on request and
        // throws if the flag is true while parent is null.
        View root = inflater.inflate(R.layout.activity_account, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAccountBinding bind(@NonNull View rootView) {
        // A failed lookup breaks out with the id of the missing view.
        int id;
        missingId: {
            // The lookup order decides which id is reported: if both account_info and
            // account_info_table are absent, the message names account_info, because the first
            // null breaks out.
            id = R.id.account_info;
            ScrollView accountInfo = ViewBindings.findChildViewById(rootView, id);
            if (accountInfo == null) {
                break missingId;
            }

            id = R.id.account_info_items;
            LinearLayout accountInfoItems = ViewBindings.findChildViewById(rootView, id);
            if (accountInfoItems == null) {
                break missingId;
            }

            id = R.id.account_info_table;
            LinearLayout accountInfoTable = ViewBindings.findChildViewById(rootView, id);
            if (accountInfoTable == null) {
                break missingId;
            }

            // Casts the root, so the layout must have a ConstraintLayout at its top.
            return new ActivityAccountBinding((ConstraintLayout) rootView, accountInfo,
                    accountInfoItems, accountInfoTable);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
