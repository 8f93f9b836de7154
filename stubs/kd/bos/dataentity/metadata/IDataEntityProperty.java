// Stand-in for the host report platform's class of this name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
