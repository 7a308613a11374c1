/* Stand-in of the SolreVex host API, not the host: a parameter that takes one of its categories; its default is the category at the given index. */
package com.solrevex.parameter;

public class ParameterTypeCategory extends ParameterType {

    public ParameterTypeCategory(String key, String description, String[] categories, int defaultIndex) {
        super(key, description, categories[defaultIndex], true, false);
    }
}
