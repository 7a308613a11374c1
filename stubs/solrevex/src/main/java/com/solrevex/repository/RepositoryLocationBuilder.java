/* Stand-in of the SolreVex host API, not the host: builds a repository location. */
package com.solrevex.repository;

import org.apache.commons.lang3.StringUtils;

public class RepositoryLocationBuilder {
    private RepositoryLocationType type = RepositoryLocationType.DATA_ENTRY;

    public RepositoryLocationBuilder withLocationType(RepositoryLocationType type) {
        this.type = type;
        return this;
    }

    /** @return the location of the named child of the parent location. */
    public RepositoryLocation buildFromParentLocation(RepositoryLocation parent, String childName) throws MalformedRepositoryLocationException {
        if (StringUtils.isBlank(childName) || childName.contains("/")) {
            throw new MalformedRepositoryLocationException("Not a valid entry name: '" + childName + "'");
        }
        String path = parent.getPath().isEmpty() ? childName : parent.getPath() + "/" + childName;
        return new RepositoryLocation(parent.getRepositoryName(), path, type);
    }
}
