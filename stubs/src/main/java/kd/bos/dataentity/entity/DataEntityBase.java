// Stand-in for the host platform's data entity base: what every data row has.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
