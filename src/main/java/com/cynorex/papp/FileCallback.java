/*
 * Single-method callback through which a ready File is handed on.
 */
package com.cynorex.papp;

import java.io.File;

interface FileCallback {
    public void onFileReady(File file);
}
