/*
 * Lets the user type a memo, optionally attach a photo taken by CameraActivity, and save it with
 * the location kept in preferences to the app database. onCreate places the input fragment and
 * styles the toolbar. The camera menu item is shown only when a back camera exists and the CAMERA
 * permission is granted; otherwise the permission is requested. After CameraActivity returns
 * RESULT_OK, the photo path is read from "pref_memo_pict_temporary" and shown. saveMemo renames
 * that file after the id it expects the new row to get, inserts the memo in a transaction, and
 * finishes with the coordinates or a toast message as the result.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import java.io.File;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.C;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.MemoEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.MemoModel;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.exceptions.ApplicationException;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.utils.PermissionUtils;

public class MemoActivity extends BaseActivity
{
	/**
	 * An empty string means no photo is attached; only onActivityResult sets this field.
	 */
	private String picturePath = "";
	/**
	 * Kept so the decoded bitmap can be recycled on replacement and in onDestroy.
	 */
	private Bitmap pictureBitmap = null;

	//##### メンバ変数 #####
	private MenuItem cameraMenuItem;

	//##################

	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// The request code is not checked; any OK result triggers a reload of the photo.
		if(resultCode == Activity.RESULT_OK)
		{
			picturePath = G.appPrefs.getString("pref_memo_pict_temporary", "");
			if(!picturePath.equals(""))
			{
				// The previous bitmap is recycled before a new one takes its place in the
				// ImageView.
				if(pictureBitmap != null)
				{
					// ImageViewの再セット前にメモリを解放
					pictureBitmap.recycle();
				}

				// Decoded at full size from the JPEG that CameraActivity already shrank.
				pictureBitmap = BitmapFactory.decodeFile(picturePath);
				((ImageView)findViewById(R.id.memo_input_ivPicture)).setImageBitmap(pictureBitmap);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// レイアウト設定
		setupLayout(LAYOUT_FIXED);

		// Added only on first creation; after a recreation the fragment manager restores it.
		if(savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().replace(R.id.jp_ne_gallenor_lib_fragment_container, new MemoInputFragment()).commit();
		}

		// アクティビティの基本Widget確認
		boolean widgetOk = true;
		if(getSupportActionBar() == null)	widgetOk = false;
		if(getToolbar()          == null)	widgetOk = false;			// レイアウト固定の場合にチェック
		// This throws ApplicationException 100 before the action bar or toolbar is used below, so
		// a missing widget cannot cause a NullPointerException.
		if(!widgetOk)
		{
			throw new ApplicationException(100, "Widgets is NULL");
		}

		// 画面部品の生成後 (ActionBarを利用する場合は、生成後でないと参照できない)
		//  アクションバーの色設定
		getSupportActionBar().setTitle(getString(R.string.title_activity_memo));
		getToolbar().setTitleTextColor(Color.WHITE);
		getToolbar().setBackgroundColor(getResources().getColor(R.color.key_color_1));
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.memo, menu);			// アクションバーにアイテムの追加

		cameraMenuItem = menu.findItem(R.id.action_camera);

		final boolean backCamera = hasBackCamera();
		// Request code 1 is the one matched in onRequestPermissionsResult.
		if(backCamera)										// 背面カメラがある場合のみメニューを有効にする
		{
			if(PermissionUtils.isPermissionGranted(this, Manifest.permission.CAMERA))
			{
				cameraMenuItem.setVisible(true);
			}
			else
			{
				cameraMenuItem.setVisible(false);
				// カメラ使用権限をリクエスト
				PermissionUtils.requestPermission(this, 1, Manifest.permission.CAMERA);
			}
		}
		else
		{
			cameraMenuItem.setVisible(false);
		}

		return true;
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();

		if(pictureBitmap != null)
		{
			pictureBitmap.recycle();
		}
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.action_camera:
			openCamera();
			return true;
		case R.id.action_memo:
			saveMemo();
			return true;
		case android.R.id.home:
			// ナビゲーションイベント
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if(requestCode == 1)
		{
			// cameraMenuItem is null if the result arrives before the options menu has been
			// created.
			if (cameraMenuItem != null)
			{
				// カメラアイテムの有効/無効を切り替え
				cameraMenuItem.setVisible(PermissionUtils.isGranted(grantResults));
			}
		}
	}

	private boolean hasBackCamera()
	{
		// 背面側カメラがあるかチェック
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Uses the same back-facing test as CameraActivity, so the menu appears only when that
		// activity can find a camera.
		for(int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, cameraInfo);
			if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				LogUtils.d("Back camera is exists.");
				return true;
			}
		}
		LogUtils.d("Back camera is none.");
		return false;
	}

	/**
	 * Request code 0 is passed, but onActivityResult does not check it.
	 */
	private void openCamera()
	{
		// 撮影結果を受け取るために、startActivityForResultとする
		startActivityForResult(new Intent(this, CameraActivity.class), 0);
	}

	private void saveMemo()
	{
		final EditText editMemo       = findViewById(R.id.memo_input_etMemo);
		final MemoEntity model    = new MemoEntity();

		model.memo      = editMemo.getText().toString();
		// DOUBLE_ON_PREF is the default returned when no location has been stored.
		model.latitude  = G.libPrefs.getDouble("lib_pref_sys_latitude", C.Defaults.DOUBLE_ON_PREF);
		model.longitude = G.libPrefs.getDouble("lib_pref_sys_longitude", C.Defaults.DOUBLE_ON_PREF);
		model.picture   = "";

		// If either coordinate is missing, nothing is written and the caller gets RESULT_CANCELED
		// with the message under "toast_msg".
		if(model.latitude == C.Defaults.DOUBLE_ON_PREF || model.longitude == C.Defaults.DOUBLE_ON_PREF)
		{
			LogUtils.w("Cannot get latlng from preference. lat:"+model.latitude+" lng:"+model.longitude);

			// 結果インテントの設定
			Bundle bundle = new Bundle();
			bundle.putString("toast_msg", getString(R.string.map_msg_cannot_get_location));
			Intent result = new Intent();
			result.putExtras(bundle);
			setResult(RESULT_CANCELED, result);
		}
		else
		{
			Database database = null;
			try
			{
				database = Database.open(new BousaiDatabaseHelper(getApplicationContext()).getWritableDatabase());
				database.beginTransaction();

				// 写真ファイル名の設定
				if(!picturePath.equals(""))
				{
					// 保存先ディレクトリはCameraActivity側にてあらかじめチェックしている
					File sourcePict;
					File appendPict;
					String pictDir;

					// The name is the last inserted id plus one; for example, last id 41 gives
					// "42.jpg". It relies on the insert below receiving that id.
					model.picture  = String.valueOf(MemoModel.lastInsertId(database)+1L)+".jpg";
					sourcePict = new File(picturePath);
					pictDir    = sourcePict.getParent();
					// The renamed file stays in the same camera directory that CameraActivity
					// wrote to.
					appendPict = new File(pictDir+"/"+model.picture);

					sourcePict.renameTo(appendPict);
				}

				// 保存処理
				MemoModel.insert(database, model);
				// endTransaction in the finally block commits only if this line was reached. On an
				// SQLiteException setResult is never called, so the caller gets the default
				// RESULT_CANCELED.
				database.setTransactionSuccessful();

				// 結果インテントの設定
				Bundle bundle = new Bundle();
				bundle.putDouble("lat", model.latitude);
				bundle.putDouble("lng", model.longitude);
				Intent result = new Intent();
				result.putExtras(bundle);
				setResult(RESULT_OK, result);
			}
			catch(SQLiteException e)
			{
				LogUtils.e(e.getMessage());
			}
			finally
			{
				if(database != null)
				{
					database.endTransaction();
					database.close();
				}
			}
		}

		// Reached on all paths, so the screen closes whether or not the save succeeded.
		finish();
	}

	//##################:s 入力画面
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class MemoInputFragment extends Fragment
	{
		/**
		 * A public no-argument constructor lets the system recreate the fragment when restoring
		 * state.
		 */
		public MemoInputFragment()
		{
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View v = inflater.inflate(R.layout.fragment_memo_input, container, false);
			return v;
		}
	}

	//##################:e
}
