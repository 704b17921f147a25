package com.welvinia.autoblock.core;

import java.util.logging.Logger;

/**
 * Shared settings of the plug-in.
 */
public class AutoBlock {

    /**
     * Prints the stack traces of failed reflection calls when set.
     */
    public static boolean DEBUG = false;

    public static final Logger LOGGER = Logger.getLogger(AutoBlock.class.getName());
}
