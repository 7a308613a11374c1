/* Stand-in of the SolreVex host API, not the host: one rule of an operator's metadata transformation. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.OperatorException;

@FunctionalInterface
public interface MDTransformationRule {

    void transformMD() throws OperatorException;
}
