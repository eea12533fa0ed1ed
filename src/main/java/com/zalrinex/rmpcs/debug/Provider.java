/*
 * Subclasses FileProvider without changes, so it serves files exactly as FileProvider does.
 */
package com.zalrinex.rmpcs.debug;

import androidx.core.content.FileProvider;

public class Provider extends FileProvider {}
