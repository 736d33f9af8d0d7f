// Stand-in for the host's layout of a base data form (the root item of its form metadata).
package kd.bos.metadata.form;

import kd.bos.form.container.Container;

public class BasedataFormAp extends ContainerAp<Container> {

    private static final long serialVersionUID = 1L;
}
