// Stand-in for the host platform's metadata service.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DataEntityType;

public class MetadataServiceHelper {

    public static DataEntityType getDataEntityType(String entity) {
        return new DataEntityType(entity);
    }
}
