/* Stand-in of the SolreVex host API, not the host: the annotations of an IOObject, by name. */
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Annotations extends LinkedHashMap<String, String> {

    public String getAnnotation(String name) {
        return get(name);
    }

    public List<String> getDefinedAnnotationNames() {
        return new ArrayList<>(keySet());
    }
}
