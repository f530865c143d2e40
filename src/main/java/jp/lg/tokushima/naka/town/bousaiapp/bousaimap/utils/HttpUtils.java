/*
 * Manages the process-wide HttpResponseCache that GeometryUtils.getGeometries relies on when
 * caching is requested, and builds its User-Agent header. setEnableApiCache installs an
 * "api.cache" file of HTTP_API_CACHE_SIZE bytes in the given directory. clearApiCache deletes
 * whichever cache is installed. Failures in both are logged as warnings, not thrown.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils;

import android.net.http.HttpResponseCache;

import java.io.File;

import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.C;
import jp.ne.gallenor.lib.utils.LogUtils;

public class HttpUtils
{
    public static void clearApiCache()
    {
        try
        {
            // API側のキャッシュを削除
            final HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null)
            {
                // delete() also uninstalls the cache, so setEnableApiCache must run again before
                // responses are cached.
                cache.delete();
            }
        }
        catch(Exception e)
        {
            LogUtils.w(e.getMessage());
        }
    }
    
    public static void setEnableApiCache(File cacheDir)
    {
        try
        {
            HttpResponseCache.install(new File(cacheDir, "api.cache"), C.Network.HTTP_API_CACHE_SIZE);
        }
        catch(Exception e)
        {
            LogUtils.w(e.getMessage());
        }
    }
    
    public static String getUserAgent(String version)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("bousaimap");
        sb.append("/");
        sb.append(version);
        sb.append(" ");
        sb.append(System.getProperty("http.agent"));
        return sb.toString();
    }

}
