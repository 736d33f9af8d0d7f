// Stand-in for the host's job input marker.
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
}
