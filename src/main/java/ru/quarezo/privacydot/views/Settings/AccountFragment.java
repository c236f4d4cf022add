/*
 * Builds the account screen of the settings activity from the account JSON cached under the key
 * "account", falling back to a default Account when nothing usable is cached. onViewCreated
 * derives a connection limit and a plan label from the plan code, then inflates rows and appends
 * them to one container in display order. The action-bar title is switched to the account title on
 * view creation and set back in onDestroyView, so the fragment relies on being hosted by
 * SettingsActivity.
 */
package ru.quarezo.privacydot.views.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import ru.quarezo.privacydot.R;
import ru.quarezo.privacydot.data.model.Account;
import ru.quarezo.privacydot.utils.CacheHelper;

public class AccountFragment extends Fragment {

    public AccountFragment() {
        super(R.layout.activity_account);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Set title, set other fields here
        ((SettingsActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_fragment_account);
        LinearLayout main_container = view.findViewById(R.id.account_info_items);

        final String account_info_cached_string = CacheHelper.readStringFromCache(getContext(), "account");
        Account account_info;

        // Only non-empty cached text is parsed; null or "" yields a default Account, whose fields
        // then fill every row.
        if (account_info_cached_string != null && !account_info_cached_string.equals(""))
            account_info = new Gson().fromJson(account_info_cached_string, Account.class);
        else
            account_info = new Account();

        // Plan code to connection limit: 1 gives "2", 2 gives "5", -1 gives the infinity sign, and
        // 0 or any unlisted code keeps "1".
        String connections_allowed = "1";
        if (account_info.plan != 0) {
            if (account_info.plan == 1) {
                connections_allowed = "2";
            } else if (account_info.plan == 2) {
                connections_allowed = "5";
            } else if (account_info.plan == -1) {
                connections_allowed = "\u221E";
            }
        }

        // Unlisted plan codes keep the literal "Unknown", which is not a string resource, unlike
        // the four tier labels.
        String account_string = "Unknown";
        if (account_info.plan == 0)
            account_string = getString(R.string.account_tier_0);
        else if (account_info.plan == 1)
            account_string = getString(R.string.account_tier_1);
        else if (account_info.plan == 2)
            account_string = getString(R.string.account_tier_2);
        else if (account_info.plan == -1)
            account_string = getString(R.string.account_tier_staff);

        // Inflated with a null parent, so the layout root's layout_ attributes are not applied,
        // and addView then gives the row the container's default layout parameters.
        View main_account_info = LayoutInflater.from(getContext()).inflate(R.layout.account_main_info, null);
        main_container.addView(main_account_info);

        SettingsActivityContext.getInstance().setContext(getContext());
        View account_id_element = LayoutInflater.from(getContext()).inflate(R.layout.account_list_item, null);
        TextView account_id_element_name = account_id_element.findViewById(R.id.property_name);
        account_id_element_name.setText(R.string.account_fragment_id);
        TextView account_id_element_value = account_id_element.findViewById(R.id.property_value);
        account_id_element_value.setText(account_info.id);
        main_container.addView(account_id_element);

        View account_connections_element = LayoutInflater.from(getContext()).inflate(R.layout.account_list_item, null);
        TextView account_connections_element_name = account_connections_element.findViewById(R.id.property_name);
        account_connections_element_name.setText(R.string.account_fragment_connections);
        TextView account_connections_element_value = account_connections_element.findViewById(R.id.property_value);
        // Shows used over allowed connections, e.g. concurrent_connections 1 on plan 1 gives
        // "1/2", and on plan -1 gives "1/∞".
        account_connections_element_value.setText(Integer.toString(account_info.concurrent_connections) + "/" + connections_allowed);
        main_container.addView(account_connections_element);

        View subscription_info = LayoutInflater.from(getContext()).inflate(R.layout.account_subscription_info, null);
        main_container.addView(subscription_info);

        View account_plan_element = LayoutInflater.from(getContext()).inflate(R.layout.account_list_item, null);
        TextView account_plan_name = account_plan_element.findViewById(R.id.property_name);
        account_plan_name.setText(R.string.account_fragment_plan);
        TextView account_plan = account_plan_element.findViewById(R.id.property_value);
        account_plan.setText(account_string);
        main_container.addView(account_plan_element);

        View account_balance_element = LayoutInflater.from(getContext()).inflate(R.layout.account_list_item, null);
        TextView account_balance_name = account_balance_element.findViewById(R.id.property_name);
        account_balance_name.setText(R.string.account_fragment_balance);
        TextView account_balance = account_balance_element.findViewById(R.id.property_value);
        // The char ' ' is appended to a String, so it joins as text: balance 12.5 with currency
        // "ABC" shows "12.5 ABC", and Double.toString prints 10 as "10.0".
        account_balance.setText(Double.toString(account_info.balance) + ' ' + account_info.currency);
        main_container.addView(account_balance_element);

        View subscription_info_text = LayoutInflater.from(getContext()).inflate(R.layout.account_subscription_info_text, null);
        main_container.addView(subscription_info_text);
    }

    /**
     * Restores the settings title when this fragment's view is torn down, undoing the title set in
     * onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((SettingsActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_activity_settings);
    }
}
