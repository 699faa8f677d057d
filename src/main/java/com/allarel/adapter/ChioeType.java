/*
 * Chooser selection modes: only folders, only files, or both.
 */
package com.allarel.adapter;

/**
 * 选择类型
 */

public enum ChioeType {
    onlyDir,
    onlyFile,
    bothDirAndFile;
}
