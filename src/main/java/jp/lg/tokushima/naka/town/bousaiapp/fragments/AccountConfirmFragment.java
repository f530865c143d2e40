/*
 * Reuses AccountSettingsFragment's registration check and current mail-address lookup, supplying
 * only its own tag and the confirm layout.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import jp.lg.tokushima.naka.town.bousaiapp.R;

public class AccountConfirmFragment extends AccountSettingsFragment {
    public static String TAG = AccountConfirmFragment.class.getCanonicalName();

    @Override
    public String getClassTag() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_account_confirm;
    }
}
