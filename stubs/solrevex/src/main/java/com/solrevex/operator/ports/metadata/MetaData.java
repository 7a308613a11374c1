/* Stand-in of the SolreVex host API, not the host: what is known of an IOObject before it exists: its class and annotations. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOObject;

public class MetaData {
    private final Class<? extends IOObject> objectClass;
    private Annotations annotations = new Annotations();

    public MetaData() {
        this(IOObject.class);
    }

    public MetaData(Class<? extends IOObject> objectClass) {
        this.objectClass = objectClass;
    }

    public Class<? extends IOObject> getObjectClass() {
        return objectClass;
    }

    public Annotations getAnnotations() {
        return annotations;
    }

    public void setAnnotations(Annotations annotations) {
        this.annotations = annotations;
    }

    @Override
    public String toString() {
        return objectClass.getName() + " " + annotations;
    }
}
