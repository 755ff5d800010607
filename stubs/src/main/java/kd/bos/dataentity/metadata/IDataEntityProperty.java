/*
 * Stand-in for the platform's property of a data entity (kd.bos.dataentity.metadata.IDataEntityProperty): here
 * only its name (the field key).
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
