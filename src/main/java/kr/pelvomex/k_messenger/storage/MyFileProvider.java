/*
 * Extends the support library FileProvider without overriding anything, so all behaviour is
 * inherited.
 */
package kr.pelvomex.k_messenger.storage;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
