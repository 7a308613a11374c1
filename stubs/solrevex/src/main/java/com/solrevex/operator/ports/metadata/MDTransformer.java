/* Stand-in of the SolreVex host API, not the host: keeps an operator's metadata rules, which the host runs before it runs the operator. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.OperatorException;

import java.util.ArrayList;
import java.util.List;

public class MDTransformer {
    private final List<MDTransformationRule> rules = new ArrayList<>();

    public void addRule(MDTransformationRule rule) {
        rules.add(rule);
    }

    public void transformMetaData() throws OperatorException {
        for (MDTransformationRule rule : rules) {
            rule.transformMD();
        }
    }
}
