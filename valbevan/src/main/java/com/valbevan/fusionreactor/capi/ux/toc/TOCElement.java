package com.valbevan.fusionreactor.capi.ux.toc;

/**
 * An entry of the user interface's menu (table of contents).
 */
public class TOCElement {
}
