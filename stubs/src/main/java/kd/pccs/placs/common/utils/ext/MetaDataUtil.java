// Stand-in for the planning module's metadata helper: an app's entity is <appId>_<key>.
package kd.pccs.placs.common.utils.ext;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetaDataUtil {

    public static String getEntityId(String appId, String key) {
        return appId + "_" + key;
    }

    public static MainEntityType getDT(String appId, String key) {
        return EntityMetadataCache.getDataEntityType(getEntityId(appId, key));
    }
}
