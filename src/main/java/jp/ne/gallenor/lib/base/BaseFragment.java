/*
 * Common base for the library's fragments that only adds a tag constant.
 */
package jp.ne.gallenor.lib.base;

import androidx.fragment.app.Fragment;

/**
 * すべてのフラグメントの基底クラス.
 */
public class BaseFragment extends Fragment {

    public static final String TAG = "jp.ne.gallenor.lib.base.BaseFragment";
}
