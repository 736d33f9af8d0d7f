// Stand-in for the host's metadata store: a form number exists when a bos_formmeta row carries it.
package kd.bos.metadata.dao;

import host.EntityStore;
import kd.bos.orm.query.QFilter;

public class MetadataDao {

    public static boolean checkNumber(String number) {
        return EntityStore.get().exists("bos_formmeta", new QFilter[] {new QFilter("number", "=", number)});
    }
}
