/* Stand-in of the SolreVex host API, not the host: an object that travels between operators' ports. */
package com.solrevex.operator;

import java.io.Serializable;

public interface IOObject extends Serializable {

    Annotations getAnnotations();
}
