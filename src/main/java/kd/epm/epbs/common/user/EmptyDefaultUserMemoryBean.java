package kd.epm.epbs.common.user;

/**
 * Marks "no remembered selection"; it is never saved.
 */
public class EmptyDefaultUserMemoryBean extends UserMemoryBean {

    private static final long serialVersionUID = 1L;

    public EmptyDefaultUserMemoryBean() {
        super(null);
    }
}
