// Stand-in for the host's entry grid: a container whose child controls are the grid's columns.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class EntryGrid extends Container {
}
