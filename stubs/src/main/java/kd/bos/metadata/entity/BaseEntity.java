// Stand-in for the host's base data entity of entity metadata.
package kd.bos.metadata.entity;

public class BaseEntity extends EntityItem {

    private static final long serialVersionUID = 1L;
}
