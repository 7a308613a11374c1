/* Stand-in of the SolreVex host API, not the host: what a repository location points at. */
package com.solrevex.repository;

public enum RepositoryLocationType { FOLDER, DATA_ENTRY }
