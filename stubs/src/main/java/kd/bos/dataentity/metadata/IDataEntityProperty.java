// Stands in for the platform's data entity property: a declared property of an entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
