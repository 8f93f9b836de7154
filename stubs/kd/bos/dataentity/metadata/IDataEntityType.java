// Stand-in for the host report platform's class of this name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
    String getName();

    String getAlias();

    LocaleString getDisplayName();
}
