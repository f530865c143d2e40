/*
 * Shows a back-camera preview on a surface view and, on the first touch, takes one picture, then
 * shrinks, rotates and saves it as a JPEG before finishing. The surface callback opens the camera
 * when the surface is created, starts the preview when the surface changes and releases it when
 * the surface is destroyed. The touch listener and callbacks all use the shared camera field. The
 * picture callback stores the saved file's path in the preference "pref_memo_pict_temporary" and
 * returns RESULT_OK or RESULT_CANCELED, which is how the calling activity finds the photo.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.utils.LogUtils;

public class CameraActivity extends BaseActivity
{
	//##### 内部変数 #####
	private Camera camera;

	//##### 定数 #####
	static final int MAX_PICTURE_SIZE = 1280;					// 撮影した写真サイズ最大値

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// レイアウト設定
		setContentView(R.layout.activity_camera);

		// カメラ部品定義
		SurfaceHolder holder = ((SurfaceView)findViewById(R.id.surface_view)).getHolder();
		// The camera field stays null until surfaceCreated finds a back-facing camera, and it is
		// nulled again in surfaceDestroyed.
		holder.addCallback(surfaceCallback);

		// サーフェスビュー部品にタッチイベントをセット
		((SurfaceView)findViewById(R.id.surface_view)).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					try
					{
						// Removing the listener on the first press stops a second press from
						// calling takePicture while a capture is in progress; nothing in this
						// class sets it again.
						v.setOnTouchListener(null);							// ダブルタッチ対応
						if(camera != null)
						{
							camera.takePicture(shutterCallback, null, pictureCallback);
						}
					}
					catch(final RuntimeException ex)
					{
						LogUtils.e(ex.getMessage());
						// Rethrown after logging, so the failure is not hidden.
						throw ex;
					}
				}
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					// Calling performClick on release lets click and accessibility handling still
					// see the touch.
					v.performClick();
				}
				// Returning true for ACTION_DOWN is what makes the later ACTION_UP reach this
				// listener.
				return true;
			}
		});
	}

	private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
	{
		@Override
		public void onShutter()
		{
			// 処理なし
		}
	};

	private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(final byte[] data, final Camera camera)
		{
			// 一旦、一時利用ファイルを用意する
			G.appPrefs.setString("pref_memo_pict_temporary", "");					// 一時ファイル名: String

			int sRate = 1;						// picture size reduction rate
			String pictureFileName;
			File baseDir = getApplicationContext().getExternalFilesDir(null);

			File camDir = new File(baseDir, "camera");
			if(!camDir.exists())
			{
				if (!camDir.mkdir())
				{
					LogUtils.e("Failure create directory for memo picture.");
					finishWithResult(Activity.RESULT_CANCELED);
					return;
				}
			}
			// ビットマップ
			Bitmap bitmap = null;

			// 1. 写真サイズが大きいようなら、事前にサイズを縮小
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled in; no pixels
			// are allocated.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			LogUtils.d("Original picture size: "+options.outHeight+" x "+options.outWidth);

			// 縦横どちらか長い方が最大値より大きいかチェック
			float width = options.outWidth / (float)MAX_PICTURE_SIZE;
			float height = options.outHeight / (float)MAX_PICTURE_SIZE;

			// For example, 4000x3000 gives ratios 3.125 and 2.34; both are over 2, so maxSample is
			// floor(2.34)=2 and sRate becomes 2. 2560x1920 gives 2.0 and 1.5, so sRate stays 1.
			if((width > 2) && (height > 2))
			{
				// The smaller ratio is used, and the loop keeps the largest power of two not above
				// it. For example, 5.9 gives 4.
				int maxSample = (int)(Math.floor(width > height ? height : width));
				for (int i = 2; i <= maxSample; i *= 2)
				{
					sRate = i;
				}
			}

			// 2. ファイルに保存 (拡大縮小して回転)
			//    メモリ不足例外: OutOfMemoryError 発生時は、縮小率を増やして再度Try
			int tryCount = 0;
			while(true)
			{
				try
				{
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inDensity = metrics.densityDpi;
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					// A sample size of N decodes each side at 1/N of its full size.
					opts.inSampleSize = sRate;
					Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
					Matrix matrix = new Matrix();							// 回転
					matrix.setRotate(90);
					// Rotating by 90 matches the 90-degree preview orientation, and it swaps width
					// and height in the result.
					Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);

					LogUtils.d("Reduction and rotation of a picture. "+rotated.getWidth()+" x "+rotated.getHeight()+" scale: 1/"+sRate);
					bitmap = rotated;
					break;
				}
				catch(OutOfMemoryError e)
				{
					// メモリ不足例外
					LogUtils.d(e.getMessage());
					tryCount++;
					// At most five decodes are tried in all. Starting from sRate 2, the retries
					// use 4, 8, 16 and 32. After the fifth failure the loop exits with bitmap
					// still null.
					if(tryCount <= 4)
					{
						// 縮小率を上げて再試行
						sRate *= 2;
					}
					else
					{
						// 規定回数失敗した場合は諦める
						break;
					}
				}
			}

			if(bitmap == null)
			{
				LogUtils.e("Failure reduction and rotation of a picture.");
				finishWithResult(Activity.RESULT_CANCELED);
			}
			else
			{
				// The file name is fixed, so each shot overwrites the last one; MemoActivity
				// renames this file when a memo is saved.
				pictureFileName = camDir+"/"+"memo.jpg";
				try
				{
					FileOutputStream fos = new FileOutputStream(pictureFileName);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				}
				catch (Exception e)
				{
					LogUtils.e(e.getMessage());
					finishWithResult(Activity.RESULT_CANCELED);
					return;
				}

				// 保存した写真ファイルはプリファレンスに格納しておく (Activityが変わるため)
				G.appPrefs.setString("pref_memo_pict_temporary", pictureFileName);

				// The result intent carries no data, so the caller reads the path from the
				// preference written just above.
				finishWithResult(Activity.RESULT_OK);
			}
		}
	};

	// このアクティビティは写真の撮影と終了のみを担当するため、戻り値のコードはOK/NOTのみ
	private void finishWithResult(int resultCode)
	{
		// The intent is empty; callers only look at the result code.
		Intent result = new Intent();
		setResult(resultCode, result);
		finish();
	}

	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceCreated(final SurfaceHolder holder)
		{
			try
			{
				int numberOfCameras = Camera.getNumberOfCameras();
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				for (int i = 0; i < numberOfCameras; i+=1)
				{
					Camera.getCameraInfo(i, cameraInfo);
					// The first back-facing camera is used. If there is none, camera stays null
					// and touches take no picture.
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					{
						// 最初に見つかった背面側カメラを使用
						camera = Camera.open(i);
						camera.setDisplayOrientation(90);
						camera.setPreviewDisplay(holder);
						break;
					}
				}
			}
			catch(final Exception ex)
			{
				LogUtils.e(ex.getMessage());
			}
		}

		@Override
		public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height)
		{
			try
			{
				// If no camera was opened, the NullPointerException is caught and logged below.
				Camera.Parameters params = camera.getParameters();
				params.setPreviewFormat(format);
				params.setPreviewSize(width, height);
				// 保存画像の回転角度
				int orientation = 90;
				// Keeps the angle in the range 0 to 359; 90 stays 90.
				params.setRotation((360 + orientation) % 360);
				// The preview starts here because setPreviewDisplay was already called in
				// surfaceCreated.
				camera.startPreview();
			}
			catch(final Exception ex)
			{
				LogUtils.e(ex.getMessage());
			}
		}

		@Override
		public void surfaceDestroyed(final SurfaceHolder holder)
		{
			// カメラのプレビューを終了して、カメラのハードウェア・リソースを解放する
			if(camera == null)
			{
				return;
			}
			// The preview is stopped before release. Nulling the field makes later touches skip
			// takePicture.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	};
}
