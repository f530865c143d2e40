/*
 * Downloads the map tiles and facility data around a center point over several zoom levels for
 * offline use, showing a progress dialog meanwhile. doInBackground first counts every tile in
 * range and publishes code 0 with that total, which makes onProgressUpdate build the dialog. It
 * then saves each tile's geometries and image under savemap/z/x in the app's external files
 * directory, publishing code 3 with the running count after each tile. onPostExecute then
 * dismisses the dialog, whatever the outcome.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.C;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.GeometryUtils;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.HttpUtils;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONArray;

public class MapSaveTask extends AsyncTask<Double, Integer, Boolean> {

    /**
     * Created on the UI thread by the code-0 progress update and reused by later updates and by
     * onPostExecute; it stays null until then.
     */
    public ProgressDialog progressDialog = null;
    public Context context;

    public MapSaveTask(Context context) {
        this.context = context;
    }

    @Override
    public Boolean doInBackground(Double... center) {
        double lat = center[0];
        double lng = center[1];
        boolean result = true;

        // 総数の算出
        int all = 0;
        for(int z : C.SaveMap.TARGET_ZOOMS){
            Point[] tileRange = GeometryUtils.getTileRange(lat,lng, z, C.SaveMap.SAVE_RANGE_KM);
            // Tile ranges include both ends, so x from 10 to 12 and y from 20 to 21 add 3 × 2 = 6
            // tiles to the total.
            all += (tileRange[1].x - tileRange[0].x + 1) * (tileRange[1].y - tileRange[0].y + 1);
        }
        // Code 0 carries the total and must come before any code-3 update, since only code 0
        // creates the dialog those updates use.
        publishProgress(0, all);

        File saveDir = new File(context.getExternalFilesDir(null), "savemap");
        if(!saveDir.exists()) saveDir.mkdir();
        int count =0;
        for(int z : C.SaveMap.TARGET_ZOOMS){
            // The range is computed the same way as in the counting pass, so the per-tile count
            // can reach the total shown as the maximum.
            Point[] tileRange = GeometryUtils.getTileRange(lat,lng, z, C.SaveMap.SAVE_RANGE_KM);
            // A failure sets result to false and breaks the y loop. This condition then ends the x
            // loop, and at later zoom levels it stops each x loop before its first pass.
            for(int x=tileRange[0].x; x<=tileRange[1].x && result; x++) {
                File fdir = new File(saveDir, z + "/" + x);
                if(!fdir.exists()) fdir.mkdirs();
                for (int y=tileRange[0].y; y<=tileRange[1].y; y++) {
                    FileWriter fJsonWriter = null;
                    try {
                        LogUtils.d("Start save GeoJSON. z: " + z + " x: " + x + " y: " + y);
                        // The geometries of the registered data types in this tile are written as
                        // a JSON array to y.json. A null or empty result writes no file.
                        JSONArray fJsonGeoArray = GeometryUtils.getGeometries(x, y, z, Arrays.asList(C.DataType.DB_REGIST_DATATYPES), false);
                        if(fJsonGeoArray != null && fJsonGeoArray.length() > 0){
                            fJsonWriter = new FileWriter(new File(fdir,y + ".json"));
                            fJsonWriter.write(fJsonGeoArray.toString());
                            fJsonWriter.flush();
                        }
                    } catch (Exception ex) {
                        LogUtils.e(ex.getMessage());
                        result = false;
                        break;
                    }finally{
                        try{
                            fJsonWriter.close();
                        }catch(Exception ex){
                            LogUtils.d(ex.getMessage());
                        }
                    }

                    FileOutputStream fBitmapOs = null;
                    try {
                        LogUtils.d("Start save MapTile. z: " + z + " x: " + x + " y: " + y);
                        // The tile image is fetched with the configured timeouts, the app's user
                        // agent and caching turned off.
                        URLConnection urlConnection = new URL(String.format(Locale.getDefault(),
                                "https://cyberjapandata.gsi.go.jp/xyz/std/%d/%d/%d.png", z, x, y)).openConnection();
                        urlConnection.setConnectTimeout(C.Network.HTTP_CONNECTION_TIMEOUT);
                        urlConnection.setReadTimeout(C.Network.HTTP_READ_TIMEOUT);
                        urlConnection.setRequestProperty("User-Agent", HttpUtils.getUserAgent(G.versionName));
                        urlConnection.setUseCaches(false);
                        urlConnection.connect();
                        InputStream tileStream = urlConnection.getInputStream();
                        // The downloaded image is decoded and re-encoded as PNG into y.png beside
                        // the tile's JSON. PNG is lossless, so the quality value 100 has no
                        // effect.
                        Bitmap bitmap = BitmapFactory.decodeStream(tileStream);
                        tileStream.close();
                        fBitmapOs = new FileOutputStream (new File(fdir,y + ".png"));
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fBitmapOs);
                    } catch (Exception ex) {
                        LogUtils.e(ex.getMessage());
                        result = false;
                        break;
                    }finally{
                        try{
                            fBitmapOs.close();
                        }catch(Exception ex){
                            LogUtils.d(ex.getMessage());
                        }
                    }

                    // A tile counts once both of its steps finish, and a tile with no geometries
                    // still counts.
                    count++;
                    publishProgress(3, count);
                }
            }
        }

        try {
            // A 200 ms pause comes before returning the result; an interruption is only logged.
            Thread.sleep(200);
        } catch (Exception ex) {
            LogUtils.d(ex.getMessage());
        }
        return result;
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        ProgressBar pbBar;
        TextView tvCurrent;
        TextView tvPercent;

        if(values[0] == 0){
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            // requestFeature must run before content is set on the window, so it comes before show
            // and setContentView.
            progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setMax(values[1]);
            progressDialog.setProgress(0);
            progressDialog.show();
            // The custom layout replaces the dialog's own views. The bar and texts are therefore
            // looked up in it and updated by hand, while the dialog's max and progress only hold
            // the numbers.
            progressDialog.setContentView(R.layout.fragment_progress);

            TextView tvTitle = progressDialog.findViewById(R.id.progress_tvTitle);
            TextView tvMessage = progressDialog.findViewById(R.id.progress_tvMessage);
            pbBar = progressDialog.findViewById(R.id.progress_pbBar);
            tvCurrent = progressDialog.findViewById(R.id.progress_tvCurrent);
            tvPercent = progressDialog.findViewById(R.id.progress_tvPercent);

            tvTitle.setText(context.getString(R.string.savemap_progress_title));
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(
                    ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_goo_46, null)
                    , null, null, null);
            tvMessage.setText(context.getString(R.string.savemap_progress_msg));
            pbBar.setMax(progressDialog.getMax());
            pbBar.setProgress(progressDialog.getProgress());
            tvCurrent.setText(context.getString(R.string.progress_txt_current, progressDialog.getProgress(), progressDialog.getMax()));
            // Percent is progress over max, truncated: 5 of 12 gives 41. A total of 0 also gives
            // 0, since the NaN from 0/0 casts to 0.
            tvPercent.setText(context.getString(R.string.progress_txt_percent, (int) (((double) progressDialog.getProgress() / (double) progressDialog.getMax()) * 100)));
        }else if(values[0] == 3){
            pbBar = progressDialog.findViewById(R.id.progress_pbBar);
            tvCurrent = progressDialog.findViewById(R.id.progress_tvCurrent);
            tvPercent = progressDialog.findViewById(R.id.progress_tvPercent);

            // Code 3 carries the running tile count. The views are looked up again because the
            // variables are local to each call.
            progressDialog.setProgress(values[1]);
            pbBar.setProgress(progressDialog.getProgress());
            tvCurrent.setText(context.getString(R.string.progress_txt_current, progressDialog.getProgress(), progressDialog.getMax()));
            tvPercent.setText(context.getString(R.string.progress_txt_percent, (int) (((double) progressDialog.getProgress() / (double) progressDialog.getMax()) * 100)));
        }
    }
}
