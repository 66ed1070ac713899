package com.valbevan.fusionreactor.toolkit.db;

import java.util.Set;

/**
 * Parses the connection strings of one kind of database driver. An implementation is found by the
 * sub-protocol's name, so it needs a public no-argument constructor.
 */
public interface IConnectionParser {
    /**
     * @param connectionString the whole URL
     * @param subProtocol the part after {@code jdbc:}
     * @param protocols the further plain-word parts before the address, e.g. {@code thin}
     * @param forward where the caller's own reading stopped (may be null)
     */
    ParseResult parse(String connectionString, String subProtocol, Set<String> protocols, ReadForwardResult forward) throws Exception;
}
