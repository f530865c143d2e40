/*
 * Base for fragments that show their data as a grid in a RecyclerView. The subclass supplies the
 * items, fetched once in onCreate, plus the click listener, the view tag and, if it wants, the
 * column count. onCreateView builds a GridLayoutManager that takes each position's width from that
 * item's size field, and binds a GridAdapter built over the same list. Helper methods launch an
 * ACTION_VIEW intent or WebContentsActivity with title colours, title, URL and JavaScript and
 * address-bar switches. The shorter overloads default the class to WebContentsActivity and
 * checkOpenView to true.
 */
package jp.ne.gallenor.lib.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.activities.WebContentsActivity;
import jp.ne.gallenor.lib.base.BaseFragment;
import jp.ne.gallenor.lib.models.grids.GridItem;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.views.adapters.GridAdapter;

/**
 * アプリケーションでリストを表示するフラグメントの抽象クラス.
 */
public abstract class AbstractListFragment extends BaseFragment {

    /**
     * レイアウトクラス.
     */
    protected GridLayoutManager mGridLayoutManager;

    /**
     * アダプター.
     */
    protected GridAdapter mGridAdapter;

    /**
     * リストデータ.
     */
    protected ArrayList<? super GridItem> mGridItems;

    /**
     * リストビュー.
     */
    protected RecyclerView mRecyclerView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogUtils.dMethodName();

        super.onCreate(savedInstanceState);

        // Fetched in onCreate, which runs before onCreateView, so the span lookup and the adapter
        // both work from this one list.
        mGridItems = this.getGridItems();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        LogUtils.dMethodName();
        View rootView = inflater.inflate(R.layout.jp_ne_gallenor_lib_fragment_recycler_view_container, container, false);
        // Tags the root view with the subclass's own tag.
        rootView.setTag(getClassTag());

        //リストの初期化
        this.mRecyclerView = rootView.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);
        // The column count comes from getSpanCount, which is GridAdapter.LAYOUT_LINE unless a
        // subclass overrides it.
        this.mGridLayoutManager = new GridLayoutManager(getActivity(), getSpanCount());
        this.mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(final int position) {
                // Each item's size is how many columns it covers; for example, with 2 columns,
                // size 2 fills a row and size 1 takes half. Elements must be GridItem instances,
                // because the list type only bounds them from below.
                if (mGridItems != null) {
                    return ((GridItem) mGridItems.get(position)).size;
                }
                return -1;
            }
        });
        this.mRecyclerView.setLayoutManager(mGridLayoutManager);
        this.mGridAdapter = new GridAdapter(this.mGridItems);
        // The listener comes from the subclass and is set before the adapter is attached to the
        // view.
        this.mGridAdapter.setOnItemClickListener(getGridAdapterItemClickListener());
        this.mRecyclerView.setAdapter(this.mGridAdapter);

        return rootView;
    }

    /**
     * Actionを指定してActivityを呼び出す.
     * @param uri Uri
     */
    public void dispatchViewActionActivity(final String uri) {
        // A null flag leaves the intent's flags as they are.
        this.dispatchViewActionActivity(uri, null);
    }

    /**
     * WebContentsActivityを呼び出す.<br>
     * アドレスバーは表示する<br>
     * @param titleTextColor タイトルの文字色
     * @param backgroundColor タイトルの背景色
     * @param title タイトル
     * @param uri 表示するURI
     * @param jsEnable JavaScriptを許可するかどうか
     */
    public void dispatchWebContentsActivity(final int titleTextColor, final int backgroundColor,
                                            final String title, final String uri, final boolean jsEnable) {
        // Launches WebContentsActivity itself, with the address bar shown.
        this.dispatchWebContentsActivity(WebContentsActivity.class, titleTextColor, backgroundColor, title, uri, jsEnable, true);
    }

    /**
     * WebContentsActivityを呼び出す.<br>
     * JavaScriptの動作とアドレスバーの表示を指定する<br>
     * @param titleTextColor タイトルの文字色
     * @param backgroundColor タイトルの背景色
     * @param title タイトル
     * @param uri 表示するURI
     * @param jsEnable JavaScriptを許可するかどうか
     * @param checkOpenView アドレスバーを表示するかどうか
     */
    public void dispatchWebContentsActivity(final int titleTextColor, final int backgroundColor,
                                            final String title, final String uri, final boolean jsEnable,
                                            final boolean checkOpenView) {
        // Same as the overload above, but the caller chooses whether the address bar is shown.
        this.dispatchWebContentsActivity(WebContentsActivity.class, titleTextColor, backgroundColor, title, uri, jsEnable, checkOpenView);
    }

    /**
     * WebContentsActivityを呼び出す.<br>
     * <ul>
     * <li>JavaScriptの動作を許可するかどうかを指定する。</li>
     * <li>アドレスバーは表示する。</li>
     * </ul>
     * <p>指定されたActivityを実行する</p>
     * @param clazz 呼び出すActivityのクラス
     * @param titleTextColor タイトルの文字色
     * @param backgroundColor タイトルの背景色
     * @param title タイトル
     * @param uri 表示するURI
     * @param jsEnable JavaScriptを許可するかどうか
     */
    public void dispatchWebContentsActivity(final Class<WebContentsActivity> clazz, final int titleTextColor, final int backgroundColor,
                                            final String title, final String uri, final boolean jsEnable) {
        // Uses the given class, with the address bar shown.
        this.dispatchWebContentsActivity(clazz, titleTextColor, backgroundColor, title, uri, jsEnable, true);
    }

    /**
     * WebContentsActivityを呼び出す.<br>
     * <ul>
     * <li>JavaScriptの動作を許可するかどうかを指定する。</li>
     * <li>アドレスバーは表示するかどうかを指定する。</li>
     * </ul>
     * <p>指定されたActivityを実行する</p>
     * @param clazz 呼び出すActivityのクラス
     * @param titleTextColor タイトルの文字色
     * @param backgroundColor タイトルの背景色
     * @param title タイトル
     * @param uri 表示するURI
     * @param jsEnable JavaScriptを許可するかどうか
     * @param checkOpenView アドレスバーを表示するかどうか
     */
    public void dispatchWebContentsActivity(final Class<WebContentsActivity> clazz, final int titleTextColor, final int backgroundColor,
                                            final String title, final String uri, final boolean jsEnable, final boolean checkOpenView) {
        // Every value goes under a key constant defined on WebContentsActivity, and the fragment's
        // own startActivity launches it.
        Intent intent = new Intent(getActivity(), clazz);
        intent.putExtra(WebContentsActivity.ARG_INT_TITLE_TEXT_COLOR, titleTextColor);
        intent.putExtra(WebContentsActivity.ARG_INT_BACKGROUND_COLOR, backgroundColor);
        intent.putExtra(WebContentsActivity.ARG_STR_TITLE, title);
        intent.putExtra(WebContentsActivity.ARG_STR_URL, uri);
        intent.putExtra(WebContentsActivity.ARG_BOOL_JS_ENABLE, jsEnable);
        intent.putExtra(WebContentsActivity.ARG_BOOL_CHECK_OPEN_VIEW, checkOpenView);
        this.startActivity(intent);
    }

    /**
     * Actionを指定してActivityを呼び出す.<br>
     * Intentにフラグを指定する<br>
     * @param uri Uri
     * @param flag Flag
     */
    public void dispatchViewActionActivity(final String uri, final Integer flag) {
        // Uri.parse does not check the string; if no installed app handles the view intent,
        // startActivity throws ActivityNotFoundException.
        Uri data = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, data);
        if (flag != null) {
            // setFlags replaces all of the intent's flags with the given value rather than adding
            // to them.
            intent.setFlags(flag.intValue());
        }
        this.startActivity(intent);
    }

    /**
     * アダプターのリスナーを返す.
     * @return OnItemClickListenerを実装したクラスのインスタンス
     */
    public abstract GridAdapter.OnItemClickListener getGridAdapterItemClickListener();

    /**
     * アダプターのデータを返す.
     * @return リストビューに設定するデータ
     */
    public abstract ArrayList<? super GridItem> getGridItems();

    /**
     * このクラスが持つタグを返す.
     * @return 識別するタグ
     */
    public abstract String getClassTag();

    /**
     * リストの列数を返す.<br>
     * デフォルトは1列<br>
     * @return リストの列数
     */
    public int getSpanCount() {
        // One column by default; subclasses override this for more.
        return GridAdapter.LAYOUT_LINE;
    }
}
