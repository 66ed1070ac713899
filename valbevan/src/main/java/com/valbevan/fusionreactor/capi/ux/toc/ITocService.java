package com.valbevan.fusionreactor.capi.ux.toc;

import java.util.List;
import java.util.Map;

public interface ITocService {

    /**
     * Get the TOC elements from plugins that should be placed in the side nav.
     *
     * @return the side nav elements
     */
    List<TOCElement> getSideElements();

    /**
     * Get the TOC elements from plugins that should be placed in top nav jsp.
     *
     * @param createReverseMap if should merge plugin entries to the core
     * @return the top nav elements
     */
    List<TOCElement> getTopElements(boolean createReverseMap);

    /**
     * Load any additional plugin entries into the toc.
     *
     * @param topTocEntries  the toc elements for the top nav
     * @param sideTocEntries the TOC elements for the side nav
     */
    void loadPluginEntries(List<TOCElement> topTocEntries, List<TOCElement> sideTocEntries);

    /**
     * Render up the table of contents into menu objects
     *
     * @param menuMain the list of the top nav elements
     * @param menuSub  the list of the side nav elements
     * @return the map contains the main and sub menu
     */
    Map<String, Object> renderToc(List<TOCElement> menuMain, List<TOCElement> menuSub);
}
