package kd.epm.epbs.common.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Uploaded import files.
 */
public class ImportUtil {

    /**
     * The streams of uploaded files, in the order of their URLs in the temporary file cache. A URL the cache
     * no longer knows is refused.
     */
    public static List<InputStream> getImportStreams(List<String> urls) {
        List<InputStream> streams = new ArrayList<>(urls.size());
        for (String url : urls) {
            InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
            if (in == null) {
                throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。", "ImportUtil_1", "epm-epbs-common"));
            }
            streams.add(in);
        }
        return streams;
    }
}
