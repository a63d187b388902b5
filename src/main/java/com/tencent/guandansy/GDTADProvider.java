/*
 * Subclasses FileProvider without changes, so it behaves exactly like FileProvider.
 */
package com.tencent.guandansy;

import androidx.core.content.FileProvider;

public class GDTADProvider extends FileProvider {
}
