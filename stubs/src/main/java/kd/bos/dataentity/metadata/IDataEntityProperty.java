// Stand-in for the Kingdee Cosmic platform (kd.bos): a property (field) of an entity type, in memory, members this app calls only.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** the field's caption (here its name) */
    LocaleString getDisplayName();
}
