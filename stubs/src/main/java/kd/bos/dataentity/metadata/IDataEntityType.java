// Stand-in for the Kingdee Cosmic platform (kd.bos): an entity type (its name and properties), in memory, members this app calls only.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
